package hu.welvirel.onlineradioapplication.activity;

import android.app.Activity;

/**
 * The alarm's screen.
 */
public class AlarmScreenActivity extends Activity {
}
