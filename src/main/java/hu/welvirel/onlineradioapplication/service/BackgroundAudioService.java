/*
 * Plays radio streams and podcast episodes in a background media browser service through an
 * ExoMediaPlayer, publishes a MediaSession for system controls and notifications, and serves a
 * browsable station tree to car clients. Session commands flow through the inner callback:
 * onPlayFromMediaId picks the actual station in radioManager, loadSource chooses the server or
 * episode URL, and playSource rebuilds the player. When the player reports STATE_READY, onPlay
 * requests audio focus, starts playback and shows the notification. The callbacks share
 * actualRadio, actRsuHash, lastMSessionState, autoPause and the static isAAuto flag. onCreate must
 * run first, because it builds the session service, the player and the receivers that every later
 * path uses. Handlers drive repeating work: a podcast position save every second, a play ping
 * every five minutes and a one-shot settings sync after a minute.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.car.app.connection.CarConnection;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.installations.FirebaseInstallations;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.activity.MainActivity;
import hu.welvirel.onlineradioapplication.activity.VolumeActivity;
import hu.welvirel.onlineradioapplication.activity.fragment.SettingsFragment;
import hu.welvirel.onlineradioapplication.activity.fragment.player.PodcastListFragment;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.NotificationPopupManager;
import hu.welvirel.onlineradioapplication.manager.PlayerManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.model.ListState;
import hu.welvirel.onlineradioapplication.model.NotificationPopup;
import hu.welvirel.onlineradioapplication.model.PodcastDetails;
import hu.welvirel.onlineradioapplication.model.PodcastState;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.model.SongDetails;
import hu.welvirel.onlineradioapplication.model.StreamServer;
import hu.welvirel.onlineradioapplication.model.SubInfo;
import hu.welvirel.onlineradioapplication.model.SyncStateHolder;
import hu.welvirel.onlineradioapplication.model.events.FavChangedEvent;
import hu.welvirel.onlineradioapplication.util.Callback2;
import hu.welvirel.onlineradioapplication.util.CastMediaData;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.greenrobot.eventbus.EventBus;

@EService
public class BackgroundAudioService extends MediaBrowserServiceCompat implements LifecycleOwner, MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener, PlayerManager.ScreenEventListener, PlayerManager.PodcastSeekListener, PlayerManager.SessionRefreshListener {
    /**
     * Compared ignoring case in onCommand. It disconnects the metadata socket, releases the player
     * and stops the service.
     */
    public static final String COMMAND_DISCONNECT = "disconnect";
    /**
     * Custom action that toggles the actual station's like state and pushes the whole favourite
     * list to the server.
     */
    private static final String CUSTOM_ACTION_FAVORITE = "custom.action.favorite";
    /**
     * Custom action that wakes any thread waiting on the myMediaItem monitor.
     */
    private static final String CUSTOM_ACTION_SERVER = "custom.action.server";
    /**
     * 30000 ms step used by rewind and fast forward, and as the distance kept from the end when
     * onPodcastSeek clamps a target.
     */
    public static final int SEEK_INTERVAL = 30 * 1000;
    /**
     * Metadata of the last song. loadSource reuses it when the same station is loaded again, and
     * adButtonPressReceiver republishes it.
     */
    private SongDetails lastSongDetail = null;
    private ExoMediaPlayer mediaPlayer;
    private MyMediaSessionService mediaSessionService;
    /**
     * List that car-mode previous/next steps through: LIKE for favourites, null for all stations.
     * onPlayFromMediaId sets it from the media id prefix, and onLoadChildren sets it from the
     * opened folder.
     */
    private ListState androidAutoListState = null;
    /**
     * Queue shown by the session. onPlayFromMediaId replaces it each time and fills it from the
     * station's song history.
     */
    private List<MediaSessionCompat.QueueItem> playlist = new ArrayList<>();
    /**
     * Registered in onCreate for connectivity changes. The active network info it passes on is
     * null when no network is active.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            doSomethingOnNetworkChange(((ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
        }
    };
    /**
     * Hash of the server whose metadata socket is open. The loadSource callback compares against
     * it to decide whether to reconnect, and onScreenStateChanged reuses it.
     */
    private String actRsuHash = "";
    private Socket socket;
    /**
     * Station the player last loaded. Comparing it by reference with radioManager's actual station
     * tells loadSource whether the station changed.
     */
    private RadioStation actualRadio;
    /**
     * Last ExoPlayer state that the listener handled. The start value -1 equals no player state,
     * so the first event is always handled, and a repeated state is ignored.
     */
    private int lastPlaybackState = -1;
    /**
     * Marks an automatic pause caused by losing audio focus, so that regaining focus resumes
     * playback. onPlay clears it.
     */
    private Boolean isSeeking = false;

    private LifecycleRegistry lifecycleRegistry;

    private Boolean autoPause = false;

    private SocketIOService socketIOService;

    @Bean
    NotificationPopupManager notificationPopupManager;

    /**
     * Built by applyBuffer. Only initMediaPlayer reads it, when it constructs the next player.
     */
    private LoadControl loadControl;

    /**
     * Set from outside through the setter. It is republished by onCustomAction and
     * onSessionRefresh, and doSomethingOnNetworkChange checks it for STATE_PLAYING.
     */
    private int lastMSessionState;


    /**
     * Stores the metadata that a reload of the same station and the ad-button receiver republish.
     */
    public void setLastSongDetail(SongDetails lastSongDetail) {
        this.lastSongDetail = lastSongDetail;
    }

    /**
     * Returns the live queue list, not a copy.
     */
    public List<MediaSessionCompat.QueueItem> getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list reference; the session queue only changes when onPlayFromMediaId calls
     * setQueue.
     */
    public void setPlaylist(List<MediaSessionCompat.QueueItem> playlist) {
        this.playlist = playlist;
    }

    @Bean
    PlayerManager playerManager;
    @Bean
    RadioManager radioManager;
    @Bean
    FirebaseManager firebaseManager;
    @Bean
    NetworkManager networkManager;
    /**
     * Assigned in initMediaPlayer, which onCreate calls, so applyVolume, onAudioFocusChange and
     * onGetRoot can read it afterwards.
     */
    SharedPreferences preferenceSettings;

    /**
     * Called from outside to record the state last published to the session.
     */
    public void setLastMSessionState(int lastMSessionState) {
        this.lastMSessionState = lastMSessionState;
    }

    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    /**
     * Handler for the one-shot statistics sync. It is kept after stopping, so a later start first
     * clears it and then replaces it.
     */
    public Handler myRadioStatHandler;

    /**
     * Schedules a single sync 60000 ms later, cancelling any pending one. playSource calls this on
     * every handled player state change, so each change restarts the one-minute countdown for the
     * given station key.
     */
    public void startRadioStatTimer(String rid) {
        if (myRadioStatHandler != null) {
            stopRadioStatTimer();
        }
        // The no-argument Handler binds to the calling thread's looper, which for these callbacks
        // is the service's main thread.
        myRadioStatHandler = new Handler();
        myRadioStatHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The installation id arrives asynchronously, so the sync runs inside the
                // completion listener that reads task.getResult().
                FirebaseInstallations.getInstance().getId().addOnCompleteListener(task ->
                {
                    SubInfo subInfo = BillingFactory.getStoredSubInfo(BackgroundAudioService.this);
                    // Syncs only for an active stored subscription or a signed-in user. Anonymous
                    // free users send nothing.
                    if (subInfo.getStatus() || FirebaseAuth.getInstance().getCurrentUser() != null) {
                        networkManager.syncSettings(task.getResult(), subInfo, rid);
                    }
                });
            }
        }, 60 * 1000);
    }

    /**
     * Removes every pending callback and message but keeps the handler object.
     */
    public void stopRadioStatTimer() {
        if (myRadioStatHandler != null) {
            myRadioStatHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Gives playerManager and other callers the session wrapper that holds mMediaSessionCompat.
     */
    public MyMediaSessionService getMediaSessionService() {
        return mediaSessionService;
    }

    /**
     * Handler and runnable of the podcast position chain. The runnable reference is kept so that
     * the next refresh or stopPodcastTime can remove exactly that post.
     */
    public Handler myPodcastHandler = null;
    public Runnable myPodcastRunnable = null;

    /**
     * Reschedules itself every 1000 ms, pushing the position to the podcast list while a
     * MainActivity is set and saving it for resume. Earlier runnables are removed first, so only
     * one chain runs, and stopPodcastTime ends it.
     */
    public void refreshPodcastTime() {
        // Removing the previous post before replacing myPodcastRunnable keeps the old chain from
        // firing alongside the new one.
        if (myPodcastHandler != null) {
            myPodcastHandler.removeCallbacks(myPodcastRunnable);
        }
        myPodcastRunnable = new Runnable() {
            @Override
            public void run() {
                if (playerManager.getActivity() instanceof MainActivity) {
                    ((MainActivity) playerManager.getActivity()).getPlayerFragment().getPodcastListFragment().updatePodcastCurrentTime(mediaPlayer.getCurrentPosition());
                }

                // The position is saved under the episode id, and playSource and the focus-gain
                // path read it back to resume from the same second.
                if (actualRadio.getActPodcast() != null) {
                    networkManager.saveLastPodcastState(actualRadio.getActPodcast().getA_id(), mediaPlayer.getCurrentPosition());
                }
                refreshPodcastTime();
            }
        };
        // A new Handler is made on each tick, bound to the current thread's looper.
        myPodcastHandler = new Handler();
        myPodcastHandler.postDelayed(myPodcastRunnable, 1000);

    }

    /**
     * Nulling the handler makes the next refreshPodcastTime skip its removal step. The callback is
     * removed before nulling because the reference is needed for that.
     */
    public void stopPodcastTime() {
        if (myPodcastHandler != null) {
            myPodcastHandler.removeCallbacks(myPodcastRunnable);
            myPodcastHandler = null;
        }
    }

    /**
     * Receives transport commands from the session (notification, media buttons, car UI) and also
     * owns the load and play pipeline that other parts of the service call directly.
     */
    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {

        // Server resolved by loadSource. The podcast branch marks its state, and the stream path
        // reads its URL.
        private StreamServer server;

        @Override
        public void onSkipToQueueItem(long id) {
            // Only logs the id; choosing a queue item does not change what plays.
            MyLog.addMessage("OnSkipToQueueItem:" + id);
        }

        // Refuses to play and shows a localized toast when focus is denied or the cast service is
        // active. Otherwise it activates the session, publishes PLAYING, starts the player and
        // then handles podcast or stream follow-up.
        @Override
        public void onPlay() {
            super.onPlay();
            autoPause = false;


            if (!successfullyRetrievedAudioFocus() || CCastService.getInstance().ccastServiceIsActive()) {
                Toast.makeText(getApplicationContext(), networkManager.getLocalized("app-button-disabled"), Toast.LENGTH_LONG).show();


                return;
            }

            try {
                firebaseManager.logEvent("BackgroundAudioService_fstartForeground", "onCreate");

                // The session is made active and set to PLAYING before start, so controllers show
                // playing even while start is still running.
                mediaSessionService.mMediaSessionCompat.setActive(true);
                mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING, playerManager, radioManager);

                RadioStation actStation = radioManager.getActualStation();
                // For a station, the playing notification is shown only when start returned
                // something other than 1; a result of 1 is logged instead.
                int result = mediaPlayer.start();
                if (actStation != null && result != 1) {
                    mediaSessionService.showPlayingNotification(getApplicationContext());
                } else {
                    firebaseManager.logEvent("BackgroundAudioService_onPlaySkipp", "1");
                }
                // Type 1 stations are podcasts. For them a start result of 1 reloads the episode
                // through the placeholder id, and the list fragment reloads the current episode.
                // Other stations stop the podcast position chain.
                if (actStation != null && actStation.getStationType() == 1) {
                    if (result == 1) {
                        //ha véget ért de rányomnak a playre
                        //újraindítja a lejátszást
                        loadSource("placeholderID", null);
                    }
                    if (playerManager.getActivity() instanceof MainActivity && actStation.getActPodcast() != null) {
                        PodcastListFragment podcastListFragment = ((MainActivity) playerManager.getActivity()).getPlayerFragment().getPodcastListFragment();
                        podcastListFragment.loadPodcast(actStation.getActPodcast().getA_id());
                    }
                } else {
                    stopPodcastTime();
                }
                Bundle bundle = new Bundle();
                bundle.putString("button", "onPlay");
                firebaseManager.logEvent("media_player", bundle);
                // A delay of 0 fires the first play ping at once, and each ping schedules the next
                // one.
                pingPlayAnalytics(0);
                // The volume listener is replaced on every play and ignores events while no player
                // exists.
                playerManager.setVolumeEventListener(volume -> {
                    if (mediaPlayer != null) {
                        mediaPlayer.setVolume(volume);
                    }
                });
            } catch (IllegalStateException e) {
                networkManager.sendLogToAdmin(e, "ACTR: " + radioManager.getActualStation());
                Log.e("K", "MediaPlayer Play FAIL");
                mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, playerManager, radioManager);
                return;

            }
        }

        // Handler and runnable of the play-ping chain. They are kept so a new call can cancel the
        // pending ping first.
        public Handler myHandler = null;
        public Runnable myRunnable = null;

        // Cancels any pending ping and posts a new one after startDelay ms. Calling it again never
        // leaves two chains running.
        public void pingPlayAnalytics(int startDelay) {
            if (myHandler != null) {
                myHandler.removeCallbacks(myRunnable);
            }
            myRunnable = getPingPlayRunnable(startDelay == 0);

            myHandler = new Handler();
            myHandler.postDelayed(myRunnable, startDelay);

        }

        // Each run logs radio_on_play with the actual station id and re-arms for 300000 ms, but
        // only while the player is playing. The first run after a pause therefore ends the chain.
        protected Runnable getPingPlayRunnable(boolean isFirstPing) {
            return new Runnable() {
                @Override
                public void run() 
{
                    if (mediaPlayer.isPlaying()) {

                        if(radioManager.getActualStation()!= null){
                            Bundle playBundle = new Bundle();
                            playBundle.putString("station_id", radioManager.getActualStation().getRid());
                            firebaseManager.logEvent("radio_on_play", playBundle);
                        }

                        pingPlayAnalytics(5*60*1000);
                    }
                }
            };
        }

        // A stop fully stops the player through onPauseProcess(true).
        @Override
        public void onStop() {
            super.onStop();
            onPauseProcess(true);
        }

        // A pause keeps the player prepared through onPauseProcess(false).
        @Override
        public void onPause() {
            super.onPause();
            onPauseProcess(false);
        }

        // Acts only while playing, so a repeated pause does nothing. stop=true stops the player
        // and publishes STOPPED, while false pauses and publishes PAUSED. Both show the paused
        // notification, tell the podcast list and end the position and stat timers.
        public void onPauseProcess(Boolean stop) {
            try {
                if (mediaPlayer.isPlaying()) {

                    if (stop) {
                        mediaPlayer.stop();
                    } else {
                        mediaPlayer.pause();
                    }
                    mediaSessionService.setMediaPlaybackState(stop ? PlaybackStateCompat.STATE_STOPPED : PlaybackStateCompat.STATE_PAUSED, playerManager, radioManager);

                    mediaSessionService.showPausedNotification(getApplicationContext());

                    RadioStation actRs = radioManager.getActualStation();
                    // The podcast list is told to stop only for podcasts and only when the
                    // attached activity is a MainActivity.
                    if (actRs != null && actRs.getStationType() == 1 && playerManager.getActivity() instanceof MainActivity) {
                        PodcastListFragment podcastListFragment = ((MainActivity) playerManager.getActivity()).getPlayerFragment().getPodcastListFragment();
                        podcastListFragment.stopPlaying();
                    }
                    stopPodcastTime();
                    stopRadioStatTimer();
                    Bundle bundle = new Bundle();
                    bundle.putString("button", "onPause");
                    firebaseManager.logEvent("media_player", bundle);

                }
            } catch (IllegalStateException e) {
                mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, playerManager, radioManager);
                Log.e("K", "MediaPlayer Pause FAIL");
                return;
            } catch (Exception e) {
                networkManager.sendLogToAdmin(e);
            }

        }

        // Any failure while skipping is sent to the admin log, so a skip never crashes the
        // session.
        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            try {
                skipToPrevNext(1);
            } catch (Exception e) {
                networkManager.sendLogToAdmin(e);
            }
        }


        // Uses the same skip path with a step of -1.
        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            try {
                skipToPrevNext(-1);
            } catch (Exception e) {
                networkManager.sendLogToAdmin(e);
            }
        }

        // nextPrev is +1 or -1. Without an activity or in car UI mode, the next station comes from
        // androidAutoListState and plays through onPlayFromMediaId by bare fav key, so the list
        // state stays unchanged. With an activity, a podcast steps to the next or previous
        // episode, and a stream steps through the list fragment's list and connects through
        // playerManager.
        protected void skipToPrevNext(int nextPrev) {
            if (playerManager.getActivity() == null || isCarUiMode(getApplicationContext())) {
                RadioStation actStation = radioManager.getPrevNextStation(nextPrev, androidAutoListState);


                Log.e("K", "NEXT MEDIA: " + actStation.getR_name());

                onPlayFromMediaId(actStation.getFavKey(), null);

            } else {

                // The episode branch needs a podcast station with a current episode. It reloads
                // the episode with the placeholder id, which keeps the actual station and clears
                // isAAuto.
                RadioStation actStation = radioManager.getActualStation();
                if (actStation != null && actStation.getStationType() == 1 && actStation.getActPodcast() != null) {
                    PodcastListFragment podcastListFragment = ((MainActivity) playerManager.getActivity()).getPlayerFragment().getPodcastListFragment();
                    // actual radio change
                    radioManager.getActualStation().getNextPrevPodcast(nextPrev);
                    podcastListFragment.loadPodcast(radioManager.getActualStation().getActPodcast().getA_id());
                    onPlayFromMediaId("placeholderID", null);
                } else {
                    // actual radio change
                    RadioStation rs = radioManager.getPrevNextStation(nextPrev, ((MainActivity) playerManager.getActivity()).getListFragment().getListState());
                    radioManager.setActualStation(rs);
                    ((MainActivity) playerManager.getActivity()).getListFragment().loadRadio(rs, true);
                    // playerManager.connect starts the stream for the newly selected station in
                    // app mode, instead of calling loadSource here.
                    playerManager.connect();
                }

            }
            // Any timed dialog is closed after either branch, and the press is logged.
            DialogBoxService.getInstance().closeTimedDialogBox();
            Bundle bundle = new Bundle();
            bundle.putString("button", "onSkipToNext");
            firebaseManager.logEvent("media_player", bundle);
        }

        // Moves back 30 s from the current position; the value is not clamped here.
        @Override
        public void onRewind() {
            super.onRewind();
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - SEEK_INTERVAL);
        }

        // Moves forward 30 s from the current position without clamping.
        @Override
        public void onFastForward() {
            super.onFastForward();
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + SEEK_INTERVAL);
        }

        // An empty query plays the station that radioManager.getPrevNextStation(1) returns. A
        // non-empty query searches asynchronously and plays the match by fav key. Without a
        // station, a no-result toast appears and the player stops.
        @Override
        public void onPlayFromSearch(final String query, Bundle extras) {

            if (TextUtils.isEmpty(query)) {
                RadioStation rs = radioManager.getPrevNextStation(1);
                if (rs != null) {
                    Toast.makeText(getApplicationContext(), networkManager.getLocalized("app-aauto-searched-radio") + ": " + query, Toast.LENGTH_LONG).show();
                    onPlayFromMediaId(rs.getFavKey(), null);
                } else {
                    Toast.makeText(getApplicationContext(), networkManager.getLocalized("app-no-result") + " " + networkManager.getLocalized("app-aauto-searched-radio") + ": " + query, Toast.LENGTH_LONG).show();
                    mediaPlayer.stop();
                }
            } else {
                radioManager.searchRadioStation(query, new RadioManager.RadioSearchCallback() {
                    @Override
                    public void radioStationSearchResult(RadioStation station) {
                        if (station != null) {
                            Toast.makeText(getApplicationContext(), networkManager.getLocalized("app-aauto-searched-radio") + ": " + query, Toast.LENGTH_LONG).show();

                            onPlayFromMediaId(station.getFavKey(), null);
                        } else {
                            Toast.makeText(getApplicationContext(), networkManager.getLocalized("app-no-result") + " " + networkManager.getLocalized("app-aauto-searched-radio") + ": " + query, Toast.LENGTH_LONG).show();
                            mediaPlayer.stop();
                        }
                    }
                });
            }

        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            Log.e("K", "onCustomAction " + action);
            // likeActionStation returns the full list of liked keys after toggling. The keys are
            // sent as an indexed form: for example [" a", "b"] becomes fav[0]=a, fav[1]=b, and an
            // empty list sends fav with an empty value.
            if (CUSTOM_ACTION_FAVORITE.equals(action)) {
                List<String> likedFavKeys = radioManager.likeActionStation(radioManager.getActualStation());
                Map<String, String> favMap = new HashMap<>();
                if (likedFavKeys.isEmpty()) {
                    favMap.put("fav", "");
                } else {
                    int counter = 0;
                    for (String s : likedFavKeys) {
                        favMap.put("fav[" + counter + "]", s.trim());
                        counter++;
                    }
                }

                networkManager.saveSetting(favMap, new hu.welvirel.onlineradioapplication.util.Callback<Boolean>() {
                    @Override
                    public void handle(Boolean isSuccess) {
                        // Once the save completes, a sticky event tells subscribers that
                        // favourites changed, whatever the result.
                        EventBus.getDefault().postSticky(new FavChangedEvent());
                    }
                });
                networkManager.addOrRemoverFavFromCache(radioManager.getActualStation());
                // Updates the cached favourite and makes car clients reload the favourites folder.
                notifyChildrenChanged("favoriteAAUTO");

            } else if (CUSTOM_ACTION_SERVER.equals(action) && myMediaItem != null) {
                Log.e("k", "ONCUSTOMA - > " + myMediaItem);
                // notifyAll requires holding the monitor of myMediaItem, so the call runs inside a
                // block synchronized on it.
                synchronized (myMediaItem) {
                    myMediaItem.notifyAll();
                }
            }
            // Every action, including an unknown one, republishes the last known state, so the
            // session does not stay in whatever state the action left.
            mediaSessionService.setMediaPlaybackState(lastMSessionState, playerManager, radioManager);
        }

        // "placeholderID" and "clearPodcast" are internal reload ids: they keep the actual station
        // and clear isAAuto. Any other id comes from the browse tree, sets isAAuto, picks the
        // station and rebuilds the queue. loadSource then runs for both kinds of id.
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            if (mediaId.equals("placeholderID") || mediaId.equals("clearPodcast")) {
                isAAuto = false;
            } else {
                isAAuto = true;
                // 1. beállítani az actualStationt
                if (mediaId.indexOf("fav|") > -1) {
                    androidAutoListState = ListState.LIKE;
                } else if (mediaId.indexOf("all|") > -1) {
                    androidAutoListState = null;
                }
                // The regex strips fav| or all| from the id before the lookup, so "fav|123" looks
                // up the key "123".
                radioManager.setActualStation(radioManager.getStationByFavKey(mediaId.replaceAll("(fav|all)\\|", "")));
                mediaSessionService.mMediaSessionCompat.setQueueTitle(networkManager.getLocalized("app-playlists"));

                final RadioStation rs = radioManager.getActualStation();
                // If no server is selected yet, the station's default server is chosen here so the
                // song request has one.
                StreamServer server = radioManager.getActualServer();
                if (server == null && rs != null) {
                    radioManager.setDefaultServer(rs);
                    server = radioManager.getActualServer();
                }

                // AAuto slider
                playlist = new ArrayList<>();
                // The queue is filled asynchronously only when st_id parses to a positive number;
                // otherwise an empty queue is set at once. Every entry carries the station's media
                // id, and the ids count from 1 because size()+1 is taken before each add.
                if (rs != null && Integer.parseInt(rs.getSt_id()) > 0)
                    networkManager.songs(rs, server, null, "", new hu.welvirel.onlineradioapplication.util.Callback<List<SongDetails>>() {
                        @Override
                        public void handle(List<SongDetails> songDetails) {
                            for (SongDetails song : songDetails) {
                                MediaDescriptionCompat curMediaDesc = new MediaDescriptionCompat.Builder()
                                        .setMediaId(mediaId)
                                        .setTitle(song.getTime() + " - " + song.getRs_artist() + " - " + song.getRs_track())
                                        .setIconUri(Uri.parse(song.getImageUrl(networkManager.getServerUrl(rs.getLocale()))))
                                        .build();
                                MediaSessionCompat.QueueItem newPlaylistItem = new MediaSessionCompat.QueueItem(curMediaDesc, playlist.size() + 1);
                                playlist.add(newPlaylistItem);
                            }
                            // A failing setQueue is logged, and playback goes on without a queue.
                            try {
                                mediaSessionService.mMediaSessionCompat.setQueue(playlist);
                            } catch (Exception e) {
                                networkManager.sendLogToAdmin(e);
                                MyLog.addMessage("mediaSessionService.mMediaSessionCompat.setQueue", e);
                            }

                        }
                    });
                else
                    mediaSessionService.mMediaSessionCompat.setQueue(playlist);
            }

            // Loading starts right away and does not wait for the song history request.
            loadSource(mediaId, extras);
        }

        // Reuses lastSongDetail when the station's fav key is unchanged; otherwise it adopts the
        // actual station and records it as the default radio. It resolves the server, broadcasts a
        // metadata action, seeds the session metadata and hands playSource either the stream URL
        // with a socket callback or the episode URL with a podcast callback.
        public void loadSource(String mediaId, Bundle extras) {
            try {
                // Computed by reference before actualRadio is reassigned, so it records whether a
                // different station object was selected.
                Boolean isChangedRadio = (actualRadio != radioManager.getActualStation());
                SongDetails lastSongDetailForPrepare = null;
                if (actualRadio != null && actualRadio.getFavKey().equals(radioManager.getActualStation().getFavKey())) {
                    if (lastSongDetail != null)
                        lastSongDetailForPrepare = lastSongDetail;
                } else {
                    actualRadio = radioManager.getActualStation();
                    if (actualRadio != null) {
                        radioManager.setDefaultRadio(radioManager.getActualStation());

                    }
                }
                // With no actual station there is nothing to play, and the method returns before
                // touching the player.
                if (actualRadio != null) {
                    if (radioManager.getActualServer() == null) {
                        radioManager.setDefaultServer(actualRadio);
                        server = radioManager.getActualServer();
                    } else {
                        server = radioManager.getActualServer();
                        // playerManager gets the index of the chosen server within the station's
                        // list.
                        playerManager.setCurrentIndex(radioManager.getActualStation().getServers().indexOf(radioManager.getActualServer()));
                    }
                } else {
                    return;
                }

                // The broadcast lets other receivers in the app refresh their metadata.
                Intent intent = new Intent();
                intent.setAction("radio.metadata.action");
                sendBroadcast(intent);


                mediaSessionService.initMediaSessionMetadata(lastSongDetailForPrepare, radioManager, playerManager, getApplicationContext());
                String rsu_url = server.getRsu_url();
                PodcastDetails pd = actualRadio.getActPodcast();
                // The stream callback runs after playback starts. It uses the server hash only
                // when the server is not the first one or the rid contains "_"; otherwise the hash
                // is "". For example index 0 of rid "12" gives "", while index 1 gives that
                // server's hash.
                Runnable callback = new Runnable() {
                    @Override
                    public void run() {
                        StreamServer server = radioManager.getActualServer();
                        String actRsuHash = "";
                        if (server != null) {
                            int serverIndex = -1;
                            try {
                                serverIndex = radioManager.getActualStation().getServers().indexOf(server);
                            } catch (Exception e) {
                                networkManager.sendLogToAdmin(e, "Server: " + server.getRsu_id());
                            }
                            if (serverIndex > 0 || actualRadio.getRid().indexOf("_") > -1)
                                actRsuHash = server.getRsu_hash();
                        }
                        // The metadata socket is reconnected only when the station changed, the
                        // hash differs from the open one or the id is clearPodcast. Replaying the
                        // same server keeps the existing connection.
                        if (isChangedRadio || !BackgroundAudioService.this.actRsuHash.equals(actRsuHash) || mediaId.equals("clearPodcast")) {
                            BackgroundAudioService.this.actRsuHash = actRsuHash;
                            socketIOService.initMediaDataSocketService(actualRadio,actRsuHash,mediaSessionService,radioManager,playerManager,getApplicationContext());

                    }
                    // Stream playback stops the podcast position chain whether or not a server was
                    // found.
                    stopPodcastTime();
                    }
                };
                // A podcast with a current episode plays the episode URL. The server gets a
                // STATE_NONE state, and the callback shows the episode title, closes the stream
                // socket and starts the position chain.
                if (actualRadio.getStationType() == 1 && pd != null) {

                    PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
                    stateBuilder.setState(PlaybackStateCompat.STATE_NONE, 0, 1.0f);
                    server.setState(stateBuilder.build());
                    rsu_url = pd.getA_source_url();
                    callback = new Runnable() {
                        @Override
                        public void run() {
                            SongDetails podcastSongDetails = new SongDetails();
                            podcastSongDetails.setArtist(pd.getA_title());
                            podcastSongDetails.setTrack("");
                            podcastSongDetails.setItunes_pic(radioManager.getActualStation().getSettings().getPlay_250_250());
                            mediaSessionService.initMediaSessionMetadata(podcastSongDetails, radioManager, playerManager, getApplicationContext());
                            socketIOService.disconnectSocket();
                            refreshPodcastTime();
                        }
                    };
                }
                playSource(rsu_url, callback, mediaId);

            } catch (Exception e) {
                Log.e("K", "loadSource FAIL", e);
                destroyMediaPlayer();
                return;
            }
        }



        // Stops a playing player and rebuilds it, so the saved buffer setting applies. It
        // publishes CONNECTING, then hands the source either to the cast service or to the local
        // player with a state listener. The callback runs when the player is ready.
        public void playSource(String source, Runnable runnable, String mediaId) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                initMediaPlayer();
                mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_CONNECTING, playerManager, radioManager);
                final Runnable callbackAfterPlay = runnable;
                final RadioStation rs = radioManager.getActualStation();

                // Type 0 streams get "#" and the current millisecond time appended, so each start
                // uses a distinct URI string.
                if (rs.getStationType() == 0) {
                    source = source + "#" + new Date().getTime();
                }

                // While casting, the stream goes to the cast device with the 512 px art, or the
                // 250 px art when missing, and a "Podcast - " title prefix for podcasts. The
                // subtitle is the episode title or a type-2 schedule title other than "null". The
                // callback runs at once, and the local player is not prepared.
                if (CCastService.getInstance().ccastServiceIsActive()) {
                    String artUrl = rs.getSettings().getPlay_512() != null ? rs.getSettings().getPlay_512() : rs.getSettings().getPlay_250_250();
                    String title = (rs.getStationType() == 1 ? "Podcast - " : "") + rs.getR_name();
                    String subTitle = "";
                    if (rs.getStationType() == 1) {
                        subTitle = rs.getActPodcast().getA_title();
                    } else if (rs.getActSchedule() != null && !"null".equals(rs.getActSchedule().getTitle()) && rs.getActSchedule().getType().equals(2)) {
                        subTitle = rs.getActSchedule().getTitle();
                    }
                    CastMediaData castMediaData = new CastMediaData(source, title, subTitle, artUrl);

                    CCastService.getInstance().loadStream(castMediaData);

                    if (runnable != null) {
                        runnable.run();
                    }
                    return;
                }

                mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(source), new Player.Listener() {

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        // Repeated states are skipped. READY starts playback and then runs the
                        // after-play callback. BUFFERING and IDLE map to session BUFFERING and
                        // PAUSED. ENDED stops playback, but only for podcasts.
                        if (lastPlaybackState == playbackState) return;
                        lastPlaybackState = playbackState;
                        if (playbackState == Player.STATE_READY) {
                            mediaSessionCallback.onPlay();
                            if (callbackAfterPlay != null) {
                                callbackAfterPlay.run();
                            }
                        } else if (playbackState == Player.STATE_BUFFERING) {
                            mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING, playerManager, radioManager);
                        } else if (playbackState == Player.STATE_IDLE) {

                            mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED, playerManager, radioManager);
                        } else if (playbackState == Player.STATE_ENDED && rs.getStationType() == 1) {
                            onPauseProcess(true);
                        }
                        // Every handled state change restarts the one-minute statistics sync for
                        // this station.
                        startRadioStatTimer(rs.getFavKey());

                    }

                    @Override
                    public void onPlayerError(@NonNull PlaybackException error) {
                        Log.e("K", "ExoPlaybackException!!! " + error.getMessage());
                        StreamServer streamServer = radioManager.getActualServer();
                        // Connection failures are logged with the server URL and the nested
                        // cause's message. Certificate or chain validation failures get their own
                        // event name.
                        if(error.getMessage().contains("Unable to connect") && streamServer!= null){
                            String errorMessage = error.getCause().getCause().getMessage();
                            if(errorMessage != null && (errorMessage.contains("Could not validate certificate") || errorMessage.contains("Chain validation failed"))){
                                firebaseManager.logEvent("connect_err_cert", streamServer.getRsu_url()+" \r\n\r\n"+error.getCause().getCause().getMessage());
                            }else{
                                firebaseManager.logEvent("connect_err", streamServer.getRsu_url()+" \r\n\r\n"+error.getCause().getCause().getMessage());

                            }
                        }

                        // In car UI mode an error moves to the next server and reloads. Elsewhere
                        // it only publishes ERROR and waits for the user.
                        if(isCarUiMode(getApplicationContext())) {
                            radioManager.setNextServerAndReturn();
                            loadSource("0", null);
                        }else{
                            MyLog.addMessage("Hello STATE_ERROR 2");
                            mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, playerManager, radioManager);
                        }
                    }



                    @Override
                    public void onLoadingChanged(boolean isLoading) {
                    }

                });

                // Preparation is asynchronous, and the READY state in the listener is what starts
                // playback.
                mediaPlayer.prepareAsync();


                // A podcast whose id matches the saved state resumes at the saved position, which
                // refreshPodcastTime writes every second.
                if (rs.getStationType() == 1) {
                    PodcastState podcastState = networkManager.getLastPodCastState();

                    if (podcastState != null && actualRadio.getActPodcast() != null && actualRadio.getActPodcast().getA_id().equals(podcastState.getPodcastId())) {
                        mediaPlayer.seekTo(podcastState.getPodcastTime());
                    }
                } else {
                    Log.d("PodState", "Not a podcast - " + rs.getR_name() + " " + rs.getStationType());
                }
                // Analytics
                Bundle bdl = new Bundle();
                bdl.putString("type", rs.getStationType() == 1 ? "podcast" : "stream");
                bdl.putString("rid", rs.getFavKey());
                firebaseManager.logEvent("play_source", bdl);

            } catch (Exception e) {
                // A failed load rebuilds a fresh player and publishes ERROR.
                Log.e("k", "STATE_ EEEE" + e.toString());
                initMediaPlayer();
                mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, playerManager, radioManager);
            }

        }


        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);

            // On disconnect the socket closes, the player is released, the foreground notification
            // is removed on N and later, and the service stops itself.
            if (COMMAND_DISCONNECT.equalsIgnoreCase(command)) {
                socketIOService.disconnectSocket();
                mediaPlayer.release();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    stopForeground(true);
                }
                stopSelf();
            }
        }

        // Only the base behaviour runs; the player's position is not changed here.
        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
        }
    };

    /**
     * First playable station item that onLoadChildren built. It serves as the wait and notify
     * monitor for the server custom action.
     */
    private MediaBrowserCompat.MediaItem myMediaItem = null;

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Creates the low-importance channel on O and later. It posts startForeground with a loading
     * notification to the main looper, sets the lifecycle to CREATED so the car connection can be
     * observed, and builds the socket service, the session and the player before any command
     * arrives. Then it registers the receivers and the playerManager listeners.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "radio_service_channel";
            NotificationChannel channel = new NotificationChannel(channelId, "Background Playback", NotificationManager.IMPORTANCE_LOW);
            NotificationManager mgr = getSystemService(NotificationManager.class);
            mgr.createNotificationChannel(channel);
        }

        Notification notification = new NotificationCompat.Builder(this, "radio_service_channel")
                .setContentTitle("Radio loading ...")
                .setContentText("...")
                .setSmallIcon(R.drawable.buffer__solid)
                .build();


        // startForeground is posted to the main looper instead of being called inline, so it runs
        // after onCreate returns.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {

            startForeground(MyMediaSessionService.MSESSION_NOTI_ID, notification);
        });

        lifecycleRegistry = new LifecycleRegistry(this);
        // The lifecycle must be at least CREATED before observe is called with this service as
        // owner.
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        carConnection = new CarConnection(this);

        carConnection.getType().observe(this, this::onConnectionStateUpdated);
        RadioStation actualStation = radioManager.getActualStation();
        MyLog.addMessage("BG AUDIO ONCREATE! " + (actualStation == null ? "NULL" : "NOT NULL"));
        firebaseManager.logEvent("BackgroundAudioService_onCreate", "onCreate");

        // Socket service
        socketIOService = new SocketIOService(this);

        // The session service is created before initMediaPlayer and before the notification,
        // because both paths use it.
        mediaSessionService = new MyMediaSessionService(this);
        mediaSessionService.initMediaSession(this.getApplicationContext(), playerManager.getActivity(), mediaSessionCallback, radioManager);

        initMediaPlayer();

        // A playing notification is shown at once only when a station is already selected;
        // otherwise a skip is logged.
        if (actualStation != null) {
            mediaSessionService.showPlayingNotification(this.getApplicationContext());
        } else {
            firebaseManager.logEvent("BackgroundAudioService_onPlaySkipp", "2");
        }

        // Clears receivers that may still be registered. Unregistering one that is not registered
        // throws, and removeReceivers swallows that.
        removeReceivers();

        // The noisy and ad-button receivers are registered only outside car UI mode. On TIRAMISU
        // and later they are registered as not exported.
        if (!isCarUiMode(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED);
                registerReceiver(adButtonPressReceiver, new IntentFilter("nowplaying.adbtn.press"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
                registerReceiver(adButtonPressReceiver, new IntentFilter("nowplaying.adbtn.press"));
            }
        }

        // Network status change listener
        IntentFilter nsfilter = new IntentFilter();
        // The connectivity and DESTROY_APP receivers are registered in every mode.
        nsfilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(networkStateReceiver, nsfilter, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(buttonReceiver, new IntentFilter("DESTROY_APP"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(networkStateReceiver, nsfilter);
            registerReceiver(buttonReceiver, new IntentFilter("DESTROY_APP"));
        }

        try {
            if (playerManager.getActivity() != null && playerManager.getActivity() instanceof MainActivity) {
                // Daily usage is counted only when a MainActivity is attached; failures go to the
                // admin log.
                UserStatisticHelper.getInstance(playerManager.getActivity()).increaseDailyUsage();
            }
        } catch (Exception ex){
            networkManager.sendLogToAdmin(ex);
        }
        playerManager.setScreenEventListener(this);
        playerManager.setPodcastSeekListener(this);
        playerManager.setSessionRefreshListener(this);

        // A new buffer level only rebuilds loadControl. It takes effect at the next
        // initMediaPlayer.
        playerManager.setBufferChangedEventListener(this::applyBuffer);
    }


    /**
     * Moves the lifecycle to STARTED. ACTION_PAUSE_ON_DISCONNECT pauses and stops the service, and
     * the intent is passed to MediaButtonReceiver so media button events reach the session
     * callback. START_STICKY lets the system restart the service with a null intent, which the
     * null checks allow for.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
        MyLog.addMessage("BG onStartCommand! " + (intent == null ? null : intent.getExtras()) + " - " + flags + " - " + startId);
        Bundle extras = null;
        if (intent != null) {
            if ("ACTION_PAUSE_ON_DISCONNECT".equals(intent.getAction())) {
                pausePlayback();
            }
        }
        if(intent != null) {

                extras = intent.getExtras();

        }
        firebaseManager.logEvent("BackgroundAudioService_onStartCommand", "onStartCommand " + extras);


        MediaButtonReceiver.handleIntent(mediaSessionService.mMediaSessionCompat, intent);


        return START_STICKY;
    }

    /**
     * Publishes PAUSED, pauses a playing player, then drops foreground state and stops the
     * service.
     */
    private void pausePlayback() {
        if (mediaSessionService != null) {
            mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED, playerManager, radioManager);
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * Releases resources roughly in the reverse order that onCreate set them up. Focus is
     * abandoned first, and the session and player are released last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        removeReceivers();
        socketIOService.disconnectSocket();
        stopPodcastTime();
        stopRadioStatTimer();
        NotificationManagerCompat.from(this).cancel(MyMediaSessionService.MSESSION_NOTI_ID);
        mediaSessionService.mMediaSessionCompat.release();
        destroyMediaPlayer();
        Log.e("K", "BG AUDIO GOOD BY!");

    }

    /**
     * Destroys the old player, reads the saved buffer level (default 0, library defaults), builds
     * loadControl before constructing the player that takes it, and applies full or saved volume.
     * It also sets the music content type.
     */
    private void initMediaPlayer() {
        destroyMediaPlayer();
        // load last buffer
        preferenceSettings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        int lastBuffer = preferenceSettings.getInt(SettingsFragment.LAST_BUFFER_KEY, 0);

        applyBuffer(lastBuffer);
        mediaPlayer = new ExoMediaPlayer(getApplicationContext(), loadControl);
        applyVolume(VolumeMode.MODE_MAX);

        mediaPlayer.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setContentType(
                                C.CONTENT_TYPE_MUSIC).build());
    }


    /**
     * Releases and resets the current player. The field keeps pointing at it until initMediaPlayer
     * replaces it.
     */
    private void destroyMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer.reset();
        }
    }

    /**
     * Builds the load control that the next ExoMediaPlayer will use; changing it does not affect a
     * player that already exists. Level 0 keeps the library defaults. Any other level sets the
     * minimum buffer to 50 s and the maximum to 100 s. Playback starts after (level + 1) s of
     * buffer and resumes after a rebuffer at twice that. For example, level 2 gives 3000 ms before
     * starting and 6000 ms after a rebuffer.
     */
    private void applyBuffer(int sliderLevel) {
        int bufferSeconds = sliderLevel + 1;

        int bufferForPlaybackMs = 1000 * bufferSeconds;
        int bufferForPlaybackAfterRebufferMs = bufferForPlaybackMs * 2;

        if (sliderLevel == 0) {

            loadControl
                    = new DefaultLoadControl();

        } else {

            // The allocator argument true trims memory on reset, and 16 is the size of each
            // allocation.
            loadControl
                    = new DefaultLoadControl.Builder()
                    .setAllocator(new DefaultAllocator(true, 16))
                    .setBufferDurationsMs(
                            50000,
                            100000,
                            bufferForPlaybackMs,
                            bufferForPlaybackAfterRebufferMs
                    )
                    .build();
        }
    }


    /**
     * On O and later it sends a full gain request with this listener and willPauseWhenDucked, so
     * ducking reaches onAudioFocusChange instead of being applied by the system. Older versions
     * use the stream request. Only GRANTED returns true.
     */
    private boolean successfullyRetrievedAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = audioManager.requestAudioFocus(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(this)
                    .setWillPauseWhenDucked(true)
                    .setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    ).build());
        } else {
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * The app's own package gets a root id without "AAUTO", so onLoadChildren answers it with
     * null. The car client package checked here gets a root id ending in "AAUTO", and any other
     * client gets a null root, which refuses the connection.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        MyLog.addMessage("onGetRoot");

        BrowserRoot root = null;
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            root = new MediaBrowserServiceCompat.BrowserRoot(getPackageName(),null);
        } else if (TextUtils.equals(clientPackageName, "com.google.android.projection.gearhead")) {
            root = new MediaBrowserServiceCompat.BrowserRoot(getPackageName() + "AAUTO", null);
            Bundle bundle = new Bundle();
            bundle.putString("button", "yes");
            firebaseManager.logEvent("android_auto", bundle);

            // Five seconds after a car client connects, the default radio plays when the load-last
            // setting is on (default true). It also needs restricted access or a default radio
            // with the es_MX locale.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Load last radio when AAUTO ui is shown
                    if (preferenceSettings.getBoolean(SettingsFragment.SETTINGS_LOAD_LAST_RADIO_KEY, true)) {
                        if (radioManager.getDefaultRadio() != null) {
                            if (BillingFactory.allowRestrictedArea(getApplicationContext())) {
                                mediaSessionCallback.onPlayFromMediaId(radioManager.getDefaultRadio().getFavKey(), null);
                            }
                            else if (radioManager.getDefaultRadio().getLocale().equals("es_MX")){
                                mediaSessionCallback.onPlayFromMediaId(radioManager.getDefaultRadio().getFavKey(), null);
                            }
                        }

                    }
                }
            }, 5000);
        }


        return root;
    }

    private Boolean ccastStatus = false;
    /**
     * One holder per browsable folder. The handled flag lets onLoadChildren tell a reload caused
     * by triggerAsyncRefresh from a fresh open. Arrays.asList gives a fixed-size list.
     */
    List<SyncStateHolder> initializedAAutoChannels = Arrays.asList(new SyncStateHolder("favoriteAAUTO", false), new SyncStateHolder("allAAUTO", false));

    /**
     * Projection and native car connections both count as car mode; any other type clears it.
     * isCarUiMode reads this flag on older SDKs.
     */
    private void onConnectionStateUpdated(int carConnectionState) {
        if (carConnectionState == CarConnection.CONNECTION_TYPE_PROJECTION) {
            androidAuto = true;
        } else if (carConnectionState == CarConnection.CONNECTION_TYPE_NATIVE) {
            androidAuto = true;

        } else {
            androidAuto = false;
        }
    }

    /**
     * Parent ids without "AAUTO" get null. Others detach the result and load liked and then all
     * stations from cache asynchronously. With liked stations, the root lists a favourites folder
     * and an all folder, and each folder lists its stations. With no liked stations, the root and
     * both folders all list every station.
     */
    @Override
    public void onLoadChildren(final String parentId,
                               final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {

        Log.e("K", "CALL onLoadChildren ---------> " + parentId + " || " + result);
        if (!parentId.contains("AAUTO")) {
            result.sendResult(null);
            return;
        } else {
            result.detach();
        }
        Boolean allowRestrictedArea = BillingFactory.allowRestrictedArea(getApplicationContext());
        radioManager.getOrderedLikedRadioStationListCacheForAuto(new Callback2<List<RadioStation>, List<NotificationPopup>>() {
            @Override
            public void handle(final List<RadioStation> likedRadioStations, List<NotificationPopup> notificationPopups) {

                radioManager.getOrderedRadioStationListCacheForAuto(new Callback2<List<RadioStation>, List<NotificationPopup>>() {
                    @Override
                    public void handle(List<RadioStation> allRadioStations, List<NotificationPopup> notificationPopups) {
                        final List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

                        radioManager.setRadioStationList(allRadioStations);
                        List<RadioStation> mediaItemRadios = radioManager.getRadioStationList();
                        notificationPopupManager.setNotificationPopups(notificationPopups);
                        if (radioManager.getLikedStations().size() > 0) {
                            String favItemText = networkManager.getLocalized("app-your-fav-radios");

                            MediaDescriptionCompat favoriteRadios = new MediaDescriptionCompat.Builder()
                                    .setMediaId("favoriteAAUTO")
                                    .setTitle(favItemText)
                                    .build();

                            MediaBrowserCompat.MediaItem favItem =
                                    new MediaBrowserCompat.MediaItem(favoriteRadios, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);


                            String allItemText = networkManager.getLocalized("app-all-radio");

                            MediaDescriptionCompat allRadios = new MediaDescriptionCompat.Builder()
                                    .setMediaId("allAAUTO")
                                    .setTitle(allItemText)
                                    .build();

                            MediaBrowserCompat.MediaItem allItem =
                                    new MediaBrowserCompat.MediaItem(allRadios, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);

                            // The folder being opened resets the list state that car previous/next
                            // will step through.
                            androidAutoListState = null;
                            // Favoriteshoz tartozó radio lista | MENÜPONT
                            if (parentId.contains("favoriteAAUTO")) {
                                androidAutoListState = ListState.LIKE;
                                // Without restricted access, the favourites folder keeps only
                                // es_MX stations.
                                mediaItemRadios = allowRestrictedArea ? likedRadioStations : getLikedRadioForDefault(likedRadioStations);

                            } else if (parentId.contains("allAAUTO")) {
                                // ALL Radio lista kérése
                            } else {
                                // ManiMenu

                                if (preferenceSettings.getBoolean(SettingsFragment.SETTINGS_SAVE_FAV_SELECTED_KEY, false) && mediaItemRadios.stream().count() > 0) {
                                    // On the root, the saved-favourites setting makes car
                                    // previous/next step through favourites, and only when the
                                    // station list is non-empty.
                                    androidAutoListState = ListState.LIKE;
                                    MyLog.addMessage("allAAUTO LIKE");

                                }
                                // The root lists only the two folders, so its station list is
                                // emptied.
                                mediaItemRadios = new ArrayList<>();
                                mediaItems.add(favItem);
                                mediaItems.add(allItem);
                                MyLog.addMessage("OLD allAAUTO");
                            }

                        }

                        // Each station becomes a playable item with id "fav|" or "all|" plus its
                        // fav key. A failure reading the icon URL is logged, and the item is
                        // listed without an icon.
                        for (RadioStation rs : mediaItemRadios) {
                            String url = null;
                            try {
                                url = rs.getSettings().getPlay_250_250();
                            } catch (Exception e) {
                                networkManager.sendLogToAdmin(e, "Radio: " + rs.getR_name());
                            }
                            Uri iconUri = null;
                            if (url != null) {
                                iconUri = Uri.parse(url);
                            }

                            // Android auto radio
                            MediaDescriptionCompat curMediaDesc = new MediaDescriptionCompat.Builder()
                                    .setMediaId((parentId.contains("favoriteAAUTO") ? "fav|" : "all|") + rs.getFavKey())
                                    .setTitle(rs.getR_name())
                                    .setSubtitle(rs.getActProgram().getTitle())
                                    .setDescription("The Description")
                                    .setIconUri(iconUri)
                                    .build();

                            MediaBrowserCompat.MediaItem stationItem = new MediaBrowserCompat.MediaItem(curMediaDesc, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);


                            mediaItems.add(stationItem);

                            if (myMediaItem == null) {
                                myMediaItem = stationItem;
                            }
                        }

                        try {
                            // A fresh open sees handled=false and starts a network refresh. The
                            // reload that the refresh causes sees true, resets it and does not
                            // refresh again. Each open therefore costs at most one refresh.
                            for (SyncStateHolder stateHolder : initializedAAutoChannels) {
                                if (parentId.contains(stateHolder.getParentId())) {
                                    if (stateHolder.isHandled()) {
                                        stateHolder.setHandled(false);
                                    } else {

                                        triggerAsyncRefresh(parentId);
                                    }
                                }
                            }

                            // sendResult answers the detached request. A failure in the sync loop
                            // or the send is only logged, and that request gets no answer.
                            result.sendResult(mediaItems);
                        } catch (Exception e) {
                            MyLog.addMessage(e.toString());
                        }

                        firebaseManager.logEvent("aauto_load_playlist", "loaded");
                    }

                },
                // local region for all channel for AAuto
                        networkManager.getCountryByLocale(allowRestrictedArea ? networkManager.getLastExpandedCountry() : "es_MX")
                );
            }
        });

    }

    /**
     * Plain flag field that the shown methods do not read or write.
     */
    boolean refreshTriggered = false;

    /**
     * Requests the non-cache station list for the folder, marks its holder handled and calls
     * notifyChildrenChanged. The client then reloads through onLoadChildren, which reads the cache
     * variants. The list passed to the callback is not used here.
     */
    public void triggerAsyncRefresh(final String parentId) {
        Log.d("AUTOREFRESH", "CALLED____----__---> " + parentId);
        final boolean allowRestrictedArea = BillingFactory.allowRestrictedArea(getApplicationContext());
        if (parentId.contains("allAAUTO") ) {
            radioManager.getOrderedRadioStationListForAuto(new Callback2<List<RadioStation>, List<NotificationPopup>>() {
                                                               @Override
                                                               public void handle(List<RadioStation> value, List<NotificationPopup> notificationPopups) {

                                                                   for (SyncStateHolder stateHolder : initializedAAutoChannels) {
                                                                       if (parentId.contains(stateHolder.getParentId())) {
                                                                           stateHolder.setHandled(true);
                                                                       }
                                                                   }
                                                                   notifyChildrenChanged(parentId);
                                                               }

                                                           },
                    // local region for all channel for AAuto
                    networkManager.getCountryByLocale(allowRestrictedArea ? networkManager.getLastExpandedCountry() : "es_MX")
            );

        } else if (parentId.contains("favoriteAAUTO")) {
            radioManager.getOrderedLikedRadioStationListForAuto(new Callback2<List<RadioStation>, List<NotificationPopup>>() {
                @Override
                public void handle(List<RadioStation> value, List<NotificationPopup> notificationPopups) {
                    for (SyncStateHolder stateHolder : initializedAAutoChannels) {
                        if (parentId.contains(stateHolder.getParentId())) {
                            stateHolder.setHandled(true);
                        }
                    }
                    notifyChildrenChanged(parentId);
                }
            });
        }

    }

    /**
     * Returns only stations whose locale is es_MX, keeping their order. A null or empty input
     * gives an empty list.
     */
    private List<RadioStation> getLikedRadioForDefault(final List<RadioStation> likedRadioStations) {
        final List<RadioStation> result = new ArrayList<>();

        if(likedRadioStations == null || likedRadioStations.isEmpty()) return result;
        for (RadioStation radioStation : likedRadioStations) {
            if(radioStation.getLocale().equals("es_MX")){
                result.add(radioStation);
            }
        }
         return result;
    }

    /**
     * Chooses between full or saved volume and the ducked level in applyVolume.
     */
    enum VolumeMode {
        MODE_MAX, MODE_30_PERCENT
    }


    /**
     * Above R it returns the static isAAuto, which onPlayFromMediaId sets for browse-tree ids and
     * clears for internal reload ids. Up to R it returns the CarConnection flag.
     */
    public boolean isCarUiMode(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            return isAAuto;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(UI_MODE_SERVICE);
            return (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR);
        }
        return androidAuto;
    }

    /**
     * Static, so its value is shared by all instances of the service class.
     */
    private static Boolean isAAuto = false;
    private Boolean androidAuto = false;

    /**
     * GAIN resumes only a pause caused by focus loss and always restores the volume. LOSS pauses a
     * playing player and marks it auto-paused. A transient loss marks it only if it was playing
     * but calls onPause anyway. Duck lowers the volume when the ducking setting is on (default
     * true).
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            Log.e("K", "onAudioFocusChange: " + focusChange);

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // resume playback
                    if (mediaPlayer != null) {
                        if (!mediaPlayer.isPlaying() && autoPause) {
                            // The player is prepared again before onPlay, and a podcast seeks back
                            // to its saved position first.
                            mediaPlayer.prepareAsync();

                            if (actualRadio.getStationType() == 1) {
                                PodcastState podcastState = networkManager.getLastPodCastState();

                                if (podcastState != null && actualRadio.getActPodcast() != null && actualRadio.getActPodcast().getA_id().equals(podcastState.getPodcastId())) {
                                    mediaPlayer.seekTo(podcastState.getPodcastTime());
                                }
                            }
                            mediaSessionCallback.onPlay();
                        }
                        applyVolume(VolumeMode.MODE_MAX);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus for an unbounded amount of time: pause playback
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaSessionCallback.onPause();
                        autoPause = true;

                    }

                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lost focus for a short time, but we have to stop
                    // playback. We don't release the media player because playback
                    // is likely to resume
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            autoPause = true;
                        }
                        mediaSessionCallback.onPause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lost focus for a short time, but it's ok to keep playing at an attenuated level
                    if (mediaPlayer != null && preferenceSettings.getBoolean(SettingsFragment.SETTINGS_APPLY_DUCKING_KEY, true)) {
                        applyVolume(VolumeMode.MODE_30_PERCENT);
                    }
                    break;
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
            mediaPlayer.release();
            initMediaPlayer();
        }
    }

    /**
     * MODE_MAX uses the saved volume in percent when saving is on, for example 80 gives 0.8;
     * otherwise it uses 1.0. MODE_30_PERCENT sets 0.3, except that a saved volume of 40 or less is
     * left as it is, because ducking would not lower it much.
     */
    private void applyVolume(VolumeMode volumeMode) {
        boolean isVolumeSaveActive = preferenceSettings.getBoolean(VolumeActivity.VOLUME_LOAD_LAST_VOLUME_KEY, false);

        switch (volumeMode) {
            case MODE_30_PERCENT: {
                if (isVolumeSaveActive && preferenceSettings.getInt(VolumeActivity.LAST_VOLUME_KEY, 100) <= 40) {
                    break;
                } else if (isVolumeSaveActive) {
                    mediaPlayer.setVolume(30 / 100.0f);
                } else {
                    mediaPlayer.setVolume(0.3f);
                }
                break;
            }
            case MODE_MAX: {
                float volume = 1.0f;
                if (isVolumeSaveActive) {
                    volume = (preferenceSettings.getInt(VolumeActivity.LAST_VOLUME_KEY, 100) / 100.0f);
                }
                mediaPlayer.setVolume(volume);
            }
        }
    }


    /**
     * Releases the player when completion is reported; initMediaPlayer builds a new one later.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }


    /**
     * Acts only while the last published state is PLAYING. No active network, or one that is
     * unavailable, publishes ERROR, and regaining the network does not restart playback.
     */
    private void doSomethingOnNetworkChange(NetworkInfo networkInfo) {
        MyLog.addMessage("doSomethingOnNetworkChange!!!!");
        if (lastMSessionState == PlaybackStateCompat.STATE_PLAYING) {
            if (networkInfo == null) {
                mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, playerManager, radioManager);
            } else if (!networkInfo.isAvailable()) {
                mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, playerManager, radioManager);
            }
        }
    }

    /**
     * On DESTROY_APP it disconnects playerManager and clears the actual station.
     */
    private NotificationBroadcastReceiver buttonReceiver = new NotificationBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playerManager.disconnect();
            radioManager.setActualStation(null);
        }
    };

    /**
     * When audio output becomes noisy, a playing stream is stopped through onStop. A wrong-state
     * player is destroyed and ERROR is published.
     */
    private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaSessionCallback.onStop();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                destroyMediaPlayer();

                mediaSessionService.setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, playerManager, radioManager);
                mediaSessionCallback.onPlayFromMediaId(null, null);


            }
        }
    };

    /**
     * Republishes the last song metadata when the ad button is pressed.
     */
    private BroadcastReceiver adButtonPressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mediaSessionService.initMediaSessionMetadata(lastSongDetail, radioManager, playerManager, getApplicationContext());
        }
    };

    /**
     * Two separate try blocks, so failing to unregister the noisy or ad receiver does not stop the
     * connectivity and DESTROY_APP receivers from being unregistered.
     */
    private void removeReceivers() {
        try {
            unregisterReceiver(mNoisyReceiver);
            unregisterReceiver(adButtonPressReceiver);
            carConnection.getType().removeObservers(this);
        } catch (Exception ignore) {

        }

        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(buttonReceiver);
            carConnection.getType().removeObservers(this);
        } catch (Exception e) {
        }
    }



    /**
     * Created in onCreate. Its type LiveData feeds onConnectionStateUpdated.
     */
    CarConnection carConnection;


    /**
     * State 1 reconnects the metadata socket for a stream station with the current server hash.
     * Any other state closes the socket unless car UI mode is active, so a car display keeps
     * receiving metadata.
     */
    @Override
    public void onScreenStateChanged(int state) {
        if (state == 1) {
            RadioStation actualStation = radioManager.getActualStation();
            if (actualStation != null) {
                if (actualStation.getStationType() == 0) {
                    try {
                        socketIOService.initMediaDataSocketService(actualStation, actRsuHash, mediaSessionService, radioManager, playerManager, getApplicationContext());
                    } catch (Exception e) {
                        MyLog.addMessage("initMediaDataSocketService", e);
                        networkManager.sendLogToAdmin(e);
                    }
                }
            }
        } else {

            if (!isCarUiMode(getApplicationContext())) {
                socketIOService.disconnectSocket();
            }
        }

    }

    /**
     * seconds is turned into milliseconds. A target at or past the duration is pulled back 30 s
     * from the end, so a 600 s episode asked for 600 s seeks to 570000 ms.
     */
    @Override
    public void onPodcastSeek(final int seconds) {
        long seekTime = seconds * 1000;
        if (mediaPlayer.getContentDuration() <= seekTime) {
            seekTime = mediaPlayer.getContentDuration() - SEEK_INTERVAL;
        }

        mediaPlayer.seekTo(seekTime);

    }

    /**
     * CarConnection observes through this lifecycle. onCreate sets it to CREATED and
     * onStartCommand to STARTED.
     */
    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    /**
     * Republishes the last known session state when playerManager asks.
     */
    @Override
    public void onSessionRefresh() {
        mediaSessionService.setMediaPlaybackState(lastMSessionState, playerManager, radioManager);
    }
}
