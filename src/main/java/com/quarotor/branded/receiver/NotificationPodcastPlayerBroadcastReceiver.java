/*
 * Relays lock-screen notification play and stop broadcasts to PodcastService, using the same
 * broadcast action names as the streaming receiver. A command is forwarded only while
 * BrandedApplication has a selected podcast. Each forwarded command is followed by two analytics
 * events for that podcast: a general podcast event and a player event tagged "lock screen".
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context or intent ends handling at once.
        if (context == null || intent == null)
            return;

        if (intent.getAction().equals("com.quarotor.wdea.BROADCAST_PLAYER_STOP")) {
            // With no selected podcast the broadcast is dropped, so there is no service start and
            // no analytics.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent musicIntent = new Intent(context, PodcastService.class);
                musicIntent.setAction("com.quarotor.wdea.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, musicIntent);

                // The stop command is reported as "pause" and AUDIO_PAUSE. The play branch below
                // mirrors this with "play" and AUDIO_PLAYBACK.
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }
        else if (intent.getAction().equals("com.quarotor.wdea.BROADCAST_PLAYER_PLAY")) {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent musicIntent = new Intent(context, PodcastService.class);
                musicIntent.setAction("com.quarotor.wdea.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, musicIntent);

                Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }
    }
}
