// Stand-in for Huawei Ads Kit's Consent: the user's ad consent kept in the app's
// SharedPreferences; the real kit also asks Huawei's servers whether consent is needed.
package com.huawei.hms.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class Consent {

    private final SharedPreferences preferences;

    private Consent(Context context) {
        preferences = context.getSharedPreferences("hms_ads_consent", Context.MODE_PRIVATE);
    }

    public static Consent getInstance(Context context) {
        return new Consent(context);
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString("consent_status", ConsentStatus.UNKNOWN.name()));
    }

    /** Records the user's choice (also how a test sets it). */
    public void setConsentStatus(ConsentStatus status) {
        preferences.edit().putString("consent_status", status.name()).apply();
    }
}
