/*
 * Relays player stop and play broadcasts to StreamService as foreground-service start requests,
 * then records a streaming player event tagged with the "lock screen" source. Only these two
 * broadcast actions do anything; any other action falls through without effect.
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

        // A missing context or intent ends the call quietly, before any action is read.
        if (context == null || intent == null) {
            return;
        }

        Intent serviceIntent;

        if (intent.getAction().equals("com.quarotor.xxl.BROADCAST_PLAYER_STOP")) {

            serviceIntent = new Intent(context, StreamService.class);
            serviceIntent.setAction("com.quarotor.xxl.ACTION_PLAYER_STOP");
            // The command travels as the start intent's action, and the stop is recorded in
            // analytics as "pause".
            ContextCompat.startForegroundService(context, serviceIntent);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause",
                    "lock screen", context);

        } else  if (intent.getAction().equals("com.quarotor.xxl.BROADCAST_PLAYER_PLAY")) {

            serviceIntent = new Intent(context, StreamService.class);
            serviceIntent.setAction("com.quarotor.xxl.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, serviceIntent);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play",
                    "lock screen", context);

        }
    }
}
