/*
 * Gathers calls to platform APIs that older Android releases lack: notification channels, audio
 * focus request builders and receiver registration with flags (API 26), and foreground start with
 * a service type (API 29). Each method only forwards its arguments to the platform and returns its
 * result, and the class keeps no state.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;

import hu.welvirel.onlineradioapplication.activity.AlarmScreenActivity;
import hu.welvirel.onlineradioapplication.activity.MainActivity;

public final class NewApiCalls {
    public static void noOp() {
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * The three overloads differ only in the component that registers; each returns what the
     * platform returns, the current sticky broadcast matching the filter, or null.
     */
    public static Intent registerReceiver(AlarmScreenActivity alarmScreenActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return alarmScreenActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static Intent registerReceiver(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static Intent registerReceiver(BackgroundAudioService backgroundAudioService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return backgroundAudioService.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    /**
     * foregroundServiceType must match a type the service declares in its manifest, or the
     * platform throws.
     */
    public static void startForeground(BackgroundAudioService backgroundAudioService, int id, Notification notification, int foregroundServiceType) {
        backgroundAudioService.startForeground(id, notification, foregroundServiceType);
    }
}
