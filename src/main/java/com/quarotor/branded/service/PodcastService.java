/*
 * Drives podcast playback on top of PlayerService: onAction maps each intent action to loading,
 * resuming, pausing or seeking the MediaPlayer. Before loading or resuming, it sends STOP to
 * StreamService when the stream's flag says it is playing, so only one player sounds at a time.
 * setPlayingFlags keeps BrandedApplication's podcastPlaying flag and current player in step with
 * playback. Two static helpers turn Realm playlists and podcasts into MediaItems for the car, send
 * them through the Result and then close the Realm that was passed in.
 */
package com.quarotor.branded.service;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * Plays the podcast selected in BrandedApplication: PLAY_REMOTE plays it from its start, PLAY
 * resumes it, STOP pauses it and BACKWARD / FORWARD move it 30 seconds. Also builds the car's
 * podcast folders.
 */
public class PodcastService extends PlayerService {

    private static final int JUMP_MS = 30000;

    public PodcastService() {
        super(NotificationPodcastPlayerBroadcastReceiver.class, 2, R.drawable.android_auto_podcasts, "Podcasts");
    }

    @Override
    protected void onAction(String action) {
        switch (action) {
            // Always reloads from the start, even when a podcast is already loaded, because load
            // releases the old player first.
            case "com.quarotor.xxl.ACTION_PLAYER_PLAY_REMOTE":
                playSelectedPodcast();
                break;
            case "com.quarotor.xxl.ACTION_PLAYER_PLAY":
                // With no player yet, or after an error released it, PLAY behaves like
                // PLAY_REMOTE; otherwise a paused player resumes at its position without
                // reloading. A PLAY while already playing does nothing.
                if (player == null) {
                    playSelectedPodcast();
                } else if (!player.isPlaying()) {
                    stopStream();
                    start();
                }
                break;
            case "com.quarotor.xxl.ACTION_PLAYER_STOP":
                // Pausing keeps the player and its position so that a later PLAY resumes; a STOP
                // while nothing plays changes no flags and no session state.
                if (player != null && player.isPlaying()) {
                    player.pause();
                    setPlaying(false);
                }
                break;
            case "com.quarotor.xxl.ACTION_PLAYER_BACKWARD":
                if (player != null) {
                    // Clamped at 0: at 20000 ms, 20000 - 30000 = -10000 becomes 0; at 40000 ms it
                    // goes to 10000, as the jump test expects.
                    player.seekTo(Math.max(0, player.getCurrentPosition() - JUMP_MS));
                }
                break;
            case "com.quarotor.xxl.ACTION_PLAYER_FORWARD":
                if (player != null) {
                    // Clamped at the duration: for a 600000 ms podcast at 590000, 590000 + 30000 =
                    // 620000 becomes 600000.
                    player.seekTo(Math.min(player.getDuration(), player.getCurrentPosition() + JUMP_MS));
                }
                break;
        }
    }

    private void playSelectedPodcast() {
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        // With no selected podcast, or one no longer in Realm, nothing is loaded and the stream is
        // left alone.
        if (podcast != null) {
            stopStream();
            load(podcast.getPodcastURL());
        }
    }

    /**
     * The stop goes to StreamService as a started intent, not a direct call, and is sent only when
     * BrandedApplication's playing flag is set; otherwise nothing is started.
     */
    private void stopStream() {
        if (BrandedApplication.getContext().isPlaying()) {
            startPlayer(StreamService.class, "com.quarotor.xxl.ACTION_PLAYER_STOP");
        }
    }

    @Override
    protected void setPlayingFlags(boolean playing) {
        BrandedApplication.getContext().setPodcastPlaying(playing);
        // Only a start makes PODCASTS current; a pause or stop leaves the current player as it
        // was.
        if (playing) {
            BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        }
    }

    /**
     * Appends one browsable item per playlist, in the order of the results, to mediaItems (which
     * may already hold other entries), sends the whole list and then closes realm, so callers must
     * not use that Realm afterwards.
     */
    public static void generateAndroidAutoPlaylistItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm,
                                                        RealmResults<PodcastPlaylist> playlists,
                                                        List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        for (PodcastPlaylist playlist : playlists) {
            mediaItems.add(mediaItem(playlist.id, playlist.title, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        result.sendResult(mediaItems);
        realm.close();
    }

    public static void generateAndroidAutoPodcastItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm,
                                                       String parentId, List<MediaBrowserCompat.MediaItem> mediaItems,
                                                       Context context) {
        // Podcasts whose playlistId equals the parent id become playable items keyed by podcastId;
        // an unknown parent sends mediaItems unchanged.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentId).findAll()) {
            mediaItems.add(mediaItem(podcast.podcastId, podcast.title, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        result.sendResult(mediaItems);
        realm.close();
    }

    /**
     * Items carry only id, title and flags, with no icon, so browse reports no icon for folders or
     * podcasts.
     */
    private static MediaBrowserCompat.MediaItem mediaItem(String mediaId, String title, int flags) {
        return new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId).setTitle(title).build(), flags);
    }
}
