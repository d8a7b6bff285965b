/*
 * An int status (0 by default) and a lyrics string (null when absent), with getters only.
 */
package hu.welvirel.onlineradioapplication.model;

public class LyricsResponse {

    private int status;
    private String lyrics;

    public int getStatus() {
        return status;
    }

    public String getLyrics() {
        return lyrics;
    }
}
