// Stand-in for Google Mobile Ads' FullScreenContentCallback: the interstitial events the app
// listens to, all no-ops.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdClicked() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
