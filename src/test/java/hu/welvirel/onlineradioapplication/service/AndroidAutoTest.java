/*
 * Connects to BackgroundAudioService_ as a MediaBrowserCompat client, under either the app's own
 * package or Android Auto's package, and checks the browse roots, favourite folders, playback from
 * media ids, skipping, custom actions and server fallback. setUp binds the service through
 * TestHost and fetches the stations once, with a callback that ignores the result, ahead of the
 * lookups by fav key. connectAs must run before subscribe or any use of controller, because
 * browser and controller are only set once the connection callback fires. Playback states, queue
 * and metadata are read from TestHost's recorded fields.
 */
package hu.welvirel.onlineradioapplication.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hu.welvirel.onlineradioapplication.TestHost;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.NetworkManager_;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager_;
import hu.welvirel.onlineradioapplication.model.AuthBody;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.model.SubInfo;
import hu.welvirel.onlineradioapplication.model.events.FavChangedEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The playback service as Android Auto reaches it: a MediaBrowserCompat with Auto's package name.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoTest {

    /**
     * Used both as the client's reported package and as a package registered for this process's
     * uid.
     */
    static final String AUTO = "com.google.android.projection.gearhead";

    private Application app;
    private NetworkManager networkManager;
    private RadioManager radioManager;
    private MediaBrowserCompat browser;
    private MediaControllerCompat controller;
    private BackgroundAudioService service;

    @Before
    public void setUp() {
        TestHost.reset();
        app = RuntimeEnvironment.getApplication();
        // The bound instance is kept so a test can read service fields such as myPodcastHandler
        // directly.
        service = TestHost.bindPlaybackService().get();
        networkManager = NetworkManager_.getInstance_(app);
        radioManager = RadioManager_.getInstance_(app);
        networkManager.getRadioStations((stations, popups) -> {
        });
    }

    private void connectAs(String packageName) {
        // Registers the app and AUTO under this process's uid, so a client reporting either
        // package matches the calling uid.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName(), AUTO);
        // Overriding getPackageName is what makes the connection report the given package instead
        // of the app's own.
        Context client = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
        browser = new MediaBrowserCompat(client, new ComponentName(app, BackgroundAudioService_.class), new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                // The session token is only available once connected, so the controller is created
                // in this callback and its non-null value marks the connection.
                controller = new MediaControllerCompat(app, browser.getSessionToken());
            }
        }, null);
        browser.connect();
        // Waits up to 5000 ms of idling; a failed connection fails the test here instead of later
        // with a null controller.
        assertTrue(TestHost.idleUntil(() -> controller != null, 5000));
    }

    /**
     * Every result the subscription gets, in order.
     */
    private List<List<MediaBrowserCompat.MediaItem>> subscribe(String parentId) {
        // The list is filled by the callback and is returned live, so each later onChildrenLoaded,
        // such as a refresh after a like, shows up as one more entry that tests poll for.
        List<List<MediaBrowserCompat.MediaItem>> loads = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                loads.add(children);
            }
        });
        return loads;
    }

    private RadioStation station(String favKey) {
        return networkManager.getRadioStationByFavKey(favKey);
    }

    @Test
    public void rootsDifferForTheAppAndForAndroidAuto() {
        connectAs(app.getPackageName());
        assertEquals(app.getPackageName(), browser.getRoot());
        // Disconnects and clears controller so the next connectAs waits for the new connection
        // instead of seeing the old one.
        browser.disconnect();
        controller = null;
        connectAs(AUTO);
        // Auto gets the package name followed by "AAUTO" as its root, while the app gets the bare
        // package name.
        assertEquals(app.getPackageName() + "AAUTO", browser.getRoot());
    }

    @Test
    public void rootListsEveryStationWithoutLikes() {
        connectAs(AUTO);
        List<List<MediaBrowserCompat.MediaItem>> loads = subscribe(browser.getRoot());
        assertTrue(TestHost.idleUntil(() -> !loads.isEmpty(), 5000));
        List<MediaBrowserCompat.MediaItem> items = loads.get(0);
        // With no likes, the root for Auto lists every es_MX station directly, each playable with
        // an id of "all|" plus its fav key.
        assertEquals(networkManager.getRadioStationListLocaleFromCache("es_MX").size(), items.size());
        assertEquals("all|101-es_MX", items.get(0).getMediaId());
        assertTrue(items.get(0).isPlayable());
    }

    @Test
    public void likedStationsGiveFoldersAndFavouritesKeepEsMxWithoutRestrictedAccessRefreshingOnce() throws Exception {
        // Loads the es_AR stations too, so that one liked station comes from each of the two
        // locales.
        networkManager.getRadioStationsByLocale((s, p) -> {
        }, networkManager.getCountryByLocale("es_AR"), true);
        radioManager.likeActionStation(station("105_2-es_MX"));
        radioManager.likeActionStation(station("201-es_AR"));
        connectAs(AUTO);

        List<List<MediaBrowserCompat.MediaItem>> root = subscribe(browser.getRoot());
        assertTrue(TestHost.idleUntil(() -> !root.isEmpty(), 5000));
        // Once anything is liked, the root holds two folders in this order: favourites first, then
        // all stations.
        assertEquals("favoriteAAUTO", root.get(0).get(0).getMediaId());
        assertEquals("allAAUTO", root.get(0).get(1).getMediaId());

        List<List<MediaBrowserCompat.MediaItem>> favourites = subscribe("favoriteAAUTO");
        // Two loads are expected: the first answer and one refresh.
        assertTrue(TestHost.idleUntil(() -> favourites.size() == 2, 8000));
        // The real-time sleep plus a fixed 500 ms idle (the condition never holds) gives a late
        // third load time to arrive before the count is checked again.
        Thread.sleep(1000);
        TestHost.idleUntil(() -> false, 500);
        assertEquals(2, favourites.size());
        // The refreshed favourites keep only the es_MX like; the es_AR one is left out.
        assertEquals(1, favourites.get(1).size());
        assertEquals("fav|105_2-es_MX", favourites.get(1).get(0).getMediaId());
    }

    @Test
    public void defaultRadioPlaysFiveSecondsAfterAutoConnects() {
        // No play request is sent; a saved default radio alone must reach PLAYING after Auto
        // connects.
        radioManager.setDefaultRadio(station("105_2-es_MX"));
        connectAs(AUTO);
        assertTrue(TestHost.awaitState(PlaybackStateCompat.STATE_PLAYING));
        assertEquals("105_2-es_MX", radioManager.getActualStation().getFavKey());
    }

    @Test
    public void playFromMediaIdPlaysTheStationWithItsSongQueueAndSocketMetadata() {
        connectAs(AUTO);
        controller.getTransportControls().playFromMediaId("all|101-es_MX", null);
        assertTrue(TestHost.awaitState(PlaybackStateCompat.STATE_PLAYING));
        assertEquals("101-es_MX", radioManager.getActualStation().getFavKey());
        // Playing from the all folder also fills the session queue, and the title metadata later
        // takes a "artist - title" form with " - " in it.
        assertTrue(TestHost.queue.size() > 0);
        assertTrue(TestHost.idleUntil(() -> TestHost.metadata != null
                && TestHost.metadata.getString(android.media.MediaMetadata.METADATA_KEY_TITLE).contains(" - "), 10000));

        // A podcast station without a selected episode plays its server stream, with no activity,
        // whatever episode position was saved before.
        networkManager.saveLastPodcastState("5001", 1500);
        // The recorded states are cleared before the second play request, so the wait below
        // concerns this request.
        TestHost.states.clear();
        controller.getTransportControls().playFromMediaId("all|120-es_MX", null);
        awaitPlaying();
        RadioStation podcast = radioManager.getActualStation();
        assertEquals("120-es_MX", podcast.getFavKey());
        // With an episode selected, the episode plays and its position ticks; a pause ends the ticker.
        networkManager.getPodcasts(podcast, null, null, episodes -> {
        });
        // With an episode loaded for the station, this id plays it, and the saved podcast state
        // follows that episode's id.
        controller.getTransportControls().playFromMediaId("placeholderID", null);
        assertTrue(TestHost.idleUntil(() -> podcast.getActPodcast().getA_id().equals(networkManager.getLastPodCastState().getPodcastId()), 10000));
        controller.getTransportControls().pause();
        assertTrue(TestHost.awaitState(PlaybackStateCompat.STATE_PAUSED));
        // Pausing must clear the service's podcast handler, which ends the position ticker.
        assertNull(service.myPodcastHandler);
    }

    @Test
    public void skipInCarModeFollowsTheListAutoPlayedFrom() {
        radioManager.likeActionStation(station("105_2-es_MX"));
        radioManager.likeActionStation(station("110-es_MX"));
        connectAs(AUTO);
        // With two liked stations and play started from the fav folder, skipping goes 105_2 to 110
        // and then wraps back to 105_2.
        controller.getTransportControls().playFromMediaId("fav|105_2-es_MX", null);
        awaitPlaying();
        controller.getTransportControls().skipToNext();
        assertTrue(TestHost.idleUntil(() -> "110-es_MX".equals(radioManager.getActualStation().getFavKey()), 5000));
        controller.getTransportControls().skipToNext();
        assertTrue(TestHost.idleUntil(() -> "105_2-es_MX".equals(radioManager.getActualStation().getFavKey()), 5000));
    }

    @Test
    public void favouriteActionTogglesTheLikeSavesItAndRefreshesAutoFavourites() throws Exception {
        // Signs in a new user each run, so the saved favourites start empty on the server side.
        networkManager.authenticate(new AuthBody("fav" + System.nanoTime() + "@example.com", "Ana", "Ruiz", "google", "a", null, null, "uuid-1",
                new SubInfo(), new ArrayList<>(), false, 0, false), user -> networkManager.saveUser(user, "secret"));
        radioManager.likeActionStation(station("105_2-es_MX"));
        connectAs(AUTO);
        List<List<MediaBrowserCompat.MediaItem>> favourites = subscribe("favoriteAAUTO");
        assertTrue(TestHost.idleUntil(() -> favourites.size() == 2, 8000));
        controller.getTransportControls().playFromMediaId("all|101-es_MX", null);
        awaitPlaying();

        // The first favourite action likes the playing station: two likes, 101 as the cached fav,
        // a sticky FavChangedEvent and the server list in like order, 105_2 then 101.
        controller.getTransportControls().sendCustomAction("custom.action.favorite", null);
        // A refresh of the favourites folder shows up as a third load.
        assertTrue(TestHost.idleUntil(() -> favourites.size() > 2, 8000));
        assertEquals(2, radioManager.getLikedStations().size());
        assertEquals("101-es_MX", networkManager.getCachedFavs().get(0).getFavKey());
        assertTrue(TestHost.idleUntil(() -> EventBus.getDefault().getStickyEvent(FavChangedEvent.class) != null, 5000));
        assertTrue(TestHost.serverUser(networkManager).contains("\"fav\":[\"105_2-es_MX\",\"101-es_MX\"]"));

        // The second action removes the same like again, leaving one like and no cached favs.
        controller.getTransportControls().sendCustomAction("custom.action.favorite", null);
        assertTrue(TestHost.idleUntil(() -> radioManager.getLikedStations().size() == 1, 5000));
        assertTrue(networkManager.getCachedFavs().isEmpty());
        TestHost.state = null;
        controller.getTransportControls().sendCustomAction("custom.action.server", null); // not offered: the state stays
        assertTrue(TestHost.idleUntil(() -> TestHost.state != null && TestHost.state.getState() == PlaybackStateCompat.STATE_PLAYING, 5000));
    }

    @Test
    public void streamErrorInCarModeMovesToTheNextServer() throws Exception {
        TestHost.breakFirstServer(app, "101");
        connectAs(AUTO);
        controller.getTransportControls().playFromMediaId("all|101-es_MX", null);
        awaitPlaying();
        // In car mode the failure moves playback on to server 1012 and it still reaches PLAYING;
        // outside car mode the same break ends in the error state.
        assertEquals("1012", radioManager.getActualServer().getRsu_id());
    }

    private void awaitPlaying() {
        assertTrue(TestHost.awaitState(PlaybackStateCompat.STATE_PLAYING));
    }
}
