/*
 * Station reference holding rid and rsv_locale strings, both null unless deserialization sets
 * them.
 */
package hu.welvirel.onlineradioapplication.model;

public class LikedSongStation {

    private String rid;
    private String rsv_locale;

    public String getRid() {
        return rid;
    }

    public String getRsv_locale() {
        return rsv_locale;
    }
}
