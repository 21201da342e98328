/*
 * Drives the live stream on top of PlayerService. PLAY first sends STOP to PodcastService when a
 * podcast is playing, then loads the stream URL from resources unless a player already exists.
 * STOP releases the player entirely. setPlayingFlags keeps BrandedApplication's playing flag and
 * current player in step with playback.
 */
package com.quarotor.branded.service;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/**
 * Plays the station's live stream: ACTION_PLAYER_PLAY starts it, ACTION_PLAYER_STOP stops it.
 */
public class StreamService extends PlayerService {

    public StreamService() {
        super(NotificationPlayerBroadcastReceiver.class, 1, R.drawable.android_auto_listen_live, "Listen Live");
    }

    @Override
    protected void onAction(String action) {
        if (action.equals("com.quarotor.xxl.ACTION_PLAYER_PLAY")) {
            if (BrandedApplication.getContext().isPodcastPlaying()) {
                startPlayer(PodcastService.class, "com.quarotor.xxl.ACTION_PLAYER_STOP");
            }
            // An existing player is already preparing or playing, so a repeated PLAY neither
            // restarts nor reloads; playback begins in PlayerService's prepared callback.
            if (player == null) {
                load(getString(R.string.stream_url));
            }
        } else if (action.equals("com.quarotor.xxl.ACTION_PLAYER_STOP")) {
            // Unlike a podcast pause, this releases the player, so the next PLAY loads the stream
            // again.
            release();
            setPlaying(false);
        }
    }

    @Override
    protected void setPlayingFlags(boolean playing) {
        BrandedApplication.getContext().setPlaying(playing);
        // Only a start makes LISTENLIVE current; stopping leaves the current player unchanged.
        if (playing) {
            BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        }
    }
}
