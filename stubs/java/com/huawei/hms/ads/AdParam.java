// Stand-in for Huawei Ads Kit's AdParam: an empty ad request; the real one carries targeting
// options sent to Huawei's ad servers.
package com.huawei.hms.ads;

public class AdParam {

    private AdParam() {
    }

    public static class Builder {
        public AdParam build() {
            return new AdParam();
        }
    }
}
