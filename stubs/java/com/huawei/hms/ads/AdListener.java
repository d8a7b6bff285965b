// Stand-in for Huawei Ads Kit's AdListener: the ad events the app listens to, all no-ops.
package com.huawei.hms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailed(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }
}
