/*
 * Drives the player services and AndroidAutoService together under Robolectric. Each test connects
 * a MediaBrowserCompat to a created AndroidAutoService and calls its media session through
 * reflection as a controller would. It then takes the service start that the session asked for
 * from the shadow application's queue and runs it as the system would, either building the service
 * or calling onStartCommand on the running one. Shadow players, shadow logs and the application's
 * shared flags are checked afterwards.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Service;
import android.app.UiModeManager;
import android.content.*;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.*;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.*;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;

import org.junit.*;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.*;

// The jobs as the car and the lock screen drive them; a started service is run as the host does.
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    /**
     * Every data source the shadow players load lives under this base.
     */
    static final String HOST = "http://127.0.0.1:8000/";
    final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();
    AndroidAutoService service;
    MediaBrowserCompat browser;

    @Before
    public void connect() {
        // Each listed path gets a 60000 ms duration and no preparation delay, so a prepared player
        // starts as soon as the looper runs.
        for (String path : new String[]{"live", "p1", "p2", "s2"})
            ShadowMediaPlayer.addMediaInfo(toDataSource(HOST + path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ComponentName component = new ComponentName(app, AndroidAutoService.class);
        Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component);
        service = Robolectric.buildService(AndroidAutoService.class, intent).create().get();
        // Makes a bind to this component return the created service's binder, so the browser talks
        // to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(intent));
        browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        idle();
        // Drops starts made while connecting, so a test's first started() sees only the starts it
        // caused.
        shadowOf(app).clearStartedServices();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Playlist b is stored before a, yet the browse test expects a then b; p3 belongs to b.
     */
    static void storePodcasts() {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.copyToRealm(new PodcastPlaylist("b", "Beta"));
            realm.copyToRealm(new PodcastPlaylist("a", "Alpha"));
            realm.copyToRealm(new Podcast("p1", "One", HOST + "p1", "a"));
            realm.copyToRealm(new Podcast("p2", "Two", HOST + "p2", "a"));
            realm.copyToRealm(new Podcast("p3", "Three", HOST + "p3", "b"));
        });
    }

    // Each child as "mediaId:title", "/" marking a browsable one.
    List<String> children(String parentMediaId) {
        List<String> children = new ArrayList<>();
        // The callback fills the list only once the looper is idled. Unsubscribing afterwards lets
        // a later call for the same id subscribe afresh.
        browser.subscribe(parentMediaId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                for (MediaBrowserCompat.MediaItem item : items)
                    children.add(item.getMediaId() + ":" + item.getDescription().getTitle() + (item.isBrowsable() ? "/" : ""));
            }
        });
        idle();
        browser.unsubscribe(parentMediaId);
        return children;
    }

    // Calls the media session's callback as a controller does.
    void callback(String method, ClassParameter<?>... args) {
        // The session stub's methods take the caller's package, pid and uid before their own
        // arguments, so these three are prepended, with "car" as the package name.
        List<ClassParameter<?>> all = new ArrayList<>(List.of(from(String.class, "car"), from(int.class, Process.myPid()), from(int.class, Process.myUid())));
        all.addAll(Arrays.asList(args));
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(service.mSession.getMediaSession(), "mCbStub"), method, all.toArray(new ClassParameter<?>[0]));
        idle();
    }

    void playFromMediaId(String mediaId) {
        callback("onPlayFromMediaId", from(String.class, mediaId), from(Bundle.class, null));
    }

    static Intent started(Class<?> serviceClass, String action) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The class name and action are compared in one string, so a failure shows both; callers
        // pass the action without its com.quarotor.wdea. prefix.
        assertEquals(serviceClass.getName() + " com.quarotor.wdea." + action, intent.getComponent().getClassName() + " " + intent.getAction());
        return intent;
    }

    static <T extends Service> T run(Class<T> serviceClass, String action) {
        // Builds a fresh service from the started intent, then calls create and one start command
        // with startId 1, as for a service not yet running.
        T started = Robolectric.buildService(serviceClass, started(serviceClass, action)).create().startCommand(0, 1).get();
        idle();
        return started;
    }

    // Runs the next started command on a running service.
    static void run(Service running, String action) {
        // The same instance handles the command, so it keeps its mediaPlayer between commands.
        running.onStartCommand(started(running.getClass(), action), 0, 2);
        idle();
    }

    static ShadowMediaPlayer player(Service running) {
        // Reads the private mediaPlayer field by reflection, so it is used only while the service
        // holds a player.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(running, "mediaPlayer"));
    }

    static void assertPlays(Service running, String path) {
        assertEquals(toDataSource(HOST + path), player(running).getDataSource());
        // STARTED means the prepared listener from Utility.play has already run, which depends on
        // the idle inside run.
        assertEquals(ShadowMediaPlayer.State.STARTED, player(running).getState());
    }

    static void tapNotificationAction(Service running) throws Exception {
        // Sends the notification's single action; the receiver it reaches starts the service,
        // which the caller then picks up with run.
        shadowOf(running).getLastForegroundNotification().actions[0].actionIntent.send();
        idle();
    }

    static List<String> analytics() {
        List<String> events = new ArrayList<>();
        // Each entry is a message logged under the FirebaseAnalytics tag, in order: an event name
        // followed by its bundle.
        ShadowLog.getLogsForTag("FirebaseAnalytics").forEach(log -> events.add(log.msg));
        return events;
    }

    @Test
    public void everyClientGetsTheRootAndOneSharedSession() {
        assertEquals("rootMediaId", browser.getRoot());
        assertEquals(app.getmSession().getSessionToken(), browser.getSessionToken());
        // A separately created instance gets the same session object, so all instances share one
        // session.
        assertSame(service.mSession, Robolectric.buildService(AndroidAutoService.class).create().get().mSession);
    }

    @Test
    public void brandedTreeShowsPodcastsOnlyWhenAPlaylistIsStored() {
        assertEquals(List.of("listenLiveMediaId:Listen Live"), children("rootMediaId"));
        storePodcasts();
        assertEquals(List.of("listenLiveMediaId:Listen Live", "podcastsMediaId:Podcasts/"), children("rootMediaId"));
        // Playlists come back as a then b, each browsable, though b was stored first.
        assertEquals(List.of("a:Alpha/", "b:Beta/"), children("podcastsMediaId"));
        assertEquals(List.of("p1:One", "p2:Two"), children("a"));
    }

    @Test
    public void radiopupTreeListsStationsAndPlaysTheChosenOne() {
        // CALLS_REAL_METHODS keeps every other Utility method real; closing the try restores the
        // real flag for later tests.
        try (MockedStatic<Utility> utility = Mockito.mockStatic(Utility.class, Mockito.CALLS_REAL_METHODS)) {
            utility.when(Utility::isRadiopup).thenReturn(true);
            Realm.getDefaultInstance().executeTransaction(realm -> {
                realm.copyToRealm(new Station("s1", "WDEA", "Bangor", "News", HOST + "s1", false));
                realm.copyToRealm(new Station("s2", "WGAN", "Portland", "News", HOST + "s2", true));
                realm.copyToRealm(new Station("s3", "WKIT", "Bangor", "Rock", HOST + "s3", false));
            });

            assertEquals(List.of("marketsMediaId:Browse A-Z/", "genresMediaId:Genres/", "favoritesMediaId:Favorites/"), children("rootMediaId"));
            // Bangor is listed once though two stations have it; genres likewise give News once
            // for s1 and s2.
            assertEquals(List.of("Bangor:Bangor/", "Portland:Portland/"), children("marketsMediaId"));
            assertEquals(List.of("News:News/", "Rock:Rock/"), children("genresMediaId"));
            assertEquals(List.of("s1:WDEA", "s3:WKIT"), children("Bangor"));
            assertEquals(List.of("s1:WDEA", "s2:WGAN"), children("News"));
            assertEquals(List.of("s2:WGAN"), children("favoritesMediaId"));

            playFromMediaId("s2");
            // Choosing s2 stores its stream URL, so StreamService plays the s2 path instead of its
            // fallback.
            assertPlays(run(StreamService.class, "ACTION_PLAYER_PLAY"), "s2");
        }
    }

    @Test
    public void playFromCarStartsListenLiveOrAKnownPodcast() {
        storePodcasts();
        playFromMediaId("listenLiveMediaId");
        assertPlays(run(StreamService.class, "ACTION_PLAYER_PLAY"), "live");
        assertTrue(app.isPlaying());
        playFromMediaId("unknown");
        // An id that is neither Listen Live nor a stored podcast starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        playFromMediaId("p2");
        assertPlays(run(PodcastService.class, "ACTION_PLAYER_PLAY_REMOTE"), "p2");
        assertTrue(app.isPodcastPlaying());
    }

    @Test
    public void carStopsOnlyAPlayingPlayerAndLogsOnlyInCarMode() {
        callback("onPause");
        assertNull(shadowOf(app).getNextStartedService());
        callback("onPlay");
        run(StreamService.class, "ACTION_PLAYER_PLAY");
        // Outside car UI mode, the play command logs no event.
        assertEquals(List.of(), analytics());

        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        callback("onStop");
        run(StreamService.class, "ACTION_PLAYER_STOP");
        assertFalse(app.isPlaying());
        assertEquals(List.of("streaming_player Bundle[{action=pause, source=android auto}]"), analytics());
    }

    @Test
    public void podcastJumpsThirtySecondsAndCarPausesAndResumesIt() {
        storePodcasts();
        playFromMediaId("p1");
        PodcastService podcasts = run(PodcastService.class, "ACTION_PLAYER_PLAY_REMOTE");
        callback("onCustomAction", from(String.class, "jumpForward30"), from(Bundle.class, null));
        run(podcasts, "ACTION_PLAYER_FORWARD");
        // From 0 ms, forward gives 0 + 30000 = 30000 and back gives max(0, 30000 - 30000) = 0. The
        // raw position ignores time elapsed while playing.
        assertEquals(30000, player(podcasts).getCurrentPositionRaw());
        callback("onCustomAction", from(String.class, "jumpBack30"), from(Bundle.class, null));
        run(podcasts, "ACTION_PLAYER_BACKWARD");
        assertEquals(0, player(podcasts).getCurrentPositionRaw());

        callback("onPause");
        run(podcasts, "ACTION_PLAYER_STOP");
        assertEquals(ShadowMediaPlayer.State.PAUSED, player(podcasts).getState());
        callback("onPlay");
        // A plain PLAY on the paused player resumes it without rebuilding it, so p1 is still the
        // source.
        run(podcasts, "ACTION_PLAYER_PLAY");
        assertPlays(podcasts, "p1");
    }

    void playPauseButton(int action) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        callback("onMediaButton", from(Intent.class, intent), from(int.class, 0), from(ResultReceiver.class, null));
    }

    @Test
    public void playPauseButtonTogglesOnKeyDownOnly() {
        // A key-up alone starts nothing; only key-down toggles.
        playPauseButton(KeyEvent.ACTION_UP);
        assertNull(shadowOf(app).getNextStartedService());
        playPauseButton(KeyEvent.ACTION_DOWN);
        StreamService stream = run(StreamService.class, "ACTION_PLAYER_PLAY");
        playPauseButton(KeyEvent.ACTION_DOWN);
        run(stream, "ACTION_PLAYER_STOP");
        assertFalse(app.isPlaying());

        storePodcasts();
        playFromMediaId("p1");
        PodcastService podcasts = run(PodcastService.class, "ACTION_PLAYER_PLAY_REMOTE");
        // With the podcast as the current player, key-down stops the podcast service, not the
        // stream.
        playPauseButton(KeyEvent.ACTION_DOWN);
        run(podcasts, "ACTION_PLAYER_STOP");
        assertFalse(app.isPodcastPlaying());
    }

    @Test
    public void lockScreenStopsAndPlaysTheLiveStream() throws Exception {
        callback("onPlay");
        StreamService stream = run(StreamService.class, "ACTION_PLAYER_PLAY");
        tapNotificationAction(stream);
        run(stream, "ACTION_PLAYER_STOP");
        assertFalse(app.isPlaying());
        // After the stop, the button reads Play, so the same tap now restarts the stream.
        tapNotificationAction(stream);
        run(stream, "ACTION_PLAYER_PLAY");
        assertPlays(stream, "live");
        assertEquals(List.of("streaming_player Bundle[{action=pause, source=lock screen}]",
                "streaming_player Bundle[{action=play, source=lock screen}]"), analytics());
    }

    @Test
    public void lockScreenReachesThePodcastOnlyWhenOneIsSelected() throws Exception {
        storePodcasts();
        // This URL matches no stored podcast, so the selection is null and the receiver starts no
        // service.
        app.setSelectedPodcastURL(HOST + "unknown");
        app.sendBroadcast(new Intent("com.quarotor.wdea.BROADCAST_PLAYER_PLAY").setClass(app, NotificationPodcastPlayerBroadcastReceiver.class));
        idle();
        assertNull(shadowOf(app).getNextStartedService());

        playFromMediaId("p1");
        PodcastService podcasts = run(PodcastService.class, "ACTION_PLAYER_PLAY_REMOTE");
        tapNotificationAction(podcasts);
        run(podcasts, "ACTION_PLAYER_STOP");
        assertFalse(app.isPodcastPlaying());
        tapNotificationAction(podcasts);
        run(podcasts, "ACTION_PLAYER_PLAY");
        assertTrue(app.isPodcastPlaying());
        assertEquals(4, analytics().size());
    }

    @Test
    public void toggleMediaPlaybackStatePublishesPlayingOrStopped() {
        service.toggleMediaPlaybackState(true);
        PlaybackStateCompat state = service.mController.getPlaybackState();
        // Playing publishes STATE_PLAYING with pause as the only action; stopped publishes
        // STATE_STOPPED with only play.
        assertEquals(PlaybackStateCompat.STATE_PLAYING + " " + PlaybackStateCompat.ACTION_PAUSE, state.getState() + " " + state.getActions());
        service.toggleMediaPlaybackState(false);
        state = service.mController.getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_STOPPED + " " + PlaybackStateCompat.ACTION_PLAY, state.getState() + " " + state.getActions());
    }

    @Test
    public void mediaButtonReceiverAbortsOnlyBroadcastsWithAKeyEvent() {
        List<Intent> reached = new ArrayList<>();
        IntentFilter first = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // Priority 1 makes this receiver run before the other one in an ordered broadcast.
        first.setPriority(1);
        app.registerReceiver(service.new MediaButtonIntentReceiver(), first);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reached.add(intent);
            }
        }, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));

        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)), null);
        idle();
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON), null);
        idle();
        // The keyed broadcast was aborted before reaching the second receiver; only the keyless
        // one got through.
        assertEquals(1, reached.size());
        assertFalse(reached.get(0).hasExtra(Intent.EXTRA_KEY_EVENT));
    }
}
