/*
 * Runs the app's side of playback: connect binds a MediaBrowserCompat to BackgroundAudioService_
 * and, once it is connected, builds a MediaControllerCompat from the session token and asks it to
 * play. Later calls reuse that controller. The controller callback sends each metadata or state
 * change to NowPlayingFragment through the stored MainActivity. disconnect sends
 * COMMAND_DISCONNECT and clears both objects, so the next connect binds again. Each listener type
 * has one slot, and a setter replaces the previous listener. The forwarding methods skip the call
 * while the slot is empty, so events sent before registration are dropped.
 */
package hu.welvirel.onlineradioapplication.manager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import hu.welvirel.onlineradioapplication.activity.MainActivity;
import hu.welvirel.onlineradioapplication.service.BackgroundAudioService;
import hu.welvirel.onlineradioapplication.service.BackgroundAudioService_;

/**
 * The app's side of the playback service: connects a MediaBrowserCompat to it, plays the actual
 * station through its transport controls, and hands the app's events on to the listeners the
 * service registers.
 */
@EBean(scope = EBean.Scope.Singleton)
public class PlayerManager {

    public interface ScreenEventListener {
        void onScreenStateChanged(int state);
    }

    public interface PodcastSeekListener {
        void onPodcastSeek(int seconds);
    }

    public interface SessionRefreshListener {
        void onSessionRefresh();
    }

    public interface VolumeEventListener {
        void onVolumeChanged(float volume);
    }

    public interface BufferChangedEventListener {
        void onBufferChanged(int level);
    }

    @RootContext
    Context context;

    /**
     * Set by MainActivity.start; showPlayback uses it to reach the now-playing fragment.
     */
    private Activity activity;
    /**
     * Both are null until the browser connects, and again after disconnect; connect uses a
     * non-null controller to tell whether it can play at once.
     */
    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;
    private int currentIndex;

    private ScreenEventListener screenEventListener;
    private PodcastSeekListener podcastSeekListener;
    private SessionRefreshListener sessionRefreshListener;
    private VolumeEventListener volumeEventListener;
    private BufferChangedEventListener bufferChangedEventListener;

    /**
     * Both callbacks ignore their arguments and read the controller's current metadata and state,
     * so the screen always shows both together.
     */
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            showPlayback();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            showPlayback();
        }
    };

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public MediaControllerCompat getMediaController() {
        return mediaController;
    }

    /**
     * The index of the playing server in the actual station's server list.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * Plays the actual station: at once when the browser is connected, else once it connects.
     */
    public void connect() {
        if (mediaController != null) {
            // The same media id is sent here and in onConnected, so a second tap plays through the
            // existing session without rebinding.
            mediaController.getTransportControls().playFromMediaId("placeholderID", null);
            return;
        }
        mediaBrowser = new MediaBrowserCompat(context, new ComponentName(context, BackgroundAudioService_.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        // The controller only exists once the browser has connected and its
                        // session token is available; the callback is registered before play so
                        // the first state change reaches the screen.
                        mediaController = new MediaControllerCompat(context, mediaBrowser.getSessionToken());
                        mediaController.registerCallback(controllerCallback);
                        mediaController.getTransportControls().playFromMediaId("placeholderID", null);
                    }
                }, null);
        mediaBrowser.connect();
    }

    /**
     * Tells the service to let its player go and drops the connection.
     */
    public void disconnect() {
        if (mediaController != null) {
            // The callback is removed first so the screen gets no updates during teardown;
            // clearing the fields makes the next connect bind a new browser.
            mediaController.unregisterCallback(controllerCallback);
            mediaController.sendCommand(BackgroundAudioService.COMMAND_DISCONNECT, null, null);
            mediaController = null;
        }
        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
            mediaBrowser = null;
        }
    }

    private void showPlayback() {
        // Does nothing when the stored activity is not MainActivity or when no controller exists,
        // for example after disconnect.
        if (activity instanceof MainActivity && mediaController != null) {
            ((MainActivity) activity).getNowPlayingFragment().showPlayback(mediaController.getMetadata(), mediaController.getPlaybackState());
        }
    }

    public void setScreenEventListener(ScreenEventListener screenEventListener) {
        this.screenEventListener = screenEventListener;
    }

    public void setPodcastSeekListener(PodcastSeekListener podcastSeekListener) {
        this.podcastSeekListener = podcastSeekListener;
    }

    public void setSessionRefreshListener(SessionRefreshListener sessionRefreshListener) {
        this.sessionRefreshListener = sessionRefreshListener;
    }

    public void setVolumeEventListener(VolumeEventListener volumeEventListener) {
        this.volumeEventListener = volumeEventListener;
    }

    public void setBufferChangedEventListener(BufferChangedEventListener bufferChangedEventListener) {
        this.bufferChangedEventListener = bufferChangedEventListener;
    }

    /**
     * 1 when the app's screen is shown, 0 when it is left.
     */
    public void screenStateChanged(int state) {
        // Each forwarding method below follows this pattern: pass the value through when a
        // listener is set, otherwise drop it.
        if (screenEventListener != null) {
            screenEventListener.onScreenStateChanged(state);
        }
    }

    public void podcastSeek(int seconds) {
        if (podcastSeekListener != null) {
            podcastSeekListener.onPodcastSeek(seconds);
        }
    }

    public void sessionRefresh() {
        if (sessionRefreshListener != null) {
            sessionRefreshListener.onSessionRefresh();
        }
    }

    public void volumeChanged(float volume) {
        if (volumeEventListener != null) {
            volumeEventListener.onVolumeChanged(volume);
        }
    }

    public void bufferChanged(int level) {
        if (bufferChangedEventListener != null) {
            bufferChangedEventListener.onBufferChanged(level);
        }
    }
}
