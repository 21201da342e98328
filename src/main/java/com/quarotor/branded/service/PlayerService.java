package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;

import java.io.IOException;

/**
 * What the stream and podcast players share: a MediaPlayer, the foreground notification whose one
 * button broadcasts stop or play to the player's receiver, and reporting each start and stop to
 * the shared media session.
 */
public abstract class PlayerService extends AndroidAutoService {

    private static final String CHANNEL_ID = "player";

    private final Class<?> notificationReceiver;
    private final int notificationId;
    private final int icon;
    private final String title;

    protected MediaPlayer player;
    private boolean playing;

    /**
     * notificationId is both the foreground id and the button's PendingIntent request code. The
     * two players use 1 and 2 so that FLAG_UPDATE_CURRENT does not overwrite one button with the
     * other.
     */
    protected PlayerService(Class<?> notificationReceiver, int notificationId, int icon, String title) {
        this.notificationReceiver = notificationReceiver;
        this.notificationId = notificationId;
        this.icon = icon;
        this.title = title;
    }

    /** Runs the player's action; called after the service is already in the foreground. */
    protected abstract void onAction(String action);

    /** Keeps BrandedApplication's flags true to this player. */
    protected abstract void setPlayingFlags(boolean playing);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the action because a service started with startForegroundService must call
        // startForeground promptly, even when the action does nothing.
        showNotification();
        if (intent != null && intent.getAction() != null) {
            onAction(intent.getAction());
        }
        // A killed player is not restarted by the system.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /** Loads the url and starts playing once it is prepared. */
    protected void load(String url) {
        // Keeps at most one MediaPlayer per service.
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> start());
        player.setOnCompletionListener(mp -> setPlaying(false));
        // Returning true marks the error handled, so the completion listener is not called as
        // well.
        player.setOnErrorListener((mp, what, extra) -> {
            release();
            setPlaying(false);
            return true;
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(getClass().getSimpleName(), "Cannot play " + url, e);
            release();
            setPlaying(false);
        }
    }

    /**
     * Needs a prepared player. It is called from the prepared listener, and on resume after a
     * pause.
     */
    protected void start() {
        player.start();
        setPlaying(true);
    }

    protected void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    protected void setPlaying(boolean playing) {
        this.playing = playing;
        // The flags must be updated first, because the session state below is read from them.
        setPlayingFlags(playing);
        // The session is shared: it stays playing while the other player plays.
        toggleMediaPlaybackState(BrandedApplication.getContext().isPlaying()
                || BrandedApplication.getContext().isPodcastPlaying());
        showNotification();
    }

    /** Sends an action to the other player, as the receivers and AndroidAutoService do. */
    protected void startPlayer(Class<?> service, String action) {
        ContextCompat.startForegroundService(this, new Intent(this, service).setAction(action));
    }

    private void showNotification() {
        // Called on every state change. Creating an existing channel again only updates its name.
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName("Player").build());

        // The button offers the opposite of the current state: Stop while playing, Play otherwise.
        Intent button = new Intent(this, notificationReceiver).setAction(playing
                ? "com.quarotor.xxl.BROADCAST_PLAYER_STOP" : "com.quarotor.xxl.BROADCAST_PLAYER_PLAY");
        PendingIntent buttonIntent = PendingIntent.getBroadcast(this, notificationId, button,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(0, playing ? "Stop" : "Play", buttonIntent)
                .build();
        startForeground(notificationId, notification);
    }
}
