// Stand-in for Google Cast's RemoteMediaClient: records the media loaded on the session (read it
// back with getMediaInfo); the real client sends it to the cast receiver.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

public class RemoteMediaClient {

    private MediaInfo mediaInfo;
    private boolean playing;

    public RemoteMediaClient() {
    }

    public void load(MediaInfo mediaInfo, boolean autoplay) {
        this.mediaInfo = mediaInfo;
        this.playing = autoplay;
    }

    /** The media loaded last, or null. */
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public boolean isPlaying() {
        return playing;
    }
}
