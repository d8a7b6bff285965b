/*
 * Places HMS ads in three spots and logs each ad's loaded, failed, opened and clicked events
 * through FirebaseManager: a full-screen interstitial, a 320x50 banner in bottomStickyAds, and a
 * 300x250 banner beside the album cover. One lazily made instance keeps the interstitial and both
 * banners between calls, so each new call can destroy the banner it replaces. Every showing method
 * first refreshes firebaseManager from the given activity (showMainRadioAds does it through
 * checkCmpForm), so the listeners never see it unset.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.BannerView;
import com.huawei.hms.ads.InterstitialAd;
import com.huawei.hms.ads.consent.Consent;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager_;

/**
 * Singleton Huawei Ads Kit helper for devices without Google Play services. Mirrors AdmobHelper,
 * except that the interstitial is loaded ahead and shown on a later call.
 */
public class AdHuawHelper implements AdHelper {

    /**
     * Made on the first getInstance call; getInstance takes no lock.
     */
    private static AdHuawHelper instance = null;

    private FirebaseManager firebaseManager;

    /**
     * Null when nothing is loading or waiting; non-null but not yet loaded means a load is
     * running, and showFullScreenAds then starts no second one.
     */
    private InterstitialAd interstitialAd;

    /**
     * The current bottom banner, destroyed before a replacement is made so only one stays alive.
     */
    private BannerView bottomBannerView;

    /**
     * The current player banner, removed from its parent and destroyed on the next
     * showMainRadioAds call.
     */
    private BannerView mainBannerView;

    private AdHuawHelper(){

    }

    public static AdHuawHelper getInstance(){
        if(instance == null){
            instance = new AdHuawHelper();
        }
        return instance;
    }

    /**
     * Shows the interstitial when one is loaded. Otherwise starts loading one (unless a load is
     * already running) for a later call.
     */
    @Override
    public void showFullScreenAds(Activity activity) {
        firebaseManager = FirebaseManager_.getInstance_(activity);
        if(fullScreenAdReady()){
            MyLog.addMessage("AdHuawHelper: showing interstitial");
            interstitialAd.show(activity);
            // Cleared after showing, so each interstitial is shown once and the next call loads a
            // fresh one.
            interstitialAd = null;
            return;
        }
        // A load is still running; return so that two loads never overlap.
        if(interstitialAd != null){
            return;
        }
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdId(activity.getString(R.string.iadID));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                firebaseManager.logEvent("madsfullscreen_loaded");
            }

            @Override
            public void onAdFailed(int errorCode) {
                // Clearing it on failure lets the next call start a new load instead of waiting on
                // an ad that will never load.
                interstitialAd = null;
                firebaseManager.logEvent("madsfullscreen_fail");
            }

            @Override
            public void onAdOpened() {
                firebaseManager.logEvent("madsfullscreen_opened");
            }

