/*
 * Counts app uses per calendar day and total page views in a private preferences file. The daily
 * count is stored together with the day it belongs to. Reading it on any other day yields 0, so
 * the next increase restarts at 1. One shared instance holds the application context.
 */
package hu.welvirel.onlineradioapplication.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Usage counters kept in preferences: today's uses (starting again from 0 each day) and page views.
 */
public class UserStatisticHelper {

    private static final String DAILY_USAGE_KEY = "daily_usage";
    private static final String DAILY_USAGE_DAY_KEY = "daily_usage_day";
    private static final String PAGE_VIEW_KEY = "page_view_num";

    private static UserStatisticHelper instance;

    private final SharedPreferences prefs;

    private UserStatisticHelper(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("user_statistic", Context.MODE_PRIVATE);
    }

    public static UserStatisticHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UserStatisticHelper(context);
        }
        return instance;
    }

    private String today() {
        // Uses the device's default time zone, so the day changes at local midnight.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public int getDailyUsage() {
        if (!today().equals(prefs.getString(DAILY_USAGE_DAY_KEY, null))) {
            return 0;
        }
        return prefs.getInt(DAILY_USAGE_KEY, 0);
    }

    public void increaseDailyUsage() {
        // Example: with yesterday stored and a count of 5, getDailyUsage gives 0, so this writes
        // today with 1.
        prefs.edit().putString(DAILY_USAGE_DAY_KEY, today()).putInt(DAILY_USAGE_KEY, getDailyUsage() + 1).apply();
    }

    public int getPageViewNum() {
        return prefs.getInt(PAGE_VIEW_KEY, 0);
    }

    public void increasePageViewNum() {
        prefs.edit().putInt(PAGE_VIEW_KEY, getPageViewNum() + 1).apply();
    }
}
