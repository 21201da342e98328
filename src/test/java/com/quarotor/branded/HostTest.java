/*
 * Base for the Robolectric tests. Before each test it takes the manifest's application, registers
 * the stream URL with ShadowMediaPlayer and creates AndroidAutoService. Tests then act as the
 * system would: they broadcast to receivers, call the session's binder callback or browse with a
 * real MediaBrowserCompat. They call drive to run whatever services those actions started. running
 * keeps one controller per service class, so later intents reach the same instance and the same
 * MediaPlayer. events reads analytics back from the log, and seed with the factories fills Realm.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;
import io.realm.RealmObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Plays the host: the application from the manifest, the car's service, started services and the session. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    protected BrandedApplication app;
    protected AndroidAutoService car;
    /**
     * Keyed by the service's full class name and filled only by drive; subclasses read the live
     * service instance from it.
     */
    protected final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    @Before
    public void startHost() {
        app = (BrandedApplication) RuntimeEnvironment.getApplication();
        // The stream URL gets media info so that ShadowMediaPlayer can prepare it: a duration of
        // 3600000 ms (one hour) and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        car = Robolectric.setupService(AndroidAutoService.class);
    }

    /** Delivers what is pending and runs each started service, one instance per class; returns what was started. */
    @SuppressWarnings("unchecked")
    protected List<String> drive() throws Exception {
        List<String> started = new ArrayList<>();
        // Idles first so that pending broadcasts reach their receivers, which may start services.
        shadowOf(Looper.getMainLooper()).idle();
        // Runs until no started intent remains. A command may start further services, for example
        // a podcast PLAY sending STOP to StreamService, and those are handled in the same loop in
        // start order.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // Entries read "SimpleName ACTION": StreamService with
            // com.quarotor.xxl.ACTION_PLAYER_STOP becomes "StreamService STOP". Actions without
            // that prefix keep their full text.
            started.add(name.replaceAll(".*\\.", "") + " " + intent.getAction().replace("com.quarotor.xxl.ACTION_PLAYER_", ""));
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
            // computeIfAbsent creates each service once and reuses it, so its player survives
            // between commands; startCommand gets flags 0 and startId 1.
            running.computeIfAbsent(name, n -> Robolectric.buildService(type).create()).withIntent(intent).startCommand(0, 1);
            // Idles after each command so that prepared callbacks and queued broadcasts run before
            // the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return started;
    }

    /** Calls the media session as the system does when a controller sends a command. */
    protected List<String> session(String command, Object... args) throws Exception {
        // mCbStub is the framework session's binder callback; invoking it reaches the session
        // callback the way a remote controller would.
        Object stub = ReflectionHelpers.getField(app.getmSession().getMediaSession(), "mCbStub");
        // The arguments are laid out as the package name, then two zero ints, then args from index
        // 3. For example, session("onPlayFromMediaId", "e1", null) passes (package, 0, 0, "e1",
        // null).
        Object[] all = new Object[args.length + 3];
        all[0] = app.getPackageName();
        System.arraycopy(args, 0, all, 3, args.length);
        all[1] = 0;
        all[2] = 0;
        // Matched by name only; a name with no match invokes nothing, but drive still runs.
        for (Method method : ISessionCallback.class.getMethods()) {
            if (method.getName().equals(command)) {
                method.invoke(stub, all);
            }
        }
        return drive();
    }

    protected int playbackState() {
        // Read through the session's own controller, so it shows the last state the services set.
        return app.getmSession().getController().getPlaybackState().getState();
    }

    protected List<String> events() {
        // Each message logged under this tag counts as one event, in log order.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    protected void seed(RealmObject... objects) {
        // One transaction stores all objects; copyToRealm stores copies, so later changes to the
        // passed objects do not reach Realm.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            for (RealmObject object : objects) {
                realm.copyToRealm(object);
            }
        });
    }

    protected static PodcastPlaylist playlist(String id, String title) {
        PodcastPlaylist playlist = new PodcastPlaylist();
        playlist.id = id;
        playlist.title = title;
        return playlist;
    }

    /** A podcast whose audio ShadowMediaPlayer can play, ten minutes long. */
    protected static Podcast podcast(String podcastId, String title, String playlistId) {
        Podcast podcast = new Podcast();
        podcast.podcastId = podcastId;
        podcast.title = title;
        podcast.playlistId = playlistId;
        // Each id gets its own URL and its own media info; the delay of 0 lets it prepare at once.
        podcast.podcastURL = "http://127.0.0.1:8000/" + podcastId + ".mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(podcast.podcastURL), new ShadowMediaPlayer.MediaInfo(600000, 0));
        return podcast;
    }

    /** The car's browse tree through a real MediaBrowserCompat client, as "mediaId title" lines. */
    protected List<String> browse(String parentId) {
        ComponentName component = new ComponentName(app, AndroidAutoService.class);
        // bindService for this component returns the already created car service's binder, so the
        // browser does not create a new service.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                car.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        // The connect and subscribe steps complete only when the main looper is idled, hence the
        // idle after each.
        browser.connect();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> children = new ArrayList<>();
        // A null parent browses the root. Items are recorded in the order the service sends them,
        // with " icon" only where the description holds a bitmap.
        browser.subscribe(parentId == null ? browser.getRoot() : parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) {
                for (MediaBrowserCompat.MediaItem item : items) {
                    children.add(item.getMediaId() + " " + item.getDescription().getTitle()
                            + (item.isBrowsable() ? " browsable" : " playable")
                            + (item.getDescription().getIconBitmap() != null ? " icon" : ""));
                }
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Disconnecting ends the binding, so the next browse connects afresh.
        browser.disconnect();
        return children;
    }
}
