/*
 * Plays the live stream as a started service. PLAY swaps in a fresh MediaPlayer for the current
 * stream URL and STOP releases it. Every command reposts the foreground notification and keeps the
 * application's playing flag and player type in step.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/**
 * Plays the live stream: the URL that StationManager.saveStreamUrl stored, else the branded
 * build's stream_url. Stop releases the player.
 */
public class StreamService extends Service {

    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BrandedApplication application = BrandedApplication.getContext();

        if (intent.getAction().equals("com.quarotor.wdea.ACTION_PLAYER_PLAY")) {
            // Releasing first means a repeated PLAY restarts the stream instead of leaving an
            // earlier player running.
            releasePlayer();
            mediaPlayer = Utility.play(application.getStreamURL() != null ? application.getStreamURL() : getString(R.string.stream_url));
            application.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
            application.setPlaying(true);
        }
        else if (intent.getAction().equals("com.quarotor.wdea.ACTION_PLAYER_STOP")) {
            releasePlayer();
            application.setPlaying(false);
        }

        // Other actions change nothing but still repost the notification with the current flag.
        Utility.startPlayerForeground(this, NotificationPlayerBroadcastReceiver.class, "Listen Live", application.isPlaying());
        return START_NOT_STICKY;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulling the field keeps a later STOP or onDestroy from releasing the same player
            // twice.
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        BrandedApplication.getContext().setPlaying(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
