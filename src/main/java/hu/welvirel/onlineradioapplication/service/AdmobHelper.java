/*
 * Google Mobile Ads backend, kept as a single instance. It loads and shows interstitials, builds
 * the bottom sticky banner, loads the now-playing album ad, and logs each ad event to Firebase.
 * firebaseManager is set by initFullscreenAds, checkCmpForm and showMainRadioAds. The interstitial
 * and sticky-banner listeners call it without a null check, so one of those three must run first.
 * checkCmpForm also stores the activity that showMainRadioAds later hands to the album ad.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowMetrics;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.activity.MainActivity;
import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.customViews.AdmobView;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager_;

public class AdmobHelper implements AdHelper {

    /**
     * Filled by initFullscreenAds, checkCmpForm or showMainRadioAds; null before any of them runs.
     */
    private FirebaseManager firebaseManager;

    private AdView adView;

    /**
     * The banner currently in the sticky container; each showStickyBtmAds destroys it and builds a
     * new one.
     */
    private AdView bottomAdView;

    /**
     * Album cover container that is hidden when the player ad is shown in its place.
     */
    private LinearLayout albumArtView;

    private AdView bottomStickyAds;

    private InterstitialAd mInterstitialAd;

    /**
     * Set once the player ad has loaded.
     */
    private boolean adDidload = false;

    /**
     * Always true here; the player ad is shown on load only while this holds and daily usage
     * exceeds 1.
     */
    private boolean isAdSelected = true;

    /**
     * Counts showStickyBtmAds calls, so every third banner is built as a collapsible one.
     */
    private int BottomAdsCounter = 0;

    /**
     * Private so the only instance comes from getInstance.
     */
    private AdmobHelper(){

    }

    private static AdmobHelper instance = null;

    /**
     * Last activity passed to initFullscreenAds or checkCmpForm; showMainRadioAds builds the album
     * ad on it.
     */
    private Activity ac;

    public static AdmobHelper getInstance(){
        if(instance == null){
            instance = new AdmobHelper();
        }
        return instance;
    }


    /**
     * Stores the activity and Firebase manager and starts the Mobile Ads SDK; the completion
     * callback only logs the status.
     */
    protected void initFullscreenAds(Activity activity) {
        ac = activity;
        firebaseManager = FirebaseManager_.getInstance_(activity);
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d("init status", initializationStatus.toString());
            }
        });
    }

    @Override
    public void showFullScreenAds(Activity activity) {
        AdRequest adRequestInterstitial = new AdRequest.Builder().build();
        InterstitialAd.load(activity, activity.getString(R.string.iadID), adRequestInterstitial, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                firebaseManager.logEvent("madsfullscreen_loaded");
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        firebaseManager.logEvent("madsfullscreen_clicked");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                        firebaseManager.logEvent("madsfullscreen_opened");
                    }
                });
                interstitialAd.show(activity);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                firebaseManager.logEvent("madsfullscreen_fail");
            }
        });
    }

    /**
     * Converts the window width from pixels to dp for the adaptive size: 1080 px at density 2.625
     * gives 411 dp after truncation. From API 30 the current window bounds replace the display
     * metrics, so split-screen widths are used.
     */
    private AdSize getAdSize(Activity activity) {
        // Determine the screen width to use for the ad width.
        DisplayMetrics outMetrics = activity.getResources().getDisplayMetrics();

        float density = outMetrics.density;

        int adWidthPixels = outMetrics.widthPixels;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            Rect bounds = windowMetrics.getBounds();

            adWidthPixels = bounds.width();
        }
        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }
    @Override
    public void showStickyBtmAds(Activity activity) {
        // Incremented first, so calls 1 and 2 get a regular adaptive banner and call 3 gets the
        // collapsible one.
        BottomAdsCounter++;
        RelativeLayout containerBtmStickyAds=activity.findViewById(R.id.bottomStickyAds);
        containerBtmStickyAds.setVisibility(View.VISIBLE);
        // The previous banner is destroyed before its reference is replaced, so it stops working
        // once it leaves the container.
        if(bottomAdView != null) bottomAdView.destroy();
        bottomAdView = new AdView(activity);
        Bundle extras = new Bundle();
        // Every third bottom ad is requested as a collapsible banner
        if(BottomAdsCounter % 3 == 0){
            extras.putString("collapsible", "bottom");
            AdSize adSize = getAdSize(activity);
            bottomAdView.setAdSize(adSize);
        } else {
            // Regular banners stretch to the container width and wrap their height before the
            // adaptive size is applied.
            bottomAdView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            bottomAdView.setAdSize(getAdaptiveBannerAdSize(activity));
        }
        String bottomAdUnitId = activity.getString(R.string.stickyBtmAdID);
        bottomAdView.setAdUnitId(bottomAdUnitId);
        bottomAdView.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                firebaseManager.logEvent("madsbottom_opened");
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                firebaseManager.logEvent("madsbottom_clicked");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                firebaseManager.logEvent("madsbottom_loaded");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                firebaseManager.logEvent("madsbottom_fail");
            }
        });
        // Clearing the container first leaves exactly one banner in it.
        containerBtmStickyAds.removeAllViews();
        containerBtmStickyAds.addView(bottomAdView);
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        bottomAdView.loadAd(adRequest);
    }

    /**
     * Does nothing when no banner was built. Otherwise it pauses the banner, collapses its height
     * to zero, destroys and hides it, and destroys it again through post after already queued UI
     * work has run.
     */
    public void destroyBottomAd() {
        if(bottomAdView != null){
            bottomAdView.pause();

            ViewGroup.LayoutParams params = bottomAdView.getLayoutParams();
            params.height = 0;
            bottomAdView.setLayoutParams(params);
            bottomAdView.requestLayout();
            bottomAdView.destroy();
            bottomAdView.setVisibility(View.GONE);
            bottomAdView.post( () -> bottomAdView.destroy() );
        }
    }

    @Override
    public void showMainRadioAds(Activity activity) {
        // Set only if missing; checkCmpForm below replaces it anyway.
        if(firebaseManager==null) {
            firebaseManager = FirebaseManager_.getInstance_(activity);
        }

        ImageButton adButton = activity.findViewById(R.id.adButton);
        ImageButton boritoButton = activity.findViewById(R.id.boritoButton);

        // With daily usage below 2 the cover button is highlighted and the ad button dimmed; from
        // 2 on, the colours swap.
        if(UserStatisticHelper.getInstance(activity).getDailyUsage() < 2){
            adButton.setColorFilter(ContextCompat.getColor(activity, R.color.unselectedColor));
            boritoButton.setColorFilter(ContextCompat.getColor(activity, R.color.white));

        } else {
            adButton.setColorFilter(ContextCompat.getColor(activity, R.color.white));
            boritoButton.setColorFilter(ContextCompat.getColor(activity, R.color.unselectedColor));
        }

        // Must run before the album ad is composed, because it assigns ac, which is passed on
        // below.
        checkCmpForm(activity);

        // The cast requires the activity to be a MainActivity_; any other activity throws
        // ClassCastException.
        adLayout= ((MainActivity_) activity).getNowPlayingFragment().partAlbumSectionBinding.albumAdsViewAD;
        albumArtView = activity.findViewById(R.id.album_cover_container);

        composeAdAfterMeasure(ac);
    }

    private AdmobView adLayout;

    /**
     * Sets the album ad listener before loading, so the load result decides what appears. Once
     * loaded, the ad replaces the album art when daily usage exceeds 1; otherwise the fragment's
     * cover button handler runs. The load and failure callbacks check firebaseManager for null,
     * but the opened and clicked callbacks do not.
     */
    private void composeAdAfterMeasure(Activity activity) {
        adLayout.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adDidload = true;
                if (isAdSelected && UserStatisticHelper.getInstance(activity).getDailyUsage() > 1){
                    adLayout.setVisibility(View.VISIBLE);
                    albumArtView.setVisibility(View.GONE);
                } else {
                    ((MainActivity)activity).getNowPlayingFragment().boritoButtonPressed();
                }
                if(firebaseManager != null) {
                    firebaseManager.logEvent("madsplayer_loaded");
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                if(firebaseManager != null) {
                    firebaseManager.logEvent("madsplayer_fail");
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                firebaseManager.logEvent("madsplayer_opened");
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                firebaseManager.logEvent("madsplayer_clicked");
            }
        });
        adLayout.loadAd();
    }



    /**
     * Same pixel-to-dp width calculation as getAdSize; used for the non-collapsible sticky
     * banners.
     */
    public AdSize getAdaptiveBannerAdSize(Activity activity) {
        // Determine the screen width to use for the ad width.
        DisplayMetrics outMetrics = activity.getResources().getDisplayMetrics();

        float density = outMetrics.density;

        int adWidthPixels = outMetrics.widthPixels;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            Rect bounds = windowMetrics.getBounds();

            adWidthPixels = bounds.width();
        }
        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Loads the consent form and shows it on success. On dismissal it logs only when the status is
     * OBTAINED, reading consentInformation, which stays null until checkCmpForm has run.
     */
    protected void loadCMPForm(Activity activity) {
        UserMessagingPlatform
                .loadConsentForm(activity
                        , new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                            @Override
                            public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                                MyLog.addMessage("INFO4: onConsentFormLoadSuccess");
                                consentForm.show(activity, new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(@Nullable FormError formError) {
                                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                                            MyLog.addMessage("OnConsentFormDismissedListener OBTAINED " + consentInformation.getConsentStatus());
                                        }
                                    }
                                });
                            }
                        }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                            @Override
                            public void onConsentFormLoadFailure(FormError formError) {

                                MyLog.addMessage("INFO5: onConsentFormLoadFailure");
                            }
                        });
    }

    @Override
    public Boolean fullScreenAdReady() {
        return true;
    }

    /**
     * Null until checkCmpForm runs; loadCMPForm reads it.
     */
    private ConsentInformation consentInformation = null;

    @Override
    public void checkCmpForm(Activity activity){
        ac = activity;
        firebaseManager = FirebaseManager_.getInstance_(ac);
        Bundle bundle = new Bundle();
        bundle.putString("app_start_num",""+UserStatisticHelper.getInstance(activity).getDailyUsage());

        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        firebaseManager.logEvent("cmp_status_"+consentInformation.getConsentStatus(),bundle);
    }

}
