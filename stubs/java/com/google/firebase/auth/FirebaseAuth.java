// Stand-in for Firebase Auth's FirebaseAuth: nobody is signed in unless a test signs a user in
// with signInForTest; the real SDK signs users in through Google's servers.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static FirebaseAuth instance;
    private static FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Test hook: signs in a user with this id. */
    public static void signInForTest(String uid) {
        currentUser = new FirebaseUser(uid);
    }

    /** Test hook: signs the current user out. */
    public static void signOutForTest() {
        currentUser = null;
    }
}
