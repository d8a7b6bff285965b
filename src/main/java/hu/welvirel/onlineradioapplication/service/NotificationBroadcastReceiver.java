package hu.welvirel.onlineradioapplication.service;

import android.content.BroadcastReceiver;

/**
 * Base of the receivers that answer the app's own broadcasts.
 */
public abstract class NotificationBroadcastReceiver extends BroadcastReceiver {
}
