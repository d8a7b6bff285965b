package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;

import hu.welvirel.onlineradioapplication.model.SubInfo;

/**
 * The user's subscription as the store last reported it, kept in preferences. Without a stored
 * subscription the user is unpaid.
 */
public class BillingFactory {

    public static final String BILLING_PREFERENCES = "billing";
    public static final String SUB_INFO_KEY = "sub_info";

    private static BillingFactory instance;

    private Context context;

    public static BillingFactory getInstance(Activity activity) {
        if (instance == null) {
            instance = new BillingFactory();
        }
        instance.context = activity.getApplicationContext();
        return instance;
    }

    public boolean allowRestrictedArea() {
        return allowRestrictedArea(context);
    }

    /**
     * Restricted-area access (no ads, every region) comes with an active subscription.
     */
    public static boolean allowRestrictedArea(Context context) {
        return getStoredSubInfo(context).getStatus();
    }

    public static SubInfo getStoredSubInfo(Context context) {
        String json = context.getSharedPreferences(BILLING_PREFERENCES, Context.MODE_PRIVATE).getString(SUB_INFO_KEY, null);
        SubInfo subInfo = json == null ? null : new Gson().fromJson(json, SubInfo.class);
        return subInfo == null ? new SubInfo() : subInfo;
    }
}
