/*
 * Tests the podcast path end to end on HostTest. It covers the car's browse tree built from seeded
 * Realm data and playing a podcast by media id in place of the stream. It also covers lock-screen
 * pause and resume, 30-second jumps, and session controls and media buttons. Each test seeds
 * Realm, acts through a broadcast or a session call, and then checks the services drive reports.
 * It also checks BrandedApplication's flags, the session state and the service's MediaPlayer, read
 * by reflection.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;
import com.quarotor.branded.service.AndroidAutoService;
import com.quarotor.branded.service.PodcastService;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class PodcastTest extends HostTest {

    private List<String> lockScreen(String action) throws Exception {
        app.sendBroadcast(new Intent(app, NotificationPodcastPlayerBroadcastReceiver.class).setAction(action));
        return drive();
    }

    private MediaPlayer player() {
        // Valid only after drive has started PodcastService; before that, running has no entry for
        // it.
        return ReflectionHelpers.getField(running.get(PodcastService.class.getName()).get(), "player");
    }

    @Test
    public void theCarBrowsesPlaylistsSortedByTitleAndTheirPodcasts() {
        // With nothing seeded, the root holds only Listen Live; the Podcasts folder appears once
        // data is stored.
        assertEquals(Arrays.asList("listenLiveMediaId Listen Live playable icon"), browse(null));

        seed(playlist("p2", "Talk"), playlist("p1", "Music"),
                podcast("e1", "Morning Show", "p1"), podcast("e2", "Late Show", "p2"), podcast("e3", "Charts", "p1"));

        assertEquals(Arrays.asList("podcastsMediaId Podcasts browsable icon", "listenLiveMediaId Listen Live playable icon"),
                browse(null));
        // Seeded as Talk then Music but listed Music then Talk, so the folders are sorted by
        // title.
        assertEquals(Arrays.asList("p1 Music browsable", "p2 Talk browsable"), browse("podcastsMediaId"));
        // Only p1's podcasts are listed, e1 then e3 as seeded; e2 belongs to p2.
        assertEquals(Arrays.asList("e1 Morning Show playable", "e3 Charts playable"), browse("p1"));
    }

    @Test
    public void theCarPlaysAPodcastFromItsMediaIdInPlaceOfTheStream() throws Exception {
        seed(playlist("p1", "Music"), podcast("e1", "Morning Show", "p1"));
        // The stream is started first so that the podcast's takeover can be checked.
        session("onPlayFromMediaId", "listenLiveMediaId", null);

        // An unknown media id starts no service and leaves the stream playing.
        assertEquals(Collections.emptyList(), session("onPlayFromMediaId", "unknown", null));
        assertTrue(app.isPlaying());
        // PodcastService runs first and then sends STOP to the stream, because the stream's flag
        // is still set at that point.
        assertEquals(Arrays.asList("PodcastService PLAY_REMOTE", "StreamService STOP"),
                session("onPlayFromMediaId", "e1", null));

        assertEquals("e1", app.getSelectedPodcast().podcastId);
        assertTrue(app.isPodcastPlaying());
        assertFalse(app.isPlaying());
        assertEquals(BrandedApplication.PlayerType.PODCASTS, app.getCurrentPlayer());
        // The shared session stays playing, since the podcast now plays although the stream
        // stopped.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState());
    }

    @Test
    public void lockScreenButtonsPauseAndResumeTheSelectedPodcastOnly() throws Exception {
        seed(playlist("p1", "Music"), podcast("e1", "Morning Show", "p1"));
        // Before any podcast has played, a lock-screen PLAY starts no service and logs nothing.
        assertEquals(Collections.emptyList(), lockScreen("com.quarotor.xxl.BROADCAST_PLAYER_PLAY"));
        assertEquals(Collections.emptyList(), events());
        session("onPlayFromMediaId", "e1", null);

        // STOP pauses rather than releases, which the later PLAY relies on to resume the same
        // player.
        assertEquals(Arrays.asList("PodcastService STOP"), lockScreen("com.quarotor.xxl.BROADCAST_PLAYER_STOP"));
        assertFalse(app.isPodcastPlaying());
        // Nothing else is playing, so the shared session drops to STOPPED.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, playbackState());
        // Two events have been logged by the end of the pause; which two is not checked here.
        assertEquals(2, events().size());

        // PLAY reaches the existing paused player, which resumes through start instead of
        // reloading.
        assertEquals(Arrays.asList("PodcastService PLAY"), lockScreen("com.quarotor.xxl.BROADCAST_PLAYER_PLAY"));
        assertTrue(app.isPodcastPlaying());
        assertTrue(player().isPlaying());
    }

    @Test
    public void jumpActionsMoveThePodcastThirtySeconds() throws Exception {
        seed(playlist("p1", "Music"), podcast("e1", "Morning Show", "p1"));
        session("onPlayFromMediaId", "e1", null);
        // Advancing 40 s puts the player at 40000 ms. Backward gives 40000 - 30000 = 10000;
        // forward then gives 10000 + 30000 = 40000, well inside the 600000 ms duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));

        session("onCustomAction", AndroidAutoService.CUSTOM_ACTION_JUMP_BACKWARD, null);
        assertEquals(10000, player().getCurrentPosition());
        session("onCustomAction", AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, null);
        assertEquals(40000, player().getCurrentPosition());
    }

    @Test
    public void controlsAndMediaButtonsActOnThePlayingPodcast() throws Exception {
        seed(playlist("p1", "Music"), podcast("e1", "Morning Show", "p1"));
        session("onPlayFromMediaId", "e1", null);

        // PLAY_PAUSE on key down acts on the podcast, which is the one playing, and reaches
        // PodcastService as STOP.
        assertEquals(Arrays.asList("PodcastService STOP"), session("onMediaButton", new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)), 0, null));
        assertEquals(Arrays.asList("PodcastService PLAY"), session("onPlay"));
        assertEquals(Arrays.asList("PodcastService STOP"), session("onPause"));
        // onPause leaves the service's player in place, paused.
        assertFalse(player().isPlaying());
    }
}
