package hu.welvirel.onlineradioapplication.util;

import hu.welvirel.onlineradioapplication.manager.NetworkManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Util {

    /**
     * The form field "sec-key": md5 of "sec-key:" and the day in Budapest time, as the API checks it.
     */
    public static String generateApiKey() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Budapest"));
        return NetworkManager.md5("sec-key:" + sdf.format(new Date()));
    }

    public static boolean NotNullOrEmpty(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
