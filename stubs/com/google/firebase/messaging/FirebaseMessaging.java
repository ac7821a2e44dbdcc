/** Stand-in for Firebase Cloud Messaging: no server here, so the token is issued on the device. */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** A random token, made on first call and then kept for the life of the process. */
    public synchronized Task<String> getToken() {
        if (token == null) {
            // Unlike the SDK's token, this one is not stored, so each new process gets a different
            // token.
            token = UUID.randomUUID().toString();
        }
        return Tasks.forResult(token);
    }
}
