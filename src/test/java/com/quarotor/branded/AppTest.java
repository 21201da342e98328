/*
 * Checks two paths. A second AndroidAutoService instance must reuse the media session stored in
 * the application. A lock-screen PLAY for the selected podcast must log a podcast event and a
 * podcast_player event, each carrying the podcast's id and title.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;
import com.quarotor.branded.service.AndroidAutoService;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppTest extends HostTest {

    @Test
    public void aRecreatedServiceReusesTheApplicationsSession() {
        MediaSessionCompat session = app.getmSession();

        AndroidAutoService again = Robolectric.setupService(AndroidAutoService.class);

        // Both the object and its token must match, so creating the service again must not replace
        // the session held by BrandedApplication.
        assertSame(session, app.getmSession());
        assertEquals(session.getSessionToken(), again.getSessionToken());
    }

    @Test
    public void analyticsEventsCarryActionSourceAndPodcast() throws Exception {
        Podcast podcast = podcast("e1", "Morning Show", "p1");
        seed(podcast);
        // getSelectedPodcast queries by this URL, so the receiver's PLAY finds the seeded podcast.
        app.setSelectedPodcastURL(podcast.podcastURL);

        app.sendBroadcast(new Intent(app, NotificationPodcastPlayerBroadcastReceiver.class)
                .setAction("com.quarotor.xxl.BROADCAST_PLAYER_PLAY"));
        drive();

        // Expected in this order: the first event has source null, and the second's action
        // audio_playback comes from the lowercased enum name.
        assertEquals(Arrays.asList(
                "podcast action=play podcast_id=e1 podcast_title=Morning Show source=null",
                "podcast_player action=audio_playback podcast_id=e1 podcast_title=Morning Show source=lock screen"),
                events());
    }
}
