package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * One episode of a podcast playlist. It is selected by its podcastURL and offered in Android Auto
 * under its podcastId.
 */
public class Podcast extends RealmObject {

    private String podcastId;
    private String title;
    private String podcastURL;
    private String playlistId;

    public Podcast(String podcastId, String title, String podcastURL, String playlistId) {
        this.podcastId = podcastId;
        this.title = title;
        this.podcastURL = podcastURL;
        this.playlistId = playlistId;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getTitle() {
        return title;
    }

    public String getPodcastURL() {
        return podcastURL;
    }
}
