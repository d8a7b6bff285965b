// Stand-in for Google Mobile Ads' InterstitialAd: loading succeeds for any non-empty unit id and
// showing only records the show (getShownCount/getLastShown); the real SDK fetches a full-screen
// ad from Google's ad servers and opens its own activity.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {

    private static int shownCount;
    private static InterstitialAd lastShown;

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Reports the result to the callback on the main looper. */
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError(1, "Missing ad unit ID"));
            } else {
                callback.onAdLoaded(new InterstitialAd(adUnitId));
            }
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        shownCount++;
        lastShown = this;
        if (fullScreenContentCallback != null) {
            fullScreenContentCallback.onAdShowedFullScreenContent();
        }
    }

    /** Test hook: how many interstitials were shown in this process. */
    public static int getShownCount() {
        return shownCount;
    }

    /** Test hook: the interstitial shown last, or null. */
    public static InterstitialAd getLastShown() {
        return lastShown;
    }

    /** Test hook: forgets the recorded shows. */
    public static void resetShownForTest() {
        shownCount = 0;
        lastShown = null;
    }
}
