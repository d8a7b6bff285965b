package hu.welvirel.onlineradioapplication.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;

import hu.welvirel.onlineradioapplication.activity.AlarmScreenActivity;
import hu.welvirel.onlineradioapplication.activity.MainActivity;

/**
 * Thin wrappers, each making one platform call that needs a newer API level. Channels, audio focus
 * requests and receiver flags need API 26; typed startForeground needs API 29. Callers must check
 * the SDK level first.
 */
public final class AdmobHelper$$ExternalSyntheticApiModelOutline0 {
    /**
     * Does nothing.
     */
    public static void m() {
    }

    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * Returns the first sticky broadcast matching the filter, or null.
     */
    public static Intent m(AlarmScreenActivity alarmScreenActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return alarmScreenActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static Intent m(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static Intent m(BackgroundAudioService backgroundAudioService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return backgroundAudioService.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    public static void m(BackgroundAudioService backgroundAudioService, int i, Notification notification, int i2) {
        backgroundAudioService.startForeground(i, notification, i2);
    }
}
