package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * Holds what the services and receivers share: the one media session, the players' state and the
 * podcast the user selected.
 */
public class BrandedApplication extends Application {

    public enum PlayerType {
        LISTENLIVE,
        PODCASTS
    }

    /**
     * Set in onCreate, so it is null until the application is created. Services and receivers
     * reach the shared state through it.
     */
    private static BrandedApplication context;

    private MediaSessionCompat mSession;

    private boolean playing;
    private boolean podcastPlaying;
    /**
     * Stays LISTENLIVE until a player starts playing. Pausing a player never changes it.
     */
    private PlayerType currentPlayer = PlayerType.LISTENLIVE;

    private String selectedPodcastURL;

    private Realm realm;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Realm.init(this);
        // A single Realm opened on the thread that creates the application. getSelectedPodcast
        // queries it on every call.
        realm = Realm.getDefaultInstance();
    }

    public static BrandedApplication getContext() {
        return context;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    /**
     * The session lives here rather than in a service, so a recreated service reuses it instead of
     * making a second one.
     */
    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    /** Read from Realm by its URL each time: null when none is selected or it is no longer stored. */
    public Podcast getSelectedPodcast() {
        if (selectedPodcastURL == null) {
            return null;
        }
        return realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
    }
}
