/*
 * One song entry, as listed in the liked songs pages. Its rs_id identifies it, its artist, track
 * and picture can also be set after loading, and getImageUrl turns itunes_pic into a usable cover
 * address.
 */
package hu.welvirel.onlineradioapplication.model;

public class SongDetails {

    private String rs_id;
    private String time;
    private String rs_artist;
    private String rs_track;
    private String itunes_pic;

    /**
     * The cover's address: an absolute itunes_pic as it is, a relative one on the given server, ""
     * without a cover.
     */
    public String getImageUrl(String serverUrl) {
        if (itunes_pic == null || itunes_pic.isEmpty()) {
            return "";
        }
        // Plain concatenation, with no slash added: serverUrl "base/" and itunes_pic "p.jpg" give
        // "base/p.jpg". The "http" prefix test matches https addresses as well.
        return itunes_pic.startsWith("http") ? itunes_pic : serverUrl + itunes_pic;
    }

    public String getRs_id() {
        return rs_id;
    }

    public String getTime() {
        return time;
    }

    public String getRs_artist() {
        return rs_artist;
    }

    public String getRs_track() {
        return rs_track;
    }

    public void setArtist(String artist) {
        this.rs_artist = artist;
    }

    public void setTrack(String track) {
        this.rs_track = track;
    }

    public void setItunes_pic(String itunes_pic) {
        this.itunes_pic = itunes_pic;
    }
}
