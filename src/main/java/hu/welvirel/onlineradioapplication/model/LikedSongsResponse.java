package hu.welvirel.onlineradioapplication.model;

import java.util.List;

/**
 * One page of the user's liked songs; each song's rs_id is the id that deleting it takes.
 */
public class LikedSongsResponse {

    private int page;
    private int pages;
    private List<SongDetails> songs;

    public int getPage() {
        return page;
    }

    public int getPages() {
        return pages;
    }

    public List<SongDetails> getSongs() {
        return songs;
    }
}
