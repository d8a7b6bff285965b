/*
 * Contract every ad backend implements. By default, extra ads are allowed only once daily usage
 * exceeds 5, and the static getInstance returns null.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;

public interface AdHelper {

    public static AdHelper getInstance() {
        return null;
    }

    void checkCmpForm(Activity activity);

    void showFullScreenAds(Activity activity);

    void showStickyBtmAds(Activity activity);

    default Boolean allowExtraAds(Activity activity){
        return UserStatisticHelper.getInstance(activity).getDailyUsage() > 5;
    }
    void showMainRadioAds(Activity activity);

    Boolean fullScreenAdReady();
}
