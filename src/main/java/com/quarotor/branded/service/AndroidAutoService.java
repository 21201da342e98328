/*
 * Serves a media-browse tree to car clients and turns media-session commands into start requests
 * for StreamService, used for the Listen Live entry, or for PodcastService. On creation it takes
 * the media session kept on the application object, creating and storing one if none exists,
 * publishes its token to browsing clients and installs the callback below. The root level offers a
 * browsable Podcasts entry when any playlist is stored, plus a playable Listen Live entry. Deeper
 * levels are built by static PodcastService helpers. Play and stop commands pick their target from
 * the application's current player type and playing flags.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * Custom action names matched in onCustomAction; both are forwarded to PodcastService whatever
     * player is current.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    /**
     * The root id is what onGetRoot hands out; the Podcasts and Listen Live ids name the root's
     * children and come back through onLoadChildren and onPlayFromMediaId.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";

    protected MediaControllerCompat mController;

    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";

    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";

    /**
     * Taken from or stored on the application object, so each service instance drives the same
     * session; set in setupMediaSession and needed by toggleMediaPlaybackState.
     */
    protected MediaSessionCompat mSession;

    private MediaSessionCompat.Token mSessionToken;
    /**
     * Each transport command is mapped onto a service start request. Analytics with the "android
     * auto" source are logged only when Utility.isCarUiMode reports car mode, and always as a
     * streaming player event, even when PodcastService is the target.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback =
            new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    super.onPlay();
                    System.out.println("PLAY");

                    resumeAndroidAuto();

                    if (Utility.isCarUiMode(AndroidAutoService.this)) {
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play",
                                "android auto", AndroidAutoService.this);
                    }
                }

                @Override
                public void onPause() {
                    super.onPause();
                    System.out.println("PAUSE");

                    stopAndroidAuto();

                    if (Utility.isCarUiMode(AndroidAutoService.this)) {
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause",
                                "android auto", AndroidAutoService.this);
                    }

                }

                @Override
                public void onStop() {
                    super.onStop();
                    System.out.println("STOP");

                    stopAndroidAuto();

                    // Stop is treated like pause and logged as "pause"; no separate stop event is
                    // recorded.
                    if (Utility.isCarUiMode(AndroidAutoService.this)) {
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause",
                                "android auto", AndroidAutoService.this);
                    }

                }

                @Override
                public void onPlayFromMediaId(String mediaId, Bundle extras) {
                    super.onPlayFromMediaId(mediaId, extras);
                    System.out.println("PLAY FROM MEDIA ID: " + mediaId);

                    // The media id decides between the live stream and a stored podcast; see
                    // playAndroidAuto.
                    playAndroidAuto(mediaId);

                    if (Utility.isCarUiMode(AndroidAutoService.this)) {
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play",
                                "android auto", AndroidAutoService.this);
                    }

                }

                @Override
                public void onPlayFromSearch(String query, Bundle extras) {
                    super.onPlayFromSearch(query, extras);
                    System.out.println("PLAY FROM SEARCH");

                    // The search query is not used; a search request just resumes the current
                    // player.
                    resumeAndroidAuto();

                    if (Utility.isCarUiMode(AndroidAutoService.this)) {
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play",
                                "android auto", AndroidAutoService.this);
                    }


                }

                @Override
                public void onCustomAction(String action, Bundle extras) {
                    super.onCustomAction(action, extras);

                    Intent serviceIntent;

                    // Unrecognised action names fall through without effect.
                    if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                        serviceIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                        serviceIntent.setAction("com.quarotor.xxl.ACTION_PLAYER_BACKWARD");
                        // A refused start request is printed instead of being thrown out of the
                        // session callback; the other service starts below do the same.
                        try {
                            ContextCompat.startForegroundService(AndroidAutoService.this, serviceIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                        serviceIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                        serviceIntent.setAction("com.quarotor.xxl.ACTION_PLAYER_FORWARD");
                        try {
                            ContextCompat.startForegroundService(AndroidAutoService.this, serviceIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

                    // Returns true only for a handled key-down of play/pause, stop, play or pause.
                    // Anything else, including key-up events, other keys or a missing session,
                    // returns false, so the press counts as unhandled.
                    if (mSession != null) {
                        if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                            KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                            // Only the down event acts, so one press triggers one command instead
                            // of two.
                            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                                int keyCode = event.getKeyCode();

                                if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {

                                    // Play/pause toggles on whichever player is playing, and is
                                    // logged with the lock screen source rather than the car
                                    // source.
                                    if (BrandedApplication.getContext().isPlaying() || BrandedApplication.getContext().isPodcastPlaying()) {
                                        // For example, a playing podcast with the stream idle
                                        // leads here, and stopAndroidAuto then stops the podcast
                                        // if PODCASTS is the current player.
                                        stopAndroidAuto();
                                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause",
                                                "lock screen", AndroidAutoService.this);
                                    } else {
                                        resumeAndroidAuto();
                                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play",
                                                "lock screen", AndroidAutoService.this);
                                    }
                                    return true;
                                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                                    // The dedicated stop, play and pause keys act directly and log
                                    // no analytics.
                                    stopAndroidAuto();
                                    return true;
                                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                                    resumeAndroidAuto();
                                    return true;
                                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                                    stopAndroidAuto();
                                    return true;
                                }
                            }
                        }
                    }
                    return false;
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();

        // The token is published during creation because MediaBrowserServiceCompat needs it before
        // clients connect.
        setupMediaSession();

    }

    private void setupMediaSession() {

        ComponentName mediaButtonReceiver = new
                ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent intent = PendingIntent.getBroadcast(this, 0,
                    new Intent(Intent.ACTION_MEDIA_BUTTON),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            PendingIntent intent = PendingIntent.getBroadcast(this, 0,
                    new Intent(Intent.ACTION_MEDIA_BUTTON),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Reusing the session stored on the application means a recreated service keeps driving
        // the same session. Only a creation with nothing stored builds a new one and stores it.
        if (BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session");
            BrandedApplication.getContext().setmSession(mSession);

        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }

        mController = new MediaControllerCompat(this, mSession.getSessionToken());
        // These flags let the session receive media buttons and transport controls, and activating
        // it makes it eligible to receive them.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);
        mSessionToken = mSession.getSessionToken();
        setSessionToken(mSessionToken);

        // Installed last; on a reused session this replaces the earlier callback, so commands
        // reach this service instance.
        mSession.setCallback(mMediaSessionCallback);

    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every caller receives the same root id and no extras.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // The realm is opened for every parent id. The root branch closes it itself, while the
        // other branches hand it to the PodcastService helpers together with the title-sorted
        // playlists and the result, and do not close it here.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<PodcastPlaylist> playlists = realm.where(PodcastPlaylist.class)
                .findAll().sort("title", Sort.ASCENDING);

        if (parentId.equals(ROOT_MEDIA_ID)) {

            // The browsable Podcasts folder appears only when at least one playlist is stored, and
            // Listen Live is always added after it. With zero playlists, the root holds just
            // Listen Live.
            if (playlists.size() > 0) {
                MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder();
                descriptionBuilder.setMediaId(PODCASTS_MEDIA_ID);
                descriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                descriptionBuilder.setTitle("Podcasts");
                mediaItems.add(new MediaBrowserCompat.MediaItem(descriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }

            MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder();
            descriptionBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
            descriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
            descriptionBuilder.setTitle("Listen Live");
            mediaItems.add(new MediaBrowserCompat.MediaItem(descriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

            // Closed before sending, since the root items hold only strings and bitmaps and
            // reference no Realm object.
            realm.close();

            result.sendResult(mediaItems);

        } else if (parentId.equals(PODCASTS_MEDIA_ID)) {

            // The Podcasts folder's children come from a PodcastService helper that is given the
            // sorted playlists.
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlists, mediaItems, AndroidAutoService.this);

        } else {

            // Any other parent id goes unchanged to the podcast-item helper.
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, AndroidAutoService.this);

        }

    }

    /**
     * The Listen Live id starts the stream. Any other id is looked up as a podcastId in Realm, and
     * an id with no match does nothing.
     */
    private void playAndroidAuto(String mediaId) {

        Intent serviceIntent;

        if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");
            serviceIntent = new Intent(this, StreamService.class);
            serviceIntent.setAction("com.quarotor.xxl.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            Realm realm = Realm.getDefaultInstance();

            Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
            if (podcast != null) {
                // The selection is stored on the application by URL. The PLAY_REMOTE command is
                // sent only if the application then reports a selected podcast.
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");
                    serviceIntent = new Intent(this, PodcastService.class);
                    serviceIntent.setAction("com.quarotor.xxl.ACTION_PLAYER_PLAY_REMOTE");
                    try {
                        ContextCompat.startForegroundService(this, serviceIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Closed on both the found and the not-found paths.
            realm.close();

        }

    }

    /**
     * Resume targets PodcastService only when the current player is PODCASTS; any other value,
     * null included, resumes the live stream.
     */
    private void resumeAndroidAuto() {
        Intent serviceIntent;
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            serviceIntent = new Intent(this, PodcastService.class);
            serviceIntent.setAction("com.quarotor.xxl.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            serviceIntent = new Intent(this, StreamService.class);
            serviceIntent.setAction("com.quarotor.xxl.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stop goes only to the current player, and only while it reports playing. For example, with
     * PODCASTS current and the podcast not playing, nothing is sent, even if the stream is
     * playing.
     */
    private void stopAndroidAuto() {
        Intent serviceIntent;

        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            serviceIntent = new Intent(this, PodcastService.class);
            serviceIntent.setAction("com.quarotor.xxl.ACTION_PLAYER_STOP");
            try {
                ContextCompat.startForegroundService(this, serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            serviceIntent = new Intent(this, StreamService.class);
            serviceIntent.setAction("com.quarotor.xxl.ACTION_PLAYER_STOP");
            try {
                ContextCompat.startForegroundService(this, serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Publishes a state with a single allowed action. Playing offers pause; otherwise it offers
     * play, with state STOPPED instead of PAUSED, position 0 and speed 1 in both cases. It must
     * run after setupMediaSession, because it writes to mSession.
     */
    protected void toggleMediaPlaybackState(boolean isPlaying) {

        PlaybackStateCompat playbackState;

        if (isPlaying) {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PAUSE)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1).build();
        } else {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0L, 1).build();
        }
        mSession.setPlaybackState(playbackState);

    }

    /**
     * Accepts only media button broadcasts that carry a key event, keeps the latest event in a
     * field, prints its action and aborts further delivery, which only has an effect on ordered
     * broadcasts.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {
        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
                return; // does nothing if not talking about media buttons

            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            this.event = event;
            if (event == null) {
                return;
            }

            try {
                System.out.println(event.getAction());
            } catch (Exception e) {

            }

            abortBroadcast(); //stop the broadcast so other receivers do not get it.

        }
    }

}
