/*
 * Plays podcasts as a started service driven by intent actions and keeps the application's podcast
 * flags in step. Each command reads the selected podcast, acts on the one MediaPlayer this service
 * keeps between commands, and reposts the foreground notification from the new podcastPlaying
 * flag. The static helpers fill Android Auto lists with playlists and episodes and close the Realm
 * their caller passes.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * Plays the selected podcast. PLAY_REMOTE starts it from the beginning, PLAY resumes it (or starts
 * it when none is loaded), STOP pauses it, BACKWARD and FORWARD jump 30 seconds.
 */
public class PodcastService extends Service {

    private static final int JUMP_MILLISECONDS = 30000;

    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BrandedApplication application = BrandedApplication.getContext();
        Podcast podcast = application.getSelectedPodcast();
        String action = intent.getAction();

        if (action.equals("com.quarotor.wdea.ACTION_PLAYER_PLAY") || action.equals("com.quarotor.wdea.ACTION_PLAYER_PLAY_REMOTE")) {
            // Only a plain PLAY resumes an existing player. PLAY_REMOTE falls through and rebuilds
            // the player, so the episode restarts from zero even when one is loaded.
            if (mediaPlayer != null && action.equals("com.quarotor.wdea.ACTION_PLAYER_PLAY")) {
                mediaPlayer.start();
            }
            else if (podcast != null) {
                // The old player is released before it is replaced, so two never play at once.
                // With no selection and no player, nothing starts and the flag below becomes
                // false.
                if (mediaPlayer != null)
                    mediaPlayer.release();
                mediaPlayer = Utility.play(podcast.getPodcastURL());
            }

            application.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
            // Set true as soon as a player exists, even while it is still preparing.
            application.setPodcastPlaying(mediaPlayer != null);
        }
        else if (mediaPlayer != null) {
            if (action.equals("com.quarotor.wdea.ACTION_PLAYER_STOP")) {
                mediaPlayer.pause();
                application.setPodcastPlaying(false);
            }
            else if (action.equals("com.quarotor.wdea.ACTION_PLAYER_BACKWARD")) {
                // Clamped at zero: from 20000 ms, back gives max(0, -10000) = 0.
                mediaPlayer.seekTo(Math.max(0, mediaPlayer.getCurrentPosition() - JUMP_MILLISECONDS));
            }
            else if (action.equals("com.quarotor.wdea.ACTION_PLAYER_FORWARD")) {
                mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + JUMP_MILLISECONDS);
            }
        }

        // Reposted after every action, including ones skipped for lack of a player; with no
        // selection the title is "Podcasts".
        Utility.startPlayerForeground(this, NotificationPodcastPlayerBroadcastReceiver.class, podcast != null ? podcast.getTitle() : "Podcasts", application.isPodcastPlaying());
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null)
            mediaPlayer.release();
        BrandedApplication.getContext().setPodcastPlaying(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // One browsable item per playlist, in the given order.
    public static void generateAndroidAutoPlaylistItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, RealmResults<PodcastPlaylist> playlists, List<MediaBrowserCompat.MediaItem> items, Context context) {
        for (PodcastPlaylist playlist : playlists)
            items.add(Utility.createMediaItem(playlist.getPlaylistId(), playlist.getTitle(), BitmapFactory.decodeResource(context.getResources(), R.drawable.android_auto_podcasts), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        // The playlists come from this realm, so they are all read before it is closed.
        realm.close();
        result.sendResult(items);
    }

    // The playlist's podcasts, playable under their podcastId.
    public static void generateAndroidAutoPodcastItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, String parentMediaId, List<MediaBrowserCompat.MediaItem> items, Context context) {
        // Only podcasts whose playlistId equals the parent id are listed; playlist a holding p1
        // and p2 gives p1 then p2, and an id matching nothing sends an empty list.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentMediaId).findAll())
            items.add(Utility.createMediaItem(podcast.getPodcastId(), podcast.getTitle(), null, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

        realm.close();
        result.sendResult(items);
    }
}
