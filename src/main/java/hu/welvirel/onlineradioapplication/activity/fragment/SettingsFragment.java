/*
 * Holds constants only: the notification permission request code that
 * MainActivity.onRequestPermissionsResult compares against, and preference keys.
 */
package hu.welvirel.onlineradioapplication.activity.fragment;

import android.app.Fragment;

/**
 * The settings screen; its keys live in the "settings" preferences.
 */
public class SettingsFragment extends Fragment {

    /**
     * Must equal the request code used when the permission is requested, or MainActivity ignores
     * the result.
     */
    public static final int REQUEST_NOTIFICATION_PERMISSION = 1446;
    public static final String LAST_BUFFER_KEY = "last_buffer";
    public static final String SETTINGS_LOAD_LAST_RADIO_KEY = "load_last_radio";
    public static final String SETTINGS_SAVE_FAV_SELECTED_KEY = "save_fav_selected";
    public static final String SETTINGS_APPLY_DUCKING_KEY = "apply_ducking";
}
