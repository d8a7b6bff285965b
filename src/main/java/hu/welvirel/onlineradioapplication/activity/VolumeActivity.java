package hu.welvirel.onlineradioapplication.activity;

import android.app.Activity;

/**
 * The volume screen; its keys live in the "settings" preferences.
 */
public class VolumeActivity extends Activity {

    public static final String VOLUME_LOAD_LAST_VOLUME_KEY = "volume_load_last_volume";
    public static final String LAST_VOLUME_KEY = "last_volume";
}
