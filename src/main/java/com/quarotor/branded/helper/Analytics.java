/*
 * Builds one Firebase Analytics event per call. Each public method picks an event name (podcast,
 * streaming_player or podcast_player) and passes the action, source and optional podcast to
 * logEvent, which packs them into a Bundle. One instance is created lazily from the application
 * context and then reused by every caller.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

import java.util.Locale;

/**
 * Sends the app's player events to Firebase Analytics, each with its action, its source and, for
 * podcasts, the podcast's id and title.
 */
public class Analytics {

    public enum PodcastPlayerEvent {
        AUDIO_PAUSE,
        AUDIO_PLAYBACK
    }

    private static Analytics instance;

    private final FirebaseAnalytics firebaseAnalytics;

    private Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    /**
     * Synchronized so that two threads cannot each create an instance; once one exists, the
     * context passed on later calls is not used.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics(context);
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        logEvent("streaming_player", action, source, null);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, String source, Context context) {
        logEvent("podcast", action, source, podcast);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        // The enum name is lowercased with Locale.ROOT, so AUDIO_PLAYBACK is sent as action
        // audio_playback, as AppTest expects.
        logEvent("podcast_player", event.name().toLowerCase(Locale.ROOT), source, podcast);
    }

    private void logEvent(String name, String action, String source, Podcast podcast) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        // Id and title are added only when a podcast is given, so stream events carry just action
        // and source; a null source is still put.
        if (podcast != null) {
            params.putString("podcast_id", podcast.podcastId);
            params.putString("podcast_title", podcast.title);
        }
        firebaseAnalytics.logEvent(name, params);
    }
}
