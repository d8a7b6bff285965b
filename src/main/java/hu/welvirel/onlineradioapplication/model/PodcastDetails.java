/*
 * One entry of a RadioStation's podcasts list; a_id, a_title, a_source_url and a_date are unparsed
 * strings with no setters.
 */
package hu.welvirel.onlineradioapplication.model;

public class PodcastDetails {

    private String a_id;
    private String a_title;
    private String a_source_url;
    private String a_date;

    public String getA_id() {
        return a_id;
    }

    public String getA_title() {
        return a_title;
    }

    public String getA_source_url() {
        return a_source_url;
    }

    public String getA_date() {
        return a_date;
    }
}