            @Override
            public void onAdClicked() {
                firebaseManager.logEvent("madsfullscreen_clicked");
            }
        });
        interstitialAd.loadAd(new AdParam.Builder().build());
    }

    /**
     * Replaces the bottom banner on each call.
     */
    @Override
    public void showStickyBtmAds(Activity activity) {
        firebaseManager = FirebaseManager_.getInstance_(activity);
        // The activity's layout must contain bottomStickyAds, or findViewById returns null and the
        // next line fails.
        RelativeLayout containerBtmStickyAds = activity.findViewById(R.id.bottomStickyAds);
        containerBtmStickyAds.setVisibility(View.VISIBLE);
        if(bottomBannerView != null){
            bottomBannerView.destroy();
        }
        bottomBannerView = new BannerView(activity);
        bottomBannerView.setAdId(activity.getString(R.string.stickyBtmAdID));
        bottomBannerView.setBannerAdSize(BannerAdSize.BANNER_SIZE_320_50);
        bottomBannerView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                firebaseManager.logEvent("madsbottom_loaded");
            }

            @Override
            public void onAdFailed(int errorCode) {
                firebaseManager.logEvent("madsbottom_fail");
            }

            @Override
            public void onAdOpened() {
                firebaseManager.logEvent("madsbottom_opened");
            }

            @Override
            public void onAdClicked() {
                firebaseManager.logEvent("madsbottom_clicked");
            }
        });
        // Removes the destroyed old banner's view before the new one is added, so the container
        // holds a single banner.
        containerBtmStickyAds.removeAllViews();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        containerBtmStickyAds.addView(bottomBannerView, params);
        bottomBannerView.loadAd(new AdParam.Builder().build());
    }

    /**
     * Puts a banner next to the album cover. A loaded banner replaces the cover from the second
     * daily use on, like AdmobHelper's player ad.
     */
    @Override
    public void showMainRadioAds(Activity activity) {
        // Runs first because it sets firebaseManager, which the listeners below use.
        checkCmpForm(activity);

        ImageButton adButton = activity.findViewById(R.id.adButton);
        ImageButton boritoButton = activity.findViewById(R.id.boritoButton);
        // Example: a daily usage of 1 gives false, so the cover stays, adButton turns
        // unselectedColor and boritoButton white; from 2 on the colors swap and a loaded banner
        // takes the cover's place.
        boolean showAd = UserStatisticHelper.getInstance(activity).getDailyUsage() > 1;
        adButton.setColorFilter(ContextCompat.getColor(activity, showAd ? R.color.white : R.color.unselectedColor));
        boritoButton.setColorFilter(ContextCompat.getColor(activity, showAd ? R.color.unselectedColor : R.color.white));

        View albumArtView = activity.findViewById(R.id.album_cover_container);
        ViewGroup parent = (ViewGroup) albumArtView.getParent();
        if(mainBannerView != null){
            // The old banner must still be attached to a parent, because its parent is cast and
            // used without a null check.
            mainBannerView.destroy();
            ((ViewGroup) mainBannerView.getParent()).removeView(mainBannerView);
        }
        mainBannerView = new BannerView(activity);
        mainBannerView.setAdId(activity.getString(R.string.adID));
        mainBannerView.setBannerAdSize(BannerAdSize.BANNER_SIZE_300_250);
        // The cover shows until the new banner loads.
        mainBannerView.setVisibility(View.GONE);
        // Needed because an earlier banner's onAdLoaded may have set the cover to GONE.
        albumArtView.setVisibility(View.VISIBLE);
        mainBannerView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // showAd was taken when this method ran, so a banner that loads later follows the
                // usage count of that moment.
                if(showAd){
                    mainBannerView.setVisibility(View.VISIBLE);
                    albumArtView.setVisibility(View.GONE);
                }
                firebaseManager.logEvent("madsplayer_loaded");
            }

            @Override
            public void onAdFailed(int errorCode) {
                firebaseManager.logEvent("madsplayer_fail");
            }

            @Override
            public void onAdOpened() {
                firebaseManager.logEvent("madsplayer_opened");
            }

            @Override
            public void onAdClicked() {
                firebaseManager.logEvent("madsplayer_clicked");
            }
        });
        // Inserted directly after the cover in the same parent, so banner and cover take the same
        // place and only their visibility switches.
        parent.addView(mainBannerView, parent.indexOfChild(albumArtView) + 1,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mainBannerView.loadAd(new AdParam.Builder().build());
    }

    /**
     * True only while a loaded interstitial waits to be shown.
     */
    @Override
    public Boolean fullScreenAdReady() {
        // isLoaded tells an interstitial that is ready to show apart from one that is still
        // loading.
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    /**
     * Only reads and logs the stored consent status, with today's usage count attached.
     */
    @Override
    public void checkCmpForm(Activity activity){
        firebaseManager = FirebaseManager_.getInstance_(activity);
        Bundle bundle = new Bundle();
        // The int count is turned into text by concatenating it with an empty string.
        bundle.putString("app_start_num", "" + UserStatisticHelper.getInstance(activity).getDailyUsage());
        // The event name ends with the consent status's string form, so each status is logged as
        // its own event.
        firebaseManager.logEvent("cmp_status_" + Consent.getInstance(activity).getConsentStatus(), bundle);
    }

}
