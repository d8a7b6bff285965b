package hu.welvirel.onlineradioapplication.service;

import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import hu.welvirel.onlineradioapplication.util.CastMediaData;

/**
 * Singleton bridge to the Google Cast session: tells whether casting is on and plays streams on
 * the cast device.
 */
public class CCastService {

    private static CCastService instance = null;

    private CCastService(){

    }

    public static CCastService getInstance(){
        if(instance == null){
            instance = new CCastService();
        }
        return instance;
    }

    private CastSession getConnectedSession() {
        CastSession session = CastContext.getSharedInstance().getSessionManager().getCurrentCastSession();
        return session != null && session.isConnected() ? session : null;
    }

    /**
     * True only while a cast session is connected.
     */
    public boolean ccastServiceIsActive() {
        return getConnectedSession() != null;
    }

    /**
     * Plays the stream on the cast device. Does nothing without a connected session.
     */
    public void loadStream(CastMediaData data) {
        CastSession session = getConnectedSession();
        RemoteMediaClient client = session != null ? session.getRemoteMediaClient() : null;
        if(client == null){
            MyLog.addMessage("CCastService: no cast session for " + data.getUrl());
            return;
        }
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        metadata.putString(MediaMetadata.KEY_TITLE, data.getTitle());
        metadata.putString(MediaMetadata.KEY_SUBTITLE, data.getSubTitle());
        if(data.getArtUrl() != null){
            metadata.addImage(new WebImage(Uri.parse(data.getArtUrl())));
        }
        // BackgroundAudioService marks live streams with a "#<millis>" suffix; podcasts have none.
        int streamType = data.getUrl().contains("#") ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;
        MediaInfo mediaInfo = new MediaInfo.Builder(data.getUrl())
                .setStreamType(streamType)
                .setContentType("audio/mpeg")
                .setMetadata(metadata)
                .build();
        client.load(mediaInfo, true);
        MyLog.addMessage("CCastService: loaded " + data.getUrl() + " on " + session.getDeviceName());
    }
}
