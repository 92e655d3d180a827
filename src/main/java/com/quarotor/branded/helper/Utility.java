/*
 * Helpers used by the player services and the Android Auto code: a build flag check, car mode
 * detection, media item construction, starting a MediaPlayer, and the foreground notification.
 * That notification's button routes back through a broadcast receiver to the service that posted
 * it.
 */
package com.quarotor.branded.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;

import java.io.IOException;

public class Utility {

    private static final String PLAYER_CHANNEL_ID = "player";

    // The radiopup build sets is_radiopup; branded builds leave it false.
    public static boolean isRadiopup() {
        return BrandedApplication.getContext().getResources().getBoolean(R.bool.is_radiopup);
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    public static MediaBrowserCompat.MediaItem createMediaItem(String mediaId, String title, Bitmap icon, int flags) {
        // Only the id, title and icon are set; a null icon gives an item without artwork.
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId(mediaId);
        builder.setIconBitmap(icon);
        builder.setTitle(title);
        return new MediaBrowserCompat.MediaItem(builder.build(), flags);
    }

    // Prepares url and starts it once prepared.
    public static MediaPlayer play(String url) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        // Playback starts from the prepared callback, so play returns while the player is still
        // preparing, and callers may release it before any audio plays.
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mediaPlayer;
    }

    /**
     * Keeps a player service in the foreground with a lock-screen notification. Its one action,
     * Stop while playing and Play while stopped, is broadcast to the service's receiver.
     */
    public static void startPlayerForeground(Service service, Class<?> receiver, String title, boolean playing) {
        // Creating a channel whose id already exists does not add a second channel, so this runs
        // on every command.
        service.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(PLAYER_CHANNEL_ID, "Player", NotificationManager.IMPORTANCE_LOW));

        // The action follows the flag: true gives a Stop button that broadcasts
        // BROADCAST_PLAYER_STOP, and false gives a Play button that broadcasts
        // BROADCAST_PLAYER_PLAY. Both use request code 0, but intents that differ in action yield
        // separate PendingIntents.
        Intent intent = new Intent(playing ? "com.quarotor.wdea.BROADCAST_PLAYER_STOP" : "com.quarotor.wdea.BROADCAST_PLAYER_PLAY");
        intent.setClass(service, receiver);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Id 1 replaces this service's previous notification on each call, so the button reflects
        // the latest flag.
        service.startForeground(1, new NotificationCompat.Builder(service, PLAYER_CHANNEL_ID)
                .setSmallIcon(R.drawable.android_auto_listen_live)
                .setContentTitle(title)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(0, playing ? "Stop" : "Play", pendingIntent)
                .build());
    }
}
