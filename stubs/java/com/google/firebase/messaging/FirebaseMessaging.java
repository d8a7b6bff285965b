// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the token is a random id made on this
// device and kept (see DeviceIds); the real SDK registers with Google's servers and receives no
// messages here.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.DeviceIds;

public class FirebaseMessaging {

    private static final String KEY = "fcm_token";
    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(DeviceIds.get(KEY));
    }

    /** Test hook: replaces the token, as when the real service rotates it; returns the new one. */
    public String rotateTokenForTest() {
        return DeviceIds.renew(KEY);
    }
}
