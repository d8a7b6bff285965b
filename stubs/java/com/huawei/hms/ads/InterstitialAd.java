// Stand-in for Huawei Ads Kit's InterstitialAd: loading succeeds for any non-empty ad id and
// showing only records the show (getShownCount) and reports onAdOpened; the real kit fetches a
// full-screen ad from Huawei's ad servers. A shown ad is used up.
package com.huawei.hms.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private static int shownCount;

    private String adId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Reports the result to the listener on the main looper. */
    public void loadAd(AdParam adParam) {
        boolean ready = adId != null && !adId.isEmpty();
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = ready;
            if (adListener == null) {
                return;
            }
            if (ready) {
                adListener.onAdLoaded();
            } else {
                adListener.onAdFailed(1);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity) {
        if (!loaded) {
            return;
        }
        loaded = false;
        shownCount++;
        if (adListener != null) {
            adListener.onAdOpened();
        }
    }

    /** Test hook: how many interstitials were shown in this process. */
    public static int getShownCount() {
        return shownCount;
    }

    /** Test hook: forgets the recorded shows. */
    public static void resetShownForTest() {
        shownCount = 0;
    }
}
