/*
 * Tests the live stream path on HostTest. It covers lock-screen broadcasts and the notification's
 * own button, session calls from the car in car UI mode, and session calls and media buttons
 * outside car mode. Each test checks which services drive reports as started, BrandedApplication's
 * playing flag and current player, and the session's playback state. It also checks the
 * notification button's title and the analytics events logged, whose source differs between lock
 * screen and android auto.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.UiModeManager;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.service.StreamService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class StreamTest extends HostTest {

    private Notification notification() {
        // The last notification the running StreamService put in the foreground; its first action
        // is the play or stop button.
        return shadowOf(running.get(StreamService.class.getName()).get()).getLastForegroundNotification();
    }

    private List<String> key(int action, int keyCode) throws Exception {
        return session("onMediaButton", new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)), 0, null);
    }

    @Test
    public void lockScreenButtonsStartAndStopTheStream() throws Exception {
        // PLAY goes to the stream's receiver, which starts StreamService with PLAY, as drive
        // reports.
        app.sendBroadcast(new Intent(app, NotificationPlayerBroadcastReceiver.class)
                .setAction("com.quarotor.xxl.BROADCAST_PLAYER_PLAY"));

        assertEquals(Arrays.asList("StreamService PLAY"), drive());
        assertTrue(app.isPlaying());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app.getCurrentPlayer());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState());
        // While the stream plays, the button offers Stop.
        assertEquals("Stop", notification().actions[0].title);

        // Sending the button's PendingIntent broadcasts stop to the receiver, as a tap would.
        notification().actions[0].actionIntent.send();

        assertEquals(Arrays.asList("StreamService STOP"), drive());
        assertFalse(app.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, playbackState());
        // After the stop, the button flips to Play.
        assertEquals("Play", notification().actions[0].title);
        // Both events come through the lock-screen path, tracked as play then pause.
        assertEquals(Arrays.asList("streaming_player action=play source=lock screen",
                "streaming_player action=pause source=lock screen"), events());
    }

    @Test
    public void theCarPlaysListenLiveAndItsControlsStopAndResumeIt() throws Exception {
        // With car UI mode on, session commands are tracked with source android auto.
        app.getSystemService(UiModeManager.class).enableCarMode(0);

        assertEquals(Arrays.asList("StreamService PLAY"), session("onPlayFromMediaId", "listenLiveMediaId", null));
        assertTrue(app.isPlaying());
        assertEquals(Arrays.asList("StreamService STOP"), session("onPause"));
        // A search play with the query radio also starts the stream.
        assertEquals(Arrays.asList("StreamService PLAY"), session("onPlayFromSearch", "radio", null));
        // onStop sends the same STOP as onPause, and each is logged as pause.
        assertEquals(Arrays.asList("StreamService STOP"), session("onStop"));
        assertEquals(Arrays.asList("StreamService PLAY"), session("onPlay"));
        assertEquals(Arrays.asList("streaming_player action=play source=android auto",
                "streaming_player action=pause source=android auto",
                "streaming_player action=play source=android auto",
                "streaming_player action=pause source=android auto",
                "streaming_player action=play source=android auto"), events());
    }

    @Test
    public void controlsOutsideTheCarAreNotTrackedAndAStopWithNothingPlayingStartsNothing() throws Exception {
        // Outside car mode, a pause with nothing playing starts no service.
        assertEquals(Collections.emptyList(), session("onPause"));
        // A STOP key with nothing playing also starts nothing.
        assertEquals(Collections.emptyList(), key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        assertEquals(Arrays.asList("StreamService PLAY"), session("onPlay"));
        // None of these commands outside car mode are tracked.
        assertEquals(Collections.emptyList(), events());
    }

    @Test
    public void mediaButtonsActOnKeyDownOnly() throws Exception {
        // Keys act on ACTION_DOWN, and PLAY_PAUSE toggles according to whether the stream plays.
        assertEquals(Arrays.asList("StreamService PLAY"), key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // The matching key up starts nothing.
        assertEquals(Collections.emptyList(), key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(Arrays.asList("StreamService STOP"), key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(Arrays.asList("StreamService PLAY"), key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertEquals(Arrays.asList("StreamService STOP"), key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertEquals(Arrays.asList("StreamService PLAY"), key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertEquals(Arrays.asList("StreamService STOP"), key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        assertFalse(app.isPlaying());
        // Six commands run, but only two events are logged, both under lock screen.
        assertEquals(Arrays.asList("streaming_player action=play source=lock screen",
                "streaming_player action=pause source=lock screen"), events());
    }
}
