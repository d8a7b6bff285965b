/*
 * Writes app messages to Android's log under one tag, at debug level, or at error level with an
 * exception.
 */
package hu.welvirel.onlineradioapplication.service;

import android.util.Log;

/**
 * The app's debug log.
 */
public class MyLog {

    private static final String TAG = "MyLog";

    public static void addMessage(String message) {
        Log.d(TAG, message);
    }

    public static void addMessage(String message, Exception e) {
        Log.e(TAG, message, e);
    }
}
