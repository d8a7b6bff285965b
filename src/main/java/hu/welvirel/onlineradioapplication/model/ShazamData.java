/*
 * Artist, track and itunes_pic strings with the same field names as SongDetails, all read-only
 * here.
 */
package hu.welvirel.onlineradioapplication.model;

public class ShazamData {

    private String rs_artist;
    private String rs_track;
    private String itunes_pic;

    public String getRs_artist() {
        return rs_artist;
    }

    public String getRs_track() {
        return rs_track;
    }

    public String getItunes_pic() {
        return itunes_pic;
    }
}
