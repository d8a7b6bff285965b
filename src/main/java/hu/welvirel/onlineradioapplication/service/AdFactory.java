/*
 * Picks one ad backend per activity and forwards every AdHelper call to it: AdmobHelper when
 * Google Play services count as installed, AdHuawHelper otherwise. getInstance must run before the
 * other methods, because the shared static helper stays null until then. The helper is chosen
 * again whenever a different activity is passed. showFullScreenAds adds its own gating before
 * forwarding.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.core.content.pm.PackageInfoCompat;

import com.google.android.gms.common.util.DeviceProperties;

public class AdFactory implements AdHelper {
    static AdFactory instance = null;

    private static AdHelper myAdhelper = null;

    private static Activity currentActivity = null;

    public static AdFactory getInstance(Activity activity){
        if(instance == null){
            instance = new AdFactory();
        }
        // Passing the same activity as last time keeps the current helper; any other activity
        // re-runs the Play services check.
        if(currentActivity==null || (currentActivity != activity)){
            currentActivity = activity;
            if(isPlayStoreInstalled(activity)){
                myAdhelper = AdmobHelper.getInstance();
            } else {
                myAdhelper = AdHuawHelper.getInstance();
            }
        }
        return instance;
    }

    /**
     * Any helper whose class name lacks "Admob" is reported as "Huaw".
     */
    public String getAdhelperType(){
        String helperName = myAdhelper.getClass().getName();
        if(helperName.indexOf("Admob") > -1){
            return "Admob";
        }
        return "Huaw";
    }

    @Override
    public void showFullScreenAds(Activity activity) {
        // Skipped in the restricted area or on a TV, and then whenever the helper disallows extra
        // ads. If the helper says no ad is ready, it is called at once without counting. Otherwise
        // the page view count grows by one and only every 20th view shows an ad: 19 skips, 20
        // shows.
        if(BillingFactory.getInstance(activity).allowRestrictedArea() || DeviceProperties.isTv(activity)){
            return;
        }
        if(!allowExtraAds(activity)){
            return;
        }
        if(!fullScreenAdReady()){
            myAdhelper.showFullScreenAds(activity);
            return;
        }
        UserStatisticHelper.getInstance(activity).increasePageViewNum();
        if(UserStatisticHelper.getInstance(activity).getPageViewNum() % 20 != 0){
            return;
        }
        MyLog.addMessage("showFullScreenAds");
        myAdhelper.showFullScreenAds(activity);
    }

    @Override
    public void showStickyBtmAds(Activity activity) {
        myAdhelper.showStickyBtmAds(activity);
    }

    @Override
    public Boolean allowExtraAds(Activity activity) {
        return myAdhelper.allowExtraAds(activity);
    }

    @Override
    public void showMainRadioAds(Activity activity) {
        myAdhelper.showMainRadioAds(activity);
    }

    @Override
    public Boolean fullScreenAdReady() {
        return myAdhelper.fullScreenAdReady();
    }

    @Override
    public void checkCmpForm(Activity activity){
        myAdhelper.checkCmpForm(activity);
    }

    // Only Huawei devices are checked for Google Play services
    public static boolean isPlayStoreInstalled(Context context){
        Boolean result = false;

        // On a Huawei device any exception from the package lookup leaves the result false; every
        // other manufacturer returns true without checking.
        if(Build.MANUFACTURER.equals("HUAWEI")) {
            try {
                PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo("com.google.android.gms", 0));
                result = true;
            } catch (Exception e) {
            }
            return result;
        } else {
            return true;
        }
    }


}
