/*
 * Serves a browsable media tree to car and other media-browser clients and turns media-session
 * commands into start intents for StreamService or PodcastService. On creation it takes the media
 * session stored on BrandedApplication, or creates and stores one, and publishes its token so
 * clients can connect. The tree has one of two shapes chosen by Utility.isRadiopup(): station
 * folders (markets, genres, favorites) or a live stream plus podcast playlists. Session callbacks
 * read BrandedApplication's current player and playing flags to pick which service gets each play,
 * stop or jump command.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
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
import com.quarotor.branded.helper.StationManager;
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
     * Fixed node ids: onLoadChildren compares parentMediaId against them. In the station tree, any
     * other id goes to the station helper, and in the podcast tree to the podcast helper.
     */
    private static final String GENRES_MEDIA_ID = "genresMediaId";
    private static final String MARKETS_MEDIA_ID = "marketsMediaId";
    public static final String FAVORITES_MEDIA_ID = "favoritesMediaId";
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";

    private MediaSessionCompat.Token mSessionToken;
    /**
     * May be a session shared through BrandedApplication rather than one owned by this service
     * instance.
     */
    protected MediaSessionCompat mSession;
    protected MediaControllerCompat mController;

    /**
     * Names matched in onCustomAction. Both are forwarded only to PodcastService.
     */
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";

    @Override
    public void onCreate() {
        super.onCreate();
        // The session and its token must be set up here so the token is published before any
        // browser client connects.
        setupMediaSession();
    }

    private void setupMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);

        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        // Only the first setup creates a session and stores it on the application. Later service
        // instances reuse that same session instead of creating a second one.
        if (BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session");
            BrandedApplication.getContext().setmSession(mSession);
        }
        else {
            mSession = BrandedApplication.getContext().getmSession();
        }

        // The controller is bound to the same session token, so it controls this session.
        mController = new MediaControllerCompat(this, mSession.getSessionToken());
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);
        mSessionToken = mSession.getSessionToken();

        // Publishing the token lets connected browsers reach the session. Setting the callback
        // afterwards routes all transport commands to mMediaSessionCallback.
        setSessionToken(mSessionToken);
        mSession.setCallback(mMediaSessionCallback);
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client gets the same root, whatever its package or uid, with no extras.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull final String parentMediaId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        // A realm is opened on each call. Each branch either closes it before sending a result or
        // passes it, still open, to a helper together with the result.
        Realm realm = Realm.getDefaultInstance();

        if (Utility.isRadiopup()) {
            // The station-tree root lists browsable folders, each of which comes back here as
            // parentMediaId when opened.
            if (parentMediaId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder marketsBuilder = new MediaDescriptionCompat.Builder();
                marketsBuilder.setMediaId(MARKETS_MEDIA_ID);
                marketsBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                marketsBuilder.setTitle("Browse A-Z");
                mediaItems.add(new MediaBrowserCompat.MediaItem(marketsBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                MediaDescriptionCompat.Builder genresBuilder = new MediaDescriptionCompat.Builder();
                genresBuilder.setMediaId(GENRES_MEDIA_ID);
                genresBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                genresBuilder.setTitle("Genres");
                mediaItems.add(new MediaBrowserCompat.MediaItem(genresBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                MediaDescriptionCompat.Builder favoritesBuilder = new MediaDescriptionCompat.Builder();
                genresBuilder.setMediaId(FAVORITES_MEDIA_ID);
                genresBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                genresBuilder.setTitle("Favorites");
                mediaItems.add(new MediaBrowserCompat.MediaItem(genresBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                // The root items are built without the database, so the realm is closed before the
                // result is sent.
                realm.close();
                result.sendResult(mediaItems);
            }
            else if (parentMediaId.equals(MARKETS_MEDIA_ID)) {
                // Markets and genres need no realm. It is closed first, and the result object is
                // handed to the helper rather than sent here.
                realm.close();
                StationManager.generateAndroidAutoMarketItems(result, mediaItems);
            }
            else if (parentMediaId.equals(GENRES_MEDIA_ID)) {
                realm.close();
                StationManager.generateAndroidAutoGenreItems(result, mediaItems);
            }
            else if (parentMediaId.equals(FAVORITES_MEDIA_ID)) {
                // The favorites id and every unknown id go to the same station helper, with the id
                // and the open realm.
                StationManager.generateAndroidAutoStationItems(result, realm, parentMediaId, mediaItems, this);
            }
            else {
                StationManager.generateAndroidAutoStationItems(result, realm, parentMediaId, mediaItems, this);
            }
        }
        else {
            // Queried before the branch split because both the root (for its size check) and the
            // podcasts folder use it. Results are sorted by title, ascending.
            RealmResults<PodcastPlaylist> playlistsRealmResults = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

            if (parentMediaId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder listenLiveBuilder = new MediaDescriptionCompat.Builder();
                listenLiveBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
                listenLiveBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                listenLiveBuilder.setTitle("Listen Live");
                // Listen Live is playable rather than browsable, so choosing it leads to
                // onPlayFromMediaId with LISTEN_LIVE_MEDIA_ID instead of opening a folder.
                mediaItems.add(new MediaBrowserCompat.MediaItem(listenLiveBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

                // The Podcasts folder appears only when at least one playlist is stored. With zero
                // playlists, the root holds only Listen Live.
                if (playlistsRealmResults.size() > 0) {
                    MediaDescriptionCompat.Builder podcastsBuilder = new MediaDescriptionCompat.Builder();
                    podcastsBuilder.setMediaId(PODCASTS_MEDIA_ID);
                    podcastsBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                    podcastsBuilder.setTitle("Podcasts");
                    mediaItems.add(new MediaBrowserCompat.MediaItem(podcastsBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }

                realm.close();
                result.sendResult(mediaItems);
            }
            else if (parentMediaId.equals(PODCASTS_MEDIA_ID)) {
                PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlistsRealmResults, mediaItems, this);
            }
            else {
                // Any id other than the root or podcasts folder is passed to the podcast item
                // helper along with the open realm.
                PodcastService.generateAndroidAutoPodcastItems(result, realm, parentMediaId, mediaItems, this);
            }
        }
    }

    /**
     * Maps session transport commands to service intents. Play, pause, stop and play-from handlers
     * record analytics only when Utility.isCarUiMode is true, tagged "android auto".
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            resumeAndroidAuto();

            if(Utility.isCarUiMode(AndroidAutoService.this))
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            stopAndroidAuto();

            if(Utility.isCarUiMode(AndroidAutoService.this))
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
        }

        @Override
        public void onStop() {
            // Stop is handled exactly like pause, including the "pause" analytics label.
            super.onStop();
            System.out.println("STOP");
            stopAndroidAuto();

            if(Utility.isCarUiMode(AndroidAutoService.this))
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);
            playAndroidAuto(mediaId);

            if(Utility.isCarUiMode(AndroidAutoService.this))
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            // The search query is not used. This resumes whichever player is current, as onPlay
            // does.
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            resumeAndroidAuto();

            if(Utility.isCarUiMode(AndroidAutoService.this))
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
        }

        @Override
        public boolean onMediaButtonEvent(Intent intent) {
            // Returns true only for the four handled keys on a key-down event. Anything else
            // returns false without calling super, so the key is not handled further here.
            if (mSession != null) {
                if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                    KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                    // Only ACTION_DOWN is acted on, so one press with its up event toggles once.
                    if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                // The playing flag is read for the current player. For example,
                                // with the current player PODCASTS and a podcast playing, this
                                // stops it. With the live stream current and not playing, it
                                // resumes the stream.
                                if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS ? BrandedApplication.getContext().isPodcastPlaying() : BrandedApplication.getContext().isPlaying()) {
                                    stopAndroidAuto();
                                    // Unlike the session callbacks, these events are tagged "lock
                                    // screen" and are not gated on car UI mode.
                                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                                }
                                else {
                                    resumeAndroidAuto();
                                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                                }

                                return true;
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                stopAndroidAuto();
                                return true;
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                resumeAndroidAuto();
                                return true;
                            case KeyEvent.KEYCODE_MEDIA_STOP:
                                stopAndroidAuto();
                                return true;
                        }
                    }
                }
            }

            return false;
        }

        @Override
        public void onCustomAction(@NonNull String action, Bundle extras) {
            super.onCustomAction(action, extras);
            // Jumps go only to PodcastService, whatever the current player; any other action name
            // is ignored. A failure to start the service is caught and printed instead of
            // propagating out of the callback.
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent jumpBackIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                jumpBackIntent.setAction("com.quarotor.wdea.ACTION_PLAYER_BACKWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, jumpBackIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent jumpForwardIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                jumpForwardIntent.setAction("com.quarotor.wdea.ACTION_PLAYER_FORWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, jumpForwardIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Plays the node a client picked. In the station tree, mediaId is handed to
     * StationManager.saveStreamUrl before StreamService is asked to play. In the podcast tree, it
     * is either the Listen Live id or a podcastId to look up.
     */
    private void playAndroidAuto(String mediaId) {
        if (Utility.isRadiopup()) {
            StationManager.saveStreamUrl(mediaId);

            Intent musicIntent = new Intent(this, StreamService.class);
            musicIntent.setAction("com.quarotor.wdea.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, musicIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
                System.out.println("SHOULD PLAY LISTEN LIVE");
                Intent musicIntent = new Intent(this, StreamService.class);
                musicIntent.setAction("com.quarotor.wdea.ACTION_PLAYER_PLAY");
                try {
                    ContextCompat.startForegroundService(this, musicIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                Realm realm = Realm.getDefaultInstance();
                // Looks up the first podcast whose podcastId equals mediaId. If there is no match,
                // nothing is played, and the realm is still closed below.
                Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();

                if (podcast != null) {
                    // The URL is stored first, and the selected podcast is checked afterwards.
                    // PodcastService gets the remote-play action only when that check finds a
                    // selected podcast.
                    BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());

                    if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                        System.out.println("SHOULD PLAY PODCAST");
                        Intent musicIntent = new Intent(this, PodcastService.class);
                        musicIntent.setAction("com.quarotor.wdea.ACTION_PLAYER_PLAY_REMOTE");
                        try {
                            ContextCompat.startForegroundService(this, musicIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                realm.close();
            }
        }
    }

    /**
     * Resumes without a media id. PODCASTS sends play to PodcastService, and every other player
     * type sends it to StreamService.
     */
    private void resumeAndroidAuto() {
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent musicIntent = new Intent(this, PodcastService.class);
            musicIntent.setAction("com.quarotor.wdea.ACTION_PLAYER_PLAY");

            try {
                ContextCompat.startForegroundService(this, musicIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Intent musicIntent  = new Intent(this, StreamService.class);
            musicIntent.setAction("com.quarotor.wdea.ACTION_PLAYER_PLAY");

            try {
                ContextCompat.startForegroundService(this, musicIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends stop only to a player that reports it is playing. With the current player PODCASTS and
     * a podcast paused, or with a player type other than PODCASTS or LISTENLIVE, nothing is sent.
     */
    private void stopAndroidAuto() {
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            if (BrandedApplication.getContext().isPodcastPlaying()) {
                Intent musicIntent = new Intent(this, PodcastService.class);
                musicIntent.setAction("com.quarotor.wdea.ACTION_PLAYER_STOP");

                try {
                    ContextCompat.startForegroundService(this, musicIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE) {
                if (BrandedApplication.getContext().isPlaying()) {
                    Intent musicIntent = new Intent(this, StreamService.class);
                    musicIntent.setAction("com.quarotor.wdea.ACTION_PLAYER_STOP");

                    try {
                        ContextCompat.startForegroundService(this, musicIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Publishes a minimal playback state with position 0 and speed 1. Playing advertises only
     * ACTION_PAUSE, and stopped advertises only ACTION_PLAY, so a controller is offered the single
     * opposite action.
     */
    protected void toggleMediaPlaybackState(boolean shouldPlay) {
        PlaybackStateCompat playbackState;

        if (shouldPlay) {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PAUSE)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1.0f)
                    .build();
        }
        else {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0L, 1.0f)
                    .build();
        }

        mSession.setPlaybackState(playbackState);
    }

    /**
     * Receives media button broadcasts. It ignores other actions and intents without a KeyEvent,
     * prints the key action, then aborts the broadcast so later receivers of an ordered broadcast
     * do not get it.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {

        /**
         * Holds the last received key event between calls.
         */
        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                // not a media button event
                return;
            }

            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (event == null) {
                // no KeyEvent object in the intent
                return;
            }

            try {
                System.out.println(event.getAction());
            } catch (Exception e) {

            }

            // Runs only after a media button intent carrying a KeyEvent has passed both checks
            // above.
            abortBroadcast();
        }
    }
}
