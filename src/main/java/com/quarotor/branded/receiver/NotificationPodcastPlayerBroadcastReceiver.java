/*
 * Relays player stop and play broadcasts to PodcastService, acting only while the application
 * holds a selected podcast. Each handled action sends a foreground-service start request carrying
 * the matching player action. It then records two analytics events for the selected podcast: a
 * generic podcast event ("pause" or "play") and a podcast player event (AUDIO_PAUSE or
 * AUDIO_PLAYBACK) from the "lock screen" source.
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

        if (context == null || intent == null) {
            return;
        }

        Intent serviceIntent;

        if (intent.getAction().equals("com.quarotor.xxl.BROADCAST_PLAYER_STOP")) {
            // With no selected podcast the broadcast is ignored entirely: no command is sent and
            // nothing is logged, since both analytics calls pass that podcast.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                serviceIntent = new Intent(context, PodcastService.class);
                serviceIntent.setAction("com.quarotor.xxl.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, serviceIntent);

                // The generic podcast event is sent with null as its third argument, unlike the
                // player event below, which carries the source.
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause",
                        BrandedApplication.getContext().getSelectedPodcast(), null, context);

                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE,
                        "lock screen", BrandedApplication.getContext().getSelectedPodcast(),  context);
            }

        } else  if (intent.getAction().equals("com.quarotor.xxl.BROADCAST_PLAYER_PLAY")) {
            // Mirrors the stop branch with the play action and play events, under the same
            // selected-podcast guard.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                serviceIntent = new Intent(context, PodcastService.class);
                serviceIntent.setAction("com.quarotor.xxl.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, serviceIntent);

                Analytics.getInstance(context).trackFirebasePodcastEvent("play",
                        BrandedApplication.getContext().getSelectedPodcast(), null, context);

                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK,
                        "lock screen", BrandedApplication.getContext().getSelectedPodcast(),  context);

            }

        }
    }
}
