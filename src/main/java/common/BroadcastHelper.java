/*
 * Stateless: each call looks up LocalBroadcastManager for the given context, so register and
 * unregister need only the same receiver object, not the same helper.
 */
package common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Carries the app's own broadcasts (DO_NOTHING, NEW_APP_DIALOG_SHOW_BROADCAST) to the receivers
 * registered here. They stay inside the app and arrive on the main thread.
 */
public class BroadcastHelper {
    public void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // getInstance works from the application context, so any context reaches the same manager.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public void sendBroadcast(Context context, Intent intent) {
        // Delivery is posted rather than made during this call, and the method's boolean result is
        // dropped.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
