/*
 * Drives the ad code through a started MainActivity_ under Robolectric and checks each ad path:
 * when interstitials show, the bottom sticky banner, the player ad that swaps places with the
 * album cover, the consent form and the choice between the Admob and Huaw helpers. Each test
 * raises UserStatisticHelper's daily-use and page-view counters before the activity starts,
 * because starting the activity already runs the ad logic that reads them. It then idles the main
 * looper so posted work settles. Results are read back from the page-view counter, the static
 * shown counts of the two InterstitialAd classes and the recent FirebaseAnalytics events, all of
 * which reset() clears before every test.
 */
package hu.welvirel.onlineradioapplication.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.common.util.DeviceProperties;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.huawei.hms.ads.BannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.TestHost;
import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.databinding.PartAlbumSectionBinding;

@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {

    private Application app;

    @Before
    public void reset() {
        // The shown counts and recent events are static, so without these resets one test's ads
        // would count in the next one's assertions.
        TestHost.reset();
        // Sets DeviceProperties' static zzk back to null; the TV test does the same after
        // switching the leanback feature off, before it expects normal ad behaviour again.
        ReflectionHelpers.setStaticField(DeviceProperties.class, "zzk", null);
        InterstitialAd.resetShownForTest();
        com.huawei.hms.ads.InterstitialAd.resetShownForTest();
        FirebaseAnalytics.clearRecentEvents();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * UserStatisticHelper is fetched as an app-wide instance, so counts raised here are the ones
     * the activity and AdFactory read.
     */
    private UserStatisticHelper stats() {
        return UserStatisticHelper.getInstance(app);
    }

    /**
     * Counters must be set before build, since setup() runs the start-up ad code; start(6, 19)
     * leaves 6 daily uses and 19 page views, and on the Admob path the start itself makes the
     * 20th.
     */
    private MainActivity_ start(int dailyUses, int pageViews) {
        for (int i = 0; i < dailyUses; i++) stats().increaseDailyUsage();
        for (int i = 0; i < pageViews; i++) stats().increasePageViewNum();
        // setup() takes the activity through create, start and resume, and the idle below lets the
        // ad loads posted during that finish.
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs only the main-looper tasks that are due now; delayed work is left for
     * TestHost.idleUntil or idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first recent event with that name, or null when none was logged, which the tests
     * use as "not logged".
     */
    private static FirebaseAnalytics.Event event(String name) {
        for (FirebaseAnalytics.Event e : FirebaseAnalytics.getRecentEvents()) {
            if (e.name.equals(name)) return e;
        }
        return null;
    }

    /**
     * Reads the "collapsible" extra of the banner's last request from its AdMobAdapter extras
     * bundle; it is null when the request set no such extra, and the cast limits this to Admob
     * banners.
     */
    private static String collapsible(View banner) {
        return ((AdView) banner).getLastAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("collapsible");
    }

    /**
     * The selected button must carry a white SRC_ATOP filter and the other one unselectedColor;
     * this relies on PorterDuffColorFilter equality by color and mode.
     */
    private void assertSelected(ImageButton selected, ImageButton other) {
        assertEquals(new PorterDuffColorFilter(app.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP), selected.getColorFilter());
        assertEquals(new PorterDuffColorFilter(app.getColor(R.color.unselectedColor), PorterDuff.Mode.SRC_ATOP), other.getColorFilter());
    }

    /**
     * Idles first so a show posted by the last call is counted; only the Admob InterstitialAd
     * count is checked here.
     */
    private void assertShown(int pageViews, int shown) {
        idle();
        assertEquals(pageViews, stats().getPageViewNum());
        assertEquals(shown, InterstitialAd.getShownCount());
    }

    @Test
    public void a1InterstitialOnTheTwentiethPageViewFromTheSixthDailyUse() {
        // 6 daily uses and 19 page views: the start counts view 20, which is the one that shows an
        // interstitial.
        start(6, 19);
        assertShown(20, 1);
        assertTrue(event("madsfullscreen_opened") != null);
    }

    @Test
    public void a2OneStickyBannerAtTheBottomThatDestroyBottomAdRemoves() {
        // With no daily uses the bottom banner still loads, so the sticky banner has no daily-use
        // threshold.
        MainActivity_ a = start(0, 0);
        RelativeLayout box = a.findViewById(R.id.bottomStickyAds);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(1, box.getChildCount());
        AdView banner = (AdView) box.getChildAt(0);
        assertTrue(banner.isLoaded());
        assertTrue(event("madsbottom_loaded") != null);

        // Destroying must do three things to the same view: destroy the ad, hide it and set its
        // layout height to 0.
        AdmobHelper.getInstance().destroyBottomAd();
        idle();
        assertTrue(banner.isDestroyed());
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getLayoutParams().height);
    }

    @Test
    public void a3PlayerAdReplacesTheCoverAndTheButtonsSwapThem() {
        // Two daily uses is the first count that shows the player ad;
        // playerAdBeforeTheSecondDailyUseKeepsTheCover covers one.
        MainActivity_ a = start(2, 0);
        PartAlbumSectionBinding b = a.getNowPlayingFragment().partAlbumSectionBinding;
        // The player ad appears only after its load completes, so this polls for up to 3000 ms
        // instead of a single idle.
        assertTrue(TestHost.idleUntil(() -> b.albumAdsViewAD.getVisibility() == View.VISIBLE, 3000));
        assertEquals(View.GONE, b.albumCoverContainer.getVisibility());
        AdView ad = (AdView) b.albumAdsViewAD.getChildAt(0);
        assertTrue(ad.isLoaded());
        assertTrue(ad.getAdSize().getWidth() > 0);
        assertSelected(b.adButton, b.boritoButton);

        // The borito button hides the ad and shows the cover, and each click moves the white tint
        // to the clicked button.
        b.boritoButton.performClick();
        assertEquals(View.GONE, b.albumAdsViewAD.getVisibility());
        assertEquals(View.VISIBLE, b.albumCoverContainer.getVisibility());
        assertSelected(b.boritoButton, b.adButton);

        b.adButton.performClick();
        assertEquals(View.VISIBLE, b.albumAdsViewAD.getVisibility());
        assertEquals(View.GONE, b.albumCoverContainer.getVisibility());
        assertSelected(b.adButton, b.boritoButton);
    }

    @Test
    public void a4ConsentStatusIsLoggedAndTheFormLoadsAndShows() {
        // The app_start_num parameter of the consent status event carries the daily-use count,
        // here "3".
        MainActivity_ a = start(3, 0);
        assertEquals("3", event("cmp_status_" + ConsentInformation.ConsentStatus.UNKNOWN).params.getString("app_start_num"));

        AdmobHelper.getInstance().loadCMPForm(a);
        idle();
        Dialog form = null;
        // Keeps the last shown AlertDialog titled "Privacy" that is still showing; dismissing it
        // must leave the consent status OBTAINED.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && "Privacy".contentEquals(shadowOf((AlertDialog) d).getTitle()) && d.isShowing()) form = d;
        }
        form.dismiss();
        idle();
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, UserMessagingPlatform.getConsentInformation(a).getConsentStatus());
    }

    @Test
    public void a5PlayStoreDevicesGetAdmobAndHuaweiWithoutItGetsHuaw() {
        // Each call gets a newly started activity, and the helper type follows the current
        // manufacturer and installed packages: "Admob" by default, "Huaw" on HUAWEI, and "Admob"
        // again once com.google.android.gms is installed.
        assertEquals("Admob", AdFactory.getInstance(start(0, 0)).getAdhelperType());
        ShadowBuild.setManufacturer("HUAWEI");
        assertEquals("Huaw", AdFactory.getInstance(start(0, 0)).getAdhelperType());
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        assertEquals("Admob", AdFactory.getInstance(start(0, 0)).getAdhelperType());
    }

    @Test
    public void huaweiHelperShowsTheStickyAndPlayerBannersAndLogsConsent() {
        // With the HUAWEI manufacturer and no Google services package, the sticky slot holds a
        // Huawei BannerView, and the player ad at two daily uses hides the cover.
        ShadowBuild.setManufacturer("HUAWEI");
        MainActivity_ a = start(2, 0);
        RelativeLayout box = a.findViewById(R.id.bottomStickyAds);
        assertEquals(1, box.getChildCount());
        assertTrue(((BannerView) box.getChildAt(0)).isLoaded());
        View cover = a.findViewById(R.id.album_cover_container);
        assertEquals(View.GONE, cover.getVisibility());
        assertTrue(event("madsplayer_loaded") != null);
        // The consent event is logged on this path too, with the daily-use count "2".
        assertEquals("2", event("cmp_status_UNKNOWN").params.getString("app_start_num"));
    }

    @Test
    public void dailyUsageStartsAgainOnANewDayAndOnlyTheSixthUseAllowsInterstitials() {
        // An earlier day with 9 uses is stored; after five increments the count reads 5, not 14,
        // so a new day restarts the counter.
        app.getSharedPreferences("user_statistic", 0).edit().putString("daily_usage_day", "2000-01-01").putInt("daily_usage", 9).commit();
        MainActivity_ a = start(5, 19);
        assertEquals(5, stats().getDailyUsage());
        // Below the sixth daily use the start neither counts a page view nor shows an ad, so 19
        // stays 19.
        assertShown(19, 0);
        // Raising usage to 6 is enough: the next showFullScreenAds counts view 20 and shows.
        stats().increaseDailyUsage();
        AdFactory.getInstance(a).showFullScreenAds(a);
        assertShown(20, 1);
    }

    @Test
    public void interstitialOnEveryTwentiethPageViewOnly() {
        MainActivity_ a = start(6, 0);
        AdFactory ads = AdFactory.getInstance(a);
        // The start counts view 1; the 38 calls take it to 39 with one show at view 20, and the
        // 40th call shows the second.
        for (int i = 1; i < 39; i++) ads.showFullScreenAds(a);
        assertShown(39, 1);
        ads.showFullScreenAds(a);
        assertShown(40, 2);
    }

    @Test
    public void noInterstitialNorPageViewOnATvOrWithRestrictedAreaAccess() {
        // On a leanback (TV) device neither a page view is counted nor an interstitial shown, even
        // at 6 uses and 19 views.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        MainActivity_ a = start(6, 19);
        assertShown(19, 0);

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, false);
        ReflectionHelpers.setStaticField(DeviceProperties.class, "zzk", null);
        SharedPreferences billing = app.getSharedPreferences(BillingFactory.BILLING_PREFERENCES, 0);
        // A stored subscription with status true blocks both the count and the show, and clearing
        // it lets the next call count view 20 and show.
        billing.edit().putString(BillingFactory.SUB_INFO_KEY, "{\"status\":true}").commit();
        AdFactory.getInstance(a).showFullScreenAds(a);
        assertShown(19, 0);

        billing.edit().clear().commit();
        AdFactory.getInstance(a).showFullScreenAds(a);
        assertShown(20, 1);
    }

    @Test
    public void huaweiInterstitialNotReadyIsLoadedWithoutCountingAPageView() {
        ShadowBuild.setManufacturer("HUAWEI");
        // On the Huawei path the start leaves the counter at 18, unlike the Admob path; the two
        // calls take it to 19 and 20, only the 20th shows, and the used ad is then no longer
        // ready.
        MainActivity_ a = start(6, 18);
        AdFactory ads = AdFactory.getInstance(a);
        assertEquals(18, stats().getPageViewNum());
        assertTrue(ads.fullScreenAdReady());
        ads.showFullScreenAds(a);
        ads.showFullScreenAds(a);
        idle();
        assertEquals(20, stats().getPageViewNum());
        assertEquals(1, com.huawei.hms.ads.InterstitialAd.getShownCount());
        assertFalse(ads.fullScreenAdReady());
    }

    @Test
    public void stickyBannerEveryThirdIsCollapsibleAndOnlyOneIsKept() {
        MainActivity_ a = start(0, 0);
        RelativeLayout box = a.findViewById(R.id.bottomStickyAds);
        AdFactory ads = AdFactory.getInstance(a);
        // The start already loaded one banner, so these calls make the second to fourth; only the
        // middle one requests collapsible "bottom", and each call replaces the child so one banner
        // remains.
        ads.showStickyBtmAds(a);
        assertNull(collapsible(box.getChildAt(0)));
        ads.showStickyBtmAds(a);
        assertEquals("bottom", collapsible(box.getChildAt(0)));
        ads.showStickyBtmAds(a);
        assertNull(collapsible(box.getChildAt(0)));
        assertEquals(1, box.getChildCount());
    }

    @Test
    public void playerAdBeforeTheSecondDailyUseKeepsTheCover() {
        // With one daily use the player ad still loads (its event is logged) but stays hidden, the
        // cover stays visible and the borito button is the selected one.
        MainActivity_ a = start(1, 0);
        PartAlbumSectionBinding b = a.getNowPlayingFragment().partAlbumSectionBinding;
        assertTrue(TestHost.idleUntil(() -> event("madsplayer_loaded") != null, 3000));
        assertEquals(View.GONE, b.albumAdsViewAD.getVisibility());
        assertEquals(View.VISIBLE, b.albumCoverContainer.getVisibility());
        assertSelected(b.boritoButton, b.adButton);
    }
}
