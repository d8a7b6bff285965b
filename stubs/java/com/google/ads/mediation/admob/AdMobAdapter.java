// Stand-in for the AdMob mediation adapter class: only used as the key of AdRequest's network
// extras; the real adapter talks to Google's ad servers.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
