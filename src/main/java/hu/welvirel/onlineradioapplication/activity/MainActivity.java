/*
 * Runs the main screen: once the views are bound, start hands this activity to PlayerManager and
 * NotificationPopupManager, counts an app start, runs the ad steps, and then fetches stations on a
 * background thread. The fetched stations come back through showStations on the UI thread, which
 * fills RadioManager, rebuilds the list and shows the popups. A tap in ListFragment calls
 * playStation, which sets the actual station, marks it in the list and connects the player;
 * podcast stations connect only after their episodes load. onResume and onPause report the screen
 * state to PlayerManager, which passes it to its registered listener.
 */
package hu.welvirel.onlineradioapplication.activity;

import android.app.Activity;
import android.content.pm.PackageManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.UiThread;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.activity.fragment.ListFragment;
import hu.welvirel.onlineradioapplication.activity.fragment.NowPlayingFragment;
import hu.welvirel.onlineradioapplication.activity.fragment.PlayerFragment;
import hu.welvirel.onlineradioapplication.activity.fragment.SettingsFragment;
import hu.welvirel.onlineradioapplication.manager.EventSubscribeManager;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.NotificationPopupManager;
import hu.welvirel.onlineradioapplication.manager.PlayerManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.model.NotificationPopup;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.service.AdFactory;

import java.util.List;

/**
 * The app's start: joins the managers to this screen, loads the stations, shows the popups and
 * the ads; a tapped station plays through PlayerManager.
 */
@EActivity(R.layout.activity_main)
public class MainActivity extends Activity {

    /**
     * Injected beans; PlayerManager and RadioManager are singleton beans, so other code that
     * injects them sees the activity and station set here.
     */
    @Bean
    NetworkManager networkManager;
    @Bean
    RadioManager radioManager;
    @Bean
    PlayerManager playerManager;
    @Bean
    NotificationPopupManager notificationPopupManager;
    @Bean
    EventSubscribeManager eventSubscribeManager;

    /**
     * Fragments looked up by id in activity_main; they are bound before start runs, so start and
     * showStations can use them.
     */
    @FragmentById(R.id.nowPlayingFragment)
    NowPlayingFragment nowPlayingFragment;
    @FragmentById(R.id.playerFragment)
    PlayerFragment playerFragment;
    @FragmentById(R.id.listFragment)
    ListFragment listFragment;

    @AfterViews
    void start() {
        // Runs before anything connects, because PlayerManager.showPlayback only updates the
        // screen when its stored activity is this MainActivity.
        playerManager.setActivity(this);
        notificationPopupManager.setActivity(this);
        radioManager.increaseStarts();
        AdFactory ads = AdFactory.getInstance(this);
        // The CMP form check runs first, then the sticky, main-radio and full-screen ads, in that
        // order.
        ads.checkCmpForm(this);
        ads.showStickyBtmAds(this);
        ads.showMainRadioAds(this);
        ads.showFullScreenAds(this);
        // loadStations is @Background, so start returns without waiting for the network.
        loadStations();
    }

    @Background
    void loadStations() {
        // Passes showStations as the callback; because showStations is @UiThread, the list and
        // popup updates land on the main thread whatever thread the callback runs on.
        networkManager.getRadioStations(this::showStations);
        eventSubscribeManager.syncSubscribeStatuses();
    }

    @UiThread
    void showStations(List<RadioStation> stations, List<NotificationPopup> popups) {
        // The list is stored before refresh, because refresh reads its rows back from
        // RadioManager; popups are likewise stored before showPopup.
        radioManager.setRadioStationList(stations);
        listFragment.refresh();
        notificationPopupManager.setNotificationPopups(popups);
        notificationPopupManager.showPopup();
    }

    /**
     * Plays the station (a podcast station once its episodes are loaded), shows its notice or its
     * stream-error popup, whose bell sets the stream-error subscription, and counts the play.
     */
    public void playStation(RadioStation station) {
        // Set first: ListFragment and the player read the actual station, and switching to a
        // station with a different fav key clears the chosen server.
        radioManager.setActualStation(station);
        // false means no scroll, since the tapped row is already on screen.
        listFragment.loadRadio(station, false);
        // Type 1 waits for getPodcasts to finish before connecting; every other type connects at
        // once.
        if (station.getStationType() == 1) {
            loadPodcasts(station);
        } else {
            playerManager.connect();
        }
        // The stream-error popup appears only when showRadioMessage returns false. Button 0 does
        // nothing, 1 enables the subscription, and any other positive value disables it; for
        // example, button 2 calls subscribeStreamError(rid, false).
        if (!notificationPopupManager.showRadioMessage(station)) {
            notificationPopupManager.showStreamErroPopup(station, button -> {
                if (button > 0) {
                    subscribeStreamError(station.getRid(), button == 1);
                }
            });
        }
        trackPopularity(station.getRid());
        AdFactory.getInstance(this).showFullScreenAds(this);
    }

    @Background
    void loadPodcasts(RadioStation station) {
        // The two null arguments go to getPodcasts as given. The episode list in the callback is
        // ignored, and connectPlayer moves the connect call back to the UI thread.
        networkManager.getPodcasts(station, null, null, podcasts -> connectPlayer());
    }

    @UiThread
    void connectPlayer() {
        playerManager.connect();
    }

    @Background
    void subscribeStreamError(String rid, boolean enabled) {
        // The completion callback is left empty, so the result of the subscription change is not
        // shown.
        eventSubscribeManager.manageStreamErrorSubscribe(rid, enabled, done -> {
        });
    }

    @Background
    void trackPopularity(String rid) {
        // The ignore check and the tracking call both run on the background thread; tracking is
        // skipped for ignored channels.
        if (!eventSubscribeManager.isTrackingIgnoredToChannel(rid)) {
            eventSubscribeManager.trackStationPopularity(rid, subscribed -> {
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 1 tells PlayerManager's screen listener that the screen is shown; it is sent after
        // super.onResume.
        playerManager.screenStateChanged(1);
    }

    @Override
    protected void onPause() {
        // 0 is sent before super.onPause, while the activity is still resumed.
        playerManager.screenStateChanged(0);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == SettingsFragment.REQUEST_NOTIFICATION_PERMISSION) {
            // Enabled only when at least one result came back and the first one is a grant; an
            // empty result array, as on a cancelled request, gives false.
            eventSubscribeManager.setNotificationEnabled(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * The getters let the fragments and PlayerManager reach the fragments and RadioManager through
     * the activity.
     */
    public NowPlayingFragment getNowPlayingFragment() {
        return nowPlayingFragment;
    }

    public PlayerFragment getPlayerFragment() {
        return playerFragment;
    }

    public ListFragment getListFragment() {
        return listFragment;
    }

    public RadioManager getRadioManager() {
        return radioManager;
    }
}
