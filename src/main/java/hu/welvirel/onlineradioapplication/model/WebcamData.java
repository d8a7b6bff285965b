/*
 * A url and title pair of strings, filled only by deserialization.
 */
package hu.welvirel.onlineradioapplication.model;

public class WebcamData {

    private String url;
    private String title;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
