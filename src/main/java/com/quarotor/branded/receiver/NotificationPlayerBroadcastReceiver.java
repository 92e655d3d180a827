/*
 * Relays the play and stop buttons of the lock-screen notification to StreamService: each
 * recognised broadcast becomes a service intent with the matching ACTION_PLAYER_* action, followed
 * by a streaming analytics event tagged "lock screen".
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A call without a context or intent ends here and does nothing.
        if (context == null || intent == null)
            return;

        if (intent.getAction().equals("com.quarotor.wdea.BROADCAST_PLAYER_STOP")) {
            Intent musicIntent = new Intent(context, StreamService.class);
            musicIntent.setAction("com.quarotor.wdea.ACTION_PLAYER_STOP");
            // ContextCompat uses startForegroundService on newer platforms and startService on
            // older ones; the stop request is logged as a "pause".
            ContextCompat.startForegroundService(context,musicIntent);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
        }
        else if (intent.getAction().equals("com.quarotor.wdea.BROADCAST_PLAYER_PLAY")) {
            Intent musicIntent = new Intent(context, StreamService.class);
            musicIntent.setAction("com.quarotor.wdea.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context,musicIntent);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }
    }
}
