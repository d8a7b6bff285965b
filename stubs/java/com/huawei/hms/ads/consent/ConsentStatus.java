// Stand-in for Huawei Ads Kit's consent status values.
package com.huawei.hms.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    PERSONALIZED,
    NON_PERSONALIZED
}
