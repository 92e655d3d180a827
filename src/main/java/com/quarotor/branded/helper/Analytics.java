/*
 * Turns player and podcast actions into Firebase Analytics events. One shared instance wraps the
 * FirebaseAnalytics client, and each track method fills a Bundle and logs exactly one event, named
 * streaming_player, podcast or podcast_player. Both podcast events start from the title and id
 * pair built by podcastBundle. They then add the action or event and, where given, the source or
 * the playlist title.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

/**
 * Logs player events to Firebase, one event per call, with the action or event and its source
 * ("lock screen", "android auto").
 */
public class Analytics {

    public enum PodcastPlayerEvent {
        AUDIO_PLAYBACK, AUDIO_PAUSE
    }

    private static Analytics instance;
    private final FirebaseAnalytics firebaseAnalytics;

    private Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Synchronized so that two first callers cannot build two instances. The application context
     * is stored instead of the caller's, so an activity or service passed in is not held by the
     * static field.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null)
            instance = new Analytics(context.getApplicationContext());
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("source", source);
        firebaseAnalytics.logEvent("streaming_player", bundle);
    }

    // playlist may be null.
    public void trackFirebasePodcastEvent(String action, Podcast podcast, PodcastPlaylist playlist, Context context) {
        Bundle bundle = podcastBundle(podcast);
        bundle.putString("action", action);
        if (playlist != null)
            bundle.putString("playlist_title", playlist.getTitle());
        firebaseAnalytics.logEvent("podcast", bundle);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle bundle = podcastBundle(podcast);
        // The enum constant's name is what gets logged, so AUDIO_PAUSE arrives as the string
        // "AUDIO_PAUSE".
        bundle.putString("event", event.name());
        bundle.putString("source", source);
        firebaseAnalytics.logEvent("podcast_player", bundle);
    }

    private static Bundle podcastBundle(Podcast podcast) {
        Bundle bundle = new Bundle();
        bundle.putString("podcast_title", podcast.getTitle());
        bundle.putString("podcast_id", podcast.getPodcastId());
        return bundle;
    }
}
