/*
 * Pairs a podcast id with a long time, both set once in the constructor; this class fixes no unit
 * for podcastTime.
 */
package hu.welvirel.onlineradioapplication.model;

public class PodcastState {

    private String podcastId;
    private long podcastTime;

    public PodcastState(String podcastId, long podcastTime) {
        this.podcastId = podcastId;
        this.podcastTime = podcastTime;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public long getPodcastTime() {
        return podcastTime;
    }
}
