// Stand-in for Google Mobile Ads' InitializationStatus: names the app that initialized; the real
// SDK lists the state of each mediation adapter.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {

    private final String packageName;

    public InitializationStatus(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return "InitializationStatus{" + packageName + ": READY}";
    }
}
