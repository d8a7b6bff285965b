/*
 * Drives BackgroundAudioService_ the way the app's own UI does, through MainActivity_.playStation,
 * PlayerManager's media controller and PlayerManager's direct calls, and checks states, the
 * notification, audio focus, volume, skipping, voice search, casting, podcasts, buffering, the
 * metadata socket and stats syncing. setUp binds the service through TestHost and keeps its
 * ServiceController so tests can deliver start commands. play() builds the activity, waits for the
 * station list and then waits for PLAYING. Player internals are reached by reflection: the player
 * inside the service's mediaPlayer field, loadControl and socketIOService. States and metadata
 * come from TestHost's recorded fields.
 */
package hu.welvirel.onlineradioapplication.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import com.google.android.gms.cast.framework.CastContext;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.TestHost;
import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.activity.VolumeActivity;
import hu.welvirel.onlineradioapplication.activity.fragment.SettingsFragment;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.NetworkManager_;
import hu.welvirel.onlineradioapplication.manager.PlayerManager;
import hu.welvirel.onlineradioapplication.manager.PlayerManager_;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager_;
import hu.welvirel.onlineradioapplication.model.AuthBody;
import hu.welvirel.onlineradioapplication.model.PodcastDetails;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.model.SubInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The playback service as the app reaches it: MainActivity_'s station tap, PlayerManager's browser
 * and the controller's transport controls.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    private Application app;
    /**
     * Kept so tests can send intents through startCommand, as a system media button or the app
     * would.
     */
    private ServiceController<BackgroundAudioService_> serviceController;
    private BackgroundAudioService_ service;
    private NetworkManager networkManager;
    private RadioManager radioManager;
    private PlayerManager playerManager;
    private MainActivity_ activity;

    @Before
    public void setUp() {
        TestHost.reset();
        app = RuntimeEnvironment.getApplication();
        serviceController = TestHost.bindPlaybackService();
        service = serviceController.get();
        networkManager = NetworkManager_.getInstance_(app);
        radioManager = RadioManager_.getInstance_(app);
        playerManager = PlayerManager_.getInstance_(app);
    }

    /**
     * The activity must finish building and the station list must fill, for up to 10000 ms, before
     * a fav key can be looked up and played.
     */
    private void play(String favKey) {
        activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        assertTrue(TestHost.idleUntil(() -> !radioManager.getRadioStationList().isEmpty(), 10000));
        activity.playStation(radioManager.getStationByFavKey(favKey));
        awaitState(PlaybackStateCompat.STATE_PLAYING);
    }

    private void awaitState(int state) {
        // The message carries the awaited state number, so a failed wait shows which state never
        // came.
        assertTrue("state " + state, TestHost.awaitState(state));
    }

    private MediaControllerCompat.TransportControls controls() {
        // Valid only while PlayerManager is connected; after DESTROY_APP getMediaController
        // returns null.
        return playerManager.getMediaController().getTransportControls();
    }

    private ExoPlayer player() {
        // Two reflective hops: the service's mediaPlayer field, then that object's player field.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mediaPlayer"), "player");
    }

    private String lastNotificationAction() {
        // Reads the first action of the session notification; its title is "Pause" while playing
        // and "Play" once paused.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(MyMediaSessionService.MSESSION_NOTI_ID);
        return n.actions[0].title.toString();
    }

    @Test
    public void startIsForegroundWithLoadingNotificationAndMediaButtonsReachTheSession() {
        // A fixed idle of 100 ms (the condition never holds) lets the service post its first
        // foreground notification.
        TestHost.idleUntil(() -> false, 100);
        Notification loading = shadowOf(service).getLastForegroundNotification();
        assertEquals("Radio loading ...", shadowOf(loading).getContentTitle());

        // A KEYCODE_MEDIA_PLAY key event in an ACTION_MEDIA_BUTTON start command must start
        // playback with no activity open.
        serviceController.withIntent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY))).startCommand(0, 1);
        awaitState(PlaybackStateCompat.STATE_PLAYING);

        // ACTION_PAUSE_ON_DISCONNECT pauses and also makes the service stop itself.
        serviceController.withIntent(new Intent("ACTION_PAUSE_ON_DISCONNECT")).startCommand(0, 2);
        awaitState(PlaybackStateCompat.STATE_PAUSED);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void pausePlayAndStopFollowTheControls() {
        play("101-es_MX");
        assertEquals("Pause", lastNotificationAction());
        controls().pause();
        awaitState(PlaybackStateCompat.STATE_PAUSED);
        assertFalse(player().isPlaying());
        assertEquals("Play", lastNotificationAction());
        controls().play();
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        controls().stop();
        awaitState(PlaybackStateCompat.STATE_STOPPED);
    }

    @Test
    public void audioFocusLossPausesAndGainResumesOnlyAnAutomaticPause() {
        play("101-es_MX");
        // A focus loss pauses through playWhenReady and publishes PAUSED; the gain that follows
        // resumes.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player().getPlayWhenReady());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, TestHost.state.getState());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player().getPlayWhenReady());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, TestHost.state.getState());

        // After a pause from the controls, a focus gain must not resume, so only a focus-caused
        // pause is undone.
        controls().pause();
        awaitState(PlaybackStateCompat.STATE_PAUSED);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player().getPlayWhenReady());
    }

    @Test
    public void volumeStartsSavedDucksOnlyWithTheSettingAndFollowsTheVolumeControl() {
        // With loading the last volume enabled, the saved 70 becomes a player volume of 0.7.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean(VolumeActivity.VOLUME_LOAD_LAST_VOLUME_KEY, true).putInt(VolumeActivity.LAST_VOLUME_KEY, 70).commit();
        play("101-es_MX");
        assertEquals(0.7f, player().getVolume(), 0.001);
        // A can-duck loss lowers the volume to 0.3 and a gain restores 0.7.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.3f, player().getVolume(), 0.001);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.7f, player().getVolume(), 0.001);

        // With ducking turned off in settings, the same focus change leaves 0.7 untouched.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean(SettingsFragment.SETTINGS_APPLY_DUCKING_KEY, false).commit();
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.7f, player().getVolume(), 0.001);

        // A volume change from PlayerManager is applied to the player directly, with no idle.
        playerManager.volumeChanged(0.5f);
        assertEquals(0.5f, player().getVolume(), 0.001);
    }

    @Test
    public void unpluggedHeadphonesStopAndNetworkLossShowsTheError() {
        play("101-es_MX");
        // A becoming-noisy broadcast, sent when headphones are unplugged, stops playback instead
        // of pausing it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        awaitState(PlaybackStateCompat.STATE_STOPPED);

        controls().play();
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        // No active network plus a connectivity broadcast must end in the error state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        awaitState(PlaybackStateCompat.STATE_ERROR);
    }

    @Test
    public void destroyAppBroadcastDisconnectsThePlayerAndTheServiceStops() {
        play("101-es_MX");
        // DESTROY_APP stops the service and clears both the playing station and PlayerManager's
        // controller.
        app.sendBroadcast(new Intent("DESTROY_APP"));
        assertTrue(TestHost.idleUntil(() -> shadowOf(service).isStoppedBySelf(), 5000));
        assertNull(radioManager.getActualStation());
        assertNull(playerManager.getMediaController());
    }

    @Test
    public void skipInTheAppMovesThroughTheListFragmentsListAndClosesTheOpenDialog() {
        // Playing 110 leaves a dialog open, and the first skip must close it.
        play("110-es_MX");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The skips follow the list's order: 105_2, 110, the 120 podcast station, then 130.
        controls().skipToPrevious();
        assertTrue(TestHost.idleUntil(() -> "105_2-es_MX".equals(radioManager.getActualStation().getFavKey()), 5000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        controls().skipToNext();
        assertTrue(TestHost.idleUntil(() -> "110-es_MX".equals(radioManager.getActualStation().getFavKey()), 5000));
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        // The next one is the podcast station, played from its server stream with no episode selected.
        controls().skipToNext();
        assertTrue(TestHost.idleUntil(() -> "120-es_MX".equals(radioManager.getActualStation().getFavKey()), 5000));
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        // With no episode selected there, the skip moves on to the next station.
        controls().skipToNext();
        assertTrue(TestHost.idleUntil(() -> "130-es_MX".equals(radioManager.getActualStation().getFavKey()), 5000));
        awaitState(PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void voiceSearchPlaysAMatchTheNextStationOnEmptyAndStopsWithoutMatch() {
        play("101-es_MX");
        // "sol" matches a station whose name contains "Sol".
        controls().playFromSearch("sol", null);
        assertTrue(TestHost.idleUntil(() -> radioManager.getActualStation().getR_name().contains("Sol"), 5000));
        // An empty query plays the next station, here 105_2.
        controls().playFromSearch("", null);
        assertTrue(TestHost.idleUntil(() -> "105_2-es_MX".equals(radioManager.getActualStation().getFavKey()), 5000));
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        // With no match, playback stops and a toast repeats the query.
        controls().playFromSearch("zzzz", null);
        assertTrue(TestHost.idleUntil(() -> !player().isPlaying(), 5000));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("zzzz"));
    }

    @Test
    public void castSessionTakesTheStreamAndRefusesLocalPlay() {
        // The cast session is static, so the finally block ends it even when an assertion fails.
        CastContext.startSessionForTest("TV");
        try {
            activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
            assertTrue(TestHost.idleUntil(() -> !radioManager.getRadioStationList().isEmpty(), 10000));
            activity.playStation(radioManager.getStationByFavKey("101-es_MX"));
            // The stream goes to the remote media client, whose content id must start with station
            // 101's live stream address.
            assertTrue(TestHost.idleUntil(() -> CastContext.getSharedInstance().getSessionManager()
                    .getCurrentCastSession().getRemoteMediaClient().getMediaInfo() != null, 10000));
            assertTrue(CastContext.getSharedInstance().getSessionManager()
                    .getCurrentCastSession().getRemoteMediaClient().getMediaInfo().getContentId().startsWith("https://stream.stations.example/live/101/"));
            // While casting, local play only shows a toast and the player stays stopped.
            controls().play();
            TestHost.idleUntil(() -> false, 200);
            assertNotNull(ShadowToast.getLatestToast());
            assertFalse(player().isPlaying());
        } finally {
            CastContext.endSessionForTest();
        }
    }

    @Test
    public void podcastPlaysTheEpisodeFromItsSavedPositionAndTicksItsState() {
        activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        assertTrue(TestHost.idleUntil(() -> !radioManager.getRadioStationList().isEmpty(), 10000));
        RadioStation podcastStation = radioManager.getStationByFavKey("120-es_MX");
        List<PodcastDetails> episodes = new ArrayList<>();
        // Loads the station's episodes and saves a position of 40000 ms for the first one before
        // playing.
        networkManager.getPodcasts(podcastStation, null, null, episodes::addAll);
        networkManager.saveLastPodcastState(episodes.get(0).getA_id(), 40000);

        activity.playStation(podcastStation);
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        // The episode resumes at or after the saved 40000 ms, from a media item whose URI ends in
        // /podcast/ plus the episode id plus ".wav".
        assertTrue(player().getCurrentPosition() >= 40000);
        assertTrue(player().getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/podcast/" + episodes.get(0).getA_id() + ".wav"));
        assertTrue(TestHost.idleUntil(() -> TestHost.metadata != null
                && episodes.get(0).getA_title().equals(TestHost.metadata.getString(android.media.MediaMetadata.METADATA_KEY_TITLE)), 5000));
        TextView time = activity.findViewById(R.id.podcastTime);
        // The time view fills and the saved podcast time moves past 40000, which shows the
        // position ticker is running.
        assertTrue(TestHost.idleUntil(() -> time.getText().length() > 0
                && networkManager.getLastPodCastState().getPodcastTime() > 40000, 5000));
        assertTrue(((TextView) activity.findViewById(R.id.podcastPlaying)).getText().toString().contains(episodes.get(0).getA_title()));

        // Within a podcast station, skipping moves to the next episode (ids of episodes 1, then 2)
        // while the station stays 120.
        controls().skipToNext();
        assertTrue(TestHost.idleUntil(() -> player().getCurrentMediaItem() != null && player().getCurrentMediaItem()
                .localConfiguration.uri.toString().endsWith("/podcast/" + episodes.get(1).getA_id() + ".wav"), 10000));
        controls().skipToNext();
        assertTrue(TestHost.idleUntil(() -> player().getCurrentMediaItem() != null && player().getCurrentMediaItem()
                .localConfiguration.uri.toString().endsWith("/podcast/" + episodes.get(2).getA_id() + ".wav"), 10000));
        assertEquals("120-es_MX", radioManager.getActualStation().getFavKey());
    }

    @Test
    public void podcastSeekIsClampedBeforeTheEndAndTheEndStops() {
        play("120-es_MX");
        long duration = player().getContentDuration();
        // Seeking 10 s past the end is clamped to 30000 ms before it: with a duration of 600000
        // ms, a seek to 610 s lands at 570000.
        playerManager.podcastSeek((int) (duration / 1000) + 10);
        assertEquals(duration - 30000, player().getCurrentPosition());
        controls().rewind();
        // From 30000 ms before the end, the rewind must go back more than a further 25000 ms.
        assertTrue(TestHost.idleUntil(() -> player().getCurrentPosition() < duration - 55000, 2000));
        controls().fastForward();
        assertTrue(TestHost.idleUntil(() -> player().getCurrentPosition() > duration - 35000, 2000));
        // A fast forward that reaches the end stops playback.
        controls().fastForward();
        awaitState(PlaybackStateCompat.STATE_STOPPED);
    }

    @Test
    public void screenStateDropsAndReconnectsTheMetadataSocketAndRefreshRepublishesTheState() {
        play("101-es_MX");
        Object sockets = ReflectionHelpers.getField(service, "socketIOService");
        // The metadata socket connects some time after playback starts, so this polls for it.
        assertTrue(TestHost.idleUntil(() -> ReflectionHelpers.getField(sockets, "socket") != null, 5000));
        // Screen state 0 drops the socket at once and 1 reconnects it, both without idling.
        playerManager.screenStateChanged(0);
        assertNull(ReflectionHelpers.getField(sockets, "socket"));
        playerManager.screenStateChanged(1);
        assertNotNull(ReflectionHelpers.getField(sockets, "socket"));

        // Clearing the recorded state shows that sessionRefresh publishes the state again at once.
        TestHost.state = null;
        playerManager.sessionRefresh();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, TestHost.state.getState());
    }

    @Test
    public void bufferLevelBuildsTheNextPlayersLoadControl() {
        // Buffer level 2 is both saved and reported before play, so the player built for this play
        // uses it.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt(SettingsFragment.LAST_BUFFER_KEY, 2).commit();
        playerManager.bufferChanged(2);
        play("101-es_MX");
        Object loadControl = ReflectionHelpers.getField(service, "loadControl");
        // Level 2 gives 3000000 µs (3 s) before playback starts and 6000000 µs (6 s) after a
        // rebuffer.
        assertEquals(3000_000L, (long) ReflectionHelpers.getField(loadControl, "bufferForPlaybackUs"));
        assertEquals(6000_000L, (long) ReflectionHelpers.getField(loadControl, "bufferForPlaybackAfterRebufferUs"));
    }

    @Test
    public void statsSyncOneMinuteAfterTheLastStateChangeOnlyWhenSignedIn() throws Exception {
        // Saves a new app user so the server holds a record whose contents can be checked.
        networkManager.authenticate(new AuthBody("stats" + System.nanoTime() + "@example.com", "Eva", "Luna", "google", "a", null, null, "uuid-2",
                new SubInfo(), new ArrayList<>(), false, 0, false), user -> networkManager.saveUser(user, "secret"));
        play("101-es_MX");
        // Moves the main looper clock 61 s past the last state change; without a FirebaseAuth user
        // no "rid" reaches the server record.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(TestHost.serverUser(networkManager).contains("\"rid\""));

        // Once signed in, a new PLAYING state and another 61 s must sync the played station 101 to
        // the server record.
        FirebaseAuth.signInForTest("stats-user");
        try {
            controls().playFromMediaId("placeholderID", null);
            awaitState(PlaybackStateCompat.STATE_PLAYING);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertTrue(TestHost.idleUntil(() -> {
                // Reading the server record can throw while the sync is in flight; that counts as
                // not yet synced and polling goes on.
                try {
                    return TestHost.serverUser(networkManager).contains("\"rid\":\"101-es_MX\"");
                } catch (Exception e) {
                    return false;
                }
            }, 5000));
        } finally {
            FirebaseAuth.signOutForTest();
        }
    }

    @Test
    public void streamErrorOutsideCarModeShowsTheErrorState() throws Exception {
        activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        assertTrue(TestHost.idleUntil(() -> !radioManager.getRadioStationList().isEmpty(), 10000));
        // Breaks the first server of station 101 and then sets the station list again from the
        // es_MX cache.
        TestHost.breakFirstServer(app, "101");
        radioManager.setRadioStationList(networkManager.getRadioStationListLocaleFromCache("es_MX"));
        activity.playStation(radioManager.getStationByFavKey("101-es_MX"));
        awaitState(PlaybackStateCompat.STATE_ERROR);
        // Outside car mode the failure ends in the error state and stays on server 1011, unlike
        // the move to 1012 in car mode.
        assertEquals("1011", radioManager.getActualServer().getRsu_id());
    }
}
