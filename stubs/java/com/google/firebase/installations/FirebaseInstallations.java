// Stand-in for Firebase Installations: the installation id is a random id made on this device and
// kept (see DeviceIds); the real SDK registers it with Google's servers.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.DeviceIds;

public class FirebaseInstallations {

    private static final String KEY = "installation_id";
    private static FirebaseInstallations instance;

    private FirebaseInstallations() {
    }

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            instance = new FirebaseInstallations();
        }
        return instance;
    }

    public Task<String> getId() {
        return Tasks.forResult(DeviceIds.get(KEY));
    }
}
