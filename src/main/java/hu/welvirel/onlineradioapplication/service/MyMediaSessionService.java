/*
 * Builds and drives the media session of BackgroundAudioService. initMediaSession must run first,
 * because the other public methods use mMediaSessionCompat, which it creates. It wires in the
 * given callback and a content intent that opens MainActivity_, hands the session token to the
 * service, and publishes STATE_NONE. setMediaPlaybackState publishes each state change and stores
 * it on the service. initMediaSessionMetadata turns the actual station and an optional song into
 * session metadata. showNotification reads that metadata back through the session's controller, so
 * metadata set earlier supplies the notification's texts.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.manager.PlayerManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.model.SongDetails;

/**
 * The playback service's media session: its playback states (with the favourite custom action),
 * metadata and the playing / paused notification.
 */
public class MyMediaSessionService {

    /**
     * Both notification variants use this id, so a playing notification and a paused one replace
     * each other instead of stacking.
     */
    public static final int MSESSION_NOTI_ID = 1446;

    /**
     * The builder only names this channel; on API 26 and later a channel with this id must already
     * exist for the notification to appear.
     */
    private static final String CHANNEL_ID = "radio_service_channel";
    /**
     * The session callback receives this action name when a controller fires the favourite action.
     */
    private static final String CUSTOM_ACTION_FAVORITE = "custom.action.favorite";

    /**
     * Null until initMediaSession runs.
     */
    public MediaSessionCompat mMediaSessionCompat;

    private final BackgroundAudioService service;

    public MyMediaSessionService(BackgroundAudioService service) {
        this.service = service;
    }

    public void initMediaSession(Context context, Activity activity, MediaSessionCompat.Callback callback, RadioManager radioManager) {
        ComponentName mediaButtonReceiver = new ComponentName(context, MediaButtonReceiver.class);
        // The session is given the MediaButtonReceiver component, so media button intents built by
        // MediaButtonReceiver reach it.
        mMediaSessionCompat = new MediaSessionCompat(context, "BackgroundAudioService", mediaButtonReceiver, null);
        mMediaSessionCompat.setCallback(callback);
        mMediaSessionCompat.setSessionActivity(contentIntent(context));
        // The token comes from the session just made, so this has to follow its creation; it lets
        // clients bound to the service reach the session.
        service.setSessionToken(mMediaSessionCompat.getSessionToken());
        // Publishes STATE_NONE so controllers see a defined state before playback; radioManager
        // decides whether the favourite action appears.
        setMediaPlaybackState(PlaybackStateCompat.STATE_NONE, null, radioManager);
    }

    private PendingIntent contentIntent(Context context) {
        Intent intent = new Intent(context, MainActivity_.class);
        // Request code 0 and the same target make each call return one PendingIntent, refreshed in
        // place by FLAG_UPDATE_CURRENT; FLAG_IMMUTABLE stops receivers from changing it.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Publishes the state with the transport actions and the favourite action, whose name says
     * whether the actual station is liked, and records it as the service's last session state.
     */
    public void setMediaPlaybackState(int state, PlayerManager playerManager, RadioManager radioManager) {
        // The same ten transport actions are offered in every state; what each does is up to the
        // session callback.
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_REWIND
                | PlaybackStateCompat.ACTION_FAST_FORWARD;
        RadioStation station = radioManager.getActualStation();
        // Short-circuit: isLiked is not asked when there is no station.
        boolean liked = station != null && radioManager.isLiked(station);
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        // Without an actual station there is nothing to like, so the custom action is left out.
        // With one, the label follows the liked flag: a liked station shows "Unlike".
        if (station != null) {
            builder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(CUSTOM_ACTION_FAVORITE,
                    liked ? "Unlike" : "Like", R.drawable.buffer__solid).build());
        }
        mMediaSessionCompat.setPlaybackState(builder.build());
        // Stored after publishing, so the service knows the last state without asking the session.
        service.setLastMSessionState(state);
    }

    public void showPlayingNotification(Context context) {
        showNotification(context, true);
    }

    public void showPausedNotification(Context context) {
        showNotification(context, false);
    }

    private void showNotification(Context context, boolean playing) {
        // Whatever initMediaSessionMetadata last set; null before any metadata, and then the
        // notification has no title or text.
        MediaMetadataCompat metadata = mMediaSessionCompat.getController().getMetadata();
        // A playing notification is ongoing and cannot be swiped away, while a paused one can. Its
        // single button sends the opposite media button through MediaButtonReceiver: Pause while
        // playing, Play while paused.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.buffer__solid)
                .setContentIntent(contentIntent(context))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(playing)
                .addAction(new NotificationCompat.Action(R.drawable.buffer__solid, playing ? "Pause" : "Play",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context,
                                playing ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY)));
        if (metadata != null) {
            builder.setContentTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        }
        Notification notification = builder.build();
        // A SecurityException from notify is logged instead of reaching the caller, and no
        // notification appears.
        try {
            NotificationManagerCompat.from(context).notify(MSESSION_NOTI_ID, notification);
        } catch (SecurityException e) {
            MyLog.addMessage("notification refused", e);
        }
    }

    /**
     * The song (or podcast episode) as title and the station as artist; without a song the station
     * name is the title and its current programme the artist.
     */
    public void initMediaSessionMetadata(SongDetails song, RadioManager radioManager, PlayerManager playerManager, Context context) {
        RadioStation station = radioManager.getActualStation();
        // Without an actual station nothing is published, and the previous metadata stays.
        if (station == null) {
            return;
        }
        String title = station.getR_name();
        // Without a current programme the artist is an empty string, not null.
        String artist = station.getActProgram() != null ? station.getActProgram().getTitle() : "";
        // The station's art is the default; a song cover replaces it only when the cover is
        // non-empty.
        String art = station.getSettings() != null ? station.getSettings().getPlay_512() : null;
        if (song != null) {
            // Artist "A" with track "T" gives "A - T"; a null or empty track gives just "A". The
            // station name then moves to the artist line.
            title = song.getRs_track() == null || song.getRs_track().isEmpty() ? song.getRs_artist() : song.getRs_artist() + " - " + song.getRs_track();
            artist = station.getR_name();
            // The cover address is built against the server for the station's locale.
            String cover = song.getImageUrl(service.getNetworkManager().getServerUrl(station.getLocale()));
            if (!cover.isEmpty()) {
                art = cover;
            }
        }
        // The media id is the station's favourite key. Each text and the art URI go under both the
        // plain and the display key, so readers of either key find them.
        mMediaSessionCompat.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, station.getFavKey())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, art)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, art)
                .build());
    }
}
