/*
 * Station data from the API plus one piece of client state, the index of the chosen podcast
 * episode. setPodcasts installs a list and resets the index to 0, getNextPrevPodcast moves it and
 * clamps it to the list, and getActPodcast reads the entry at it. So the index stays valid as long
 * as the list only changes through setPodcasts. The server list starts out empty, and the nested
 * Settings and Program types only hold strings and a nullable type.
 */
package hu.welvirel.onlineradioapplication.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A station of the API's station list. Its fav key is "rid-locale", the form that
 * LocalizedRadioStation parses.
 */
public class RadioStation {

    private String rid;
    private String r_name;
    private String r_notice;
    private String r_urlname;
    private String st_id;
    private String r_yvideo;
    private String locale;
    private int archiveOn;
    private int stationType;
    private Settings settings;
    /**
     * Starts empty, so getServers returns a list, not null, unless deserialization puts null here.
     */
    private List<StreamServer> servers = new ArrayList<>();
    private Program actSchedule;
    private Program actProgram;
    private List<PodcastDetails> podcasts;
    /**
     * Client-side cursor into podcasts; it is valid only because setPodcasts resets it and
     * getNextPrevPodcast clamps it.
     */
    private int actPodcastIndex;

    public static class Settings {
        private String play_250_250;
        private String play_512;

        public String getPlay_250_250() {
            return play_250_250;
        }

        public String getPlay_512() {
            return play_512;
        }
    }

    public static class Program {
        private String title;
        private Integer type;

        public String getTitle() {
            return title;
        }

        public Integer getType() {
            return type;
        }
    }

    public String getFavKey() {
        // Joins the two fields with a dash: rid "12" and locale "hu" give "12-hu"; a null field
        // shows as the text "null".
        return rid + "-" + locale;
    }

    /**
     * The selected episode, the first of the list until another is chosen; null without episodes.
     */
    public PodcastDetails getActPodcast() {
        if (podcasts == null || podcasts.isEmpty()) {
            return null;
        }
        // Safe to index here because the index is 0 after setPodcasts and clamped after each move.
        return podcasts.get(actPodcastIndex);
    }

    /**
     * Moves the selection by step within the list, stopping at either end.
     */
    public PodcastDetails getNextPrevPodcast(int step) {
        if (podcasts == null || podcasts.isEmpty()) {
            return null;
        }
        // Clamp example with three episodes: index 2 and step +1 gives min(2, 3) = 2, so it stays
        // on the last one; index 0 and step -5 gives max(0, -5) = 0.
        actPodcastIndex = Math.max(0, Math.min(podcasts.size() - 1, actPodcastIndex + step));
        return getActPodcast();
    }

    public void setPodcasts(List<PodcastDetails> podcasts) {
        // The list is kept by reference, not copied.
        this.podcasts = podcasts;
        // Without this reset, an index left over from a longer list could point past the end of
        // the new one.
        actPodcastIndex = 0;
    }

    public List<StreamServer> getServers() {
        return servers;
    }

    public String getRid() {
        return rid;
    }

    public String getR_name() {
        return r_name;
    }

    public String getR_notice() {
        return r_notice;
    }

    public String getR_urlname() {
        return r_urlname;
    }

    public String getSt_id() {
        return st_id;
    }

    public String getR_yvideo() {
        return r_yvideo;
    }

    public String getLocale() {
        return locale;
    }

    public int getArchiveOn() {
        return archiveOn;
    }

    public int getStationType() {
        return stationType;
    }

    public Settings getSettings() {
        return settings;
    }

    public Program getActSchedule() {
        return actSchedule;
    }

    public Program getActProgram() {
        return actProgram;
    }
}
