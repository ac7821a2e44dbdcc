/*
 * An immutable holder. Its fields are package-private and final, set once through a constructor
 * only this package can call.
 */
package app.model.parcel;

import android.app.PendingIntent;

/**
 * What IntentStateCreator reads from a parcel: a code, a flag, an intent to resume with and a
 * message.
 */
public final class IntentState {
    final int code;
    final int flag;
    final PendingIntent pendingIntent;
    final String message;

    IntentState(int code, int flag, PendingIntent pendingIntent, String message) {
        this.code = code;
        this.flag = flag;
        this.pendingIntent = pendingIntent;
        this.message = message;
    }
}
