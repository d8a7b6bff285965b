// Stand-in for the User Messaging Platform's ConsentInformation: reads the consent status kept in
// the app's SharedPreferences; the real SDK also asks Google's servers whether consent is needed.
package com.google.android.ump;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {

    static final String PREFERENCES = "ump_consent";
    static final String KEY_STATUS = "consent_status";

    private final SharedPreferences preferences;

    ConsentInformation(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public int getConsentStatus() {
        return preferences.getInt(KEY_STATUS, ConsentStatus.UNKNOWN);
    }

    void setConsentStatus(int status) {
        preferences.edit().putInt(KEY_STATUS, status).apply();
    }

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int OBTAINED = 3;

        private ConsentStatus() {
        }
    }
}
