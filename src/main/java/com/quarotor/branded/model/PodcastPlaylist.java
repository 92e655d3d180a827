/*
 * A stored playlist, pairing the id that podcasts point to through playlistId with the title shown
 * in Android Auto and sent with analytics events.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class PodcastPlaylist extends RealmObject {

    private String playlistId;
    private String title;

    public PodcastPlaylist(String playlistId, String title) {
        this.playlistId = playlistId;
        this.title = title;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public String getTitle() {
        return title;
    }
}
