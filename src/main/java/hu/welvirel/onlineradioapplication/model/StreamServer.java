/*
 * One stream server of a RadioStation: four rsu_ strings from the data, plus a playback state that
 * the app sets at run time and that has only a setter here.
 */
package hu.welvirel.onlineradioapplication.model;

import android.support.v4.media.session.PlaybackStateCompat;

public class StreamServer {

    private String rsu_id;
    private String rsu_url;
    private String rsu_hash;
    private String rsu_error;
    /**
     * Transient, so serialization skips it; it never comes from the JSON and is written only
     * through setState.
     */
    private transient PlaybackStateCompat state;

    public String getRsu_id() {
        return rsu_id;
    }

    public String getRsu_url() {
        return rsu_url;
    }

    public String getRsu_hash() {
        return rsu_hash;
    }

    /**
     * The server's error count, as a number in a string.
     */
    public String getRsu_error() {
        return rsu_error;
    }

    public void setState(PlaybackStateCompat state) {
        this.state = state;
    }
}
