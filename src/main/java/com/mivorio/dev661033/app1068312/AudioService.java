/*
 * Plays the tracks of a Playlist through one MediaPlayer, driven by intent actions in
 * onStartCommand and by direct calls from bound screens. play() resets the player, points it at an
 * asset, a cached download or a web address, and prepares it asynchronously; the MediaPlayer
 * callbacks onPrepared, onCompletion and onError then move the state on. Every state change goes
 * through setState, which copies the state into the playlist, sends a local broadcast, restarts
 * the position updater while playing and rebuilds or removes the foreground notification. A play
 * request for a playlist the service does not hold is parked until the static onPlaylistLoaded
 * hook brings that list on the main thread.
 */
package com.mivorio.dev661033.app1068312;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist for every screen. A screen binds it (action START), hands it a playlist and
 * starts it with the play, pause, stop, previous, next and seek actions; the service tells of its
 * state through local broadcasts and shows an ongoing notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped means no track is prepared; Preparing covers the gap between prepareAsync and
     * onPrepared. The name() of a value travels as EXTRA_STATE in state broadcasts.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PACKAGE = "com.mivorio.dev661033.app1068312";
    /**
     * Actions this service accepts in onStartCommand, each prefixed with the package name.
     */
    private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    private static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    private static final String ACTION_SEEK = PACKAGE + ".audio.action.SEEK";
    /**
     * Broadcasts sent through send(), which adds CATEGORY_DEFAULT, so a receiver's IntentFilter
     * must list that category to match.
     */
    private static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
    private static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    private static final String EXTRA_CURRENT_ITEM = PACKAGE + ".extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    private static final String EXTRA_FILE = PACKAGE + ".extra.FILE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
    private static final String EXTRA_SEEK_TO = PACKAGE + ".extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + ".extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PACKAGE + ".extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    /**
     * Channel created in onCreate on Android O and later and used by the foreground notification.
     */
    private static final String CHANNEL_ID = "playback";
    /**
     * The same id on every updateNotification, so each call replaces the shown notification
     * instead of adding one.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running instance, for the playlist managers' hooks; touched on the main thread only. */
    private static AudioService instance;

    /** Which kind of screen plays: 0 for the audio screens, 2 for the podcast screens. */
    public int playerType;
    /** The playlist position of the track in the player, or -1. */
    public int currentTrackIndex = -1;

    /**
     * Returned from onBind to every client.
     */
    private final LocalBinder<AudioService> binder = new LocalBinder<AudioService>(this);
    /**
     * Main-thread handler that runs positionUpdater.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean active;
    /**
     * Milliseconds to seek to once the player is prepared; onPrepared ignores 0 and negative
     * values and starts from the beginning.
     */
    private int seekOnPrepared;
    private String nowPlayingText = "";
    /**
     * True between startForeground and stopForeground, so a Stopped state removes the notification
     * only once.
     */
    private boolean foreground;

    /**
     * Non-null only while a play request waits for its playlist; the index and seek fields below
     * are read only when this id matches.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeekTo;
    /**
     * Listens for the playlist manager's failure broadcasts while a request is pending.
     */
    private BroadcastReceiver managerReceiver;

    /**
     * Reposts itself every second only while Playing, so the chain ends on the first run after
     * playback leaves that state.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** A playlist manager has loaded a playlist; a play request waiting for it goes on. Any thread. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posts to the main thread because instance and the pending fields are only touched there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a load whose id matches the pending request goes on; any other or late load
                // is ignored.
                if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    int index = service.pendingTrackIndex;
                    // clearPendingRequest resets only the id and the receiver, so pendingSeekTo
                    // still holds the request's value on the next lines.
                    service.clearPendingRequest();
                    service.setPlaylist(playlist);
                    service.play(index, service.pendingSeekTo);
                }
            }
        });
    }

    /**
     * A playlist manager has fetched this playlist anew (the argument is the list before). A stopped
     * service drops its old copy, so a later play of that list loads the new one. Any thread.
     */
    public static void onPlaylistExpanded(final Playlist original) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A service that is preparing, playing or paused keeps its copy.
                if (service != null && service.state == PlaybackState.Stopped && original != null
                        && original.isSameAs(service.playlist)) {
                    // With playlist null, the next ACTION_PLAY naming this id takes the
                    // requestPlaylist path and gets the fetched list.
                    service.playlist = null;
                    service.currentTrackIndex = -1;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so the static hooks can reach the running service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels only exist from Android O; IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binding intent may carry the player type.
        readPlayerType(intent);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so the call only returns.
        String action = intent != null ? intent.getAction() : null;
        readPlayerType(intent);
        if (ACTION_PLAY.equals(action)) {
            // Without a track index extra the playlist's current index is used, clamped to 0 (a
            // current index of -1 gives 0), or 0 when there is no playlist.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A named playlist other than the held one must be loaded first; with no id the held
            // playlist is used.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(intent, playlistId, index, seekTo);
            } else if (state == PlaybackState.Paused && index == currentTrackIndex) {
                resume(seekTo);
            } else {
                play(index, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false (no next track) nothing happens.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_SEEK.equals(action)) {
            seekTo(intent.getIntExtra(EXTRA_SEEK_TO, 0));
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters any manager receiver so it does not outlive the service.
        clearPendingRequest();
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        stopForeground(true);
        // Cleared only if it still points at this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Keeps the previous type when the intent has no such extra.
     */
    private void readPlayerType(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
    }

    /**
     * These getters give screens the action strings to build intents aimed at this service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list to play. The track in the player keeps playing; its position in the new list
     * becomes the current one.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The loaded item is looked up in the old list before it is replaced.
        AudioItem loaded = getCurrentItem();
        playlist = newPlaylist;
        currentTrackIndex = -1;
        if (newPlaylist != null) {
            // The new list takes over the service's state, as setState keeps it in step later.
            newPlaylist.state = state;
            if (loaded != null) {
                // When the loaded item is not in the new list, currentTrackIndex stays -1 and the
                // list's own current index is left as it was.
                currentTrackIndex = newPlaylist.indexOf(loaded);
                if (currentTrackIndex != -1) {
                    newPlaylist.setCurrentIndex(currentTrackIndex);
                }
            }
        }
    }

    /** When active (the podcast screens), a track that ends stops the player while repeat is off. */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The service's copy is only returned while there is no playlist; setPlaylist does not
        // push it into a new list.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported while no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** The track is prepared: playing or paused, so it has a duration and a position. */
    public boolean isReady() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** A track is preparing, playing or paused. */
    public boolean isPlaybackActive() {
        return state != PlaybackState.Stopped;
    }

    /** A web address, not its downloaded copy, is preparing, playing or paused. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // localCopyOf swaps a cached web address for its file path, so a downloaded track does not
        // count as streaming.
        return state != PlaybackState.Stopped && item != null && AudioItem.isWebAddress(localCopyOf(item.uri));
    }

    /** There is a current track (in any state). */
    public boolean hasTrack() {
        return getCurrentItem() != null;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getItem(currentTrackIndex) : null;
    }

    /** The title of the current track, or "" when there is none. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms, or -1 while no track is prepared. */
    public int getDuration() {
        // isReady guarantees a prepared player, so the MediaPlayer is only asked for duration or
        // position in a valid state.
        return isReady() ? player.getDuration() : -1;
    }

    /** In ms, or -1 while no track is prepared. */
    public int getPosition() {
        return isReady() ? player.getCurrentPosition() : -1;
    }

    /** Seeks the prepared track, or the preparing one as soon as it is ready. */
    public void seekTo(int millis) {
        // While Stopped the seek is dropped; while Preparing it replaces the seek given to play.
        if (isReady()) {
            player.seekTo(millis);
            broadcastPosition();
        } else if (state == PlaybackState.Preparing) {
            seekOnPrepared = millis;
        }
    }

    private void play(int index, int seekTo) {
        // An error is broadcast and the state is left as it was.
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.audio_error_no_track));
            return;
        }
        // Service and playlist agree on the index before loading starts.
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        AudioItem item = playlist.getItem(index);
        // Stops position updates for the previous track.
        handler.removeCallbacks(positionUpdater);
        // One MediaPlayer is created lazily and reused; reset puts it back into the idle state so
        // setDataSource can be called again.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        seekOnPrepared = seekTo;
        // Falls back to the uri when the title is empty.
        setNowPlayingText(item.title.length() > 0 ? item.title : item.uri);
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        send(trackChanged);
        setState(PlaybackState.Preparing);
        try {
            // The stream type has to be set before the player is prepared.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (item.isAsset()) {
                // A folder prefixes the asset path, e.g. folder "audio" and uri "a.mp3" open
                // "audio/a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                    // returns.
                    afd.close();
                }
            } else {
                player.setDataSource(localCopyOf(item.uri));
            }
            // Returns at once; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset or bad data source ends in Stopped with an error broadcast.
            fail(item);
        }
    }

    /** The downloaded copy of a web address when the screens' shared cache has one, else the address. */
    private String localCopyOf(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // A cache entry counts only if its file still exists on disk; otherwise the web address is
        // streamed.
        if (cache != null && cache.hasEntry(uri) && new File(cache.getFilePath(uri)).exists()) {
            return cache.getFilePath(uri);
        }
        return uri;
    }

    private void resume(int seekTo) {
        // A seek of 0 continues from the paused position.
        if (seekTo > 0) {
            player.seekTo(seekTo);
        }
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // Preparing, Paused and Stopped ignore a pause.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Clearing the pending request keeps a late playlist load from starting playback.
        clearPendingRequest();
        if (player != null && state != PlaybackState.Stopped) {
            player.reset();
        }
        setState(PlaybackState.Stopped);
        // Ends the started service; a bound screen keeps it alive until it unbinds.
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Applies a seek given to play or to seekTo while preparing.
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Screens that are not active always try to advance; an active one advances only while
        // repeat is not OFF. When advance returns false at the end, the player is reset and the
        // state becomes Stopped.
        if (playlist != null && (!active || playlist.repeatMode != Playlist.RepeatMode.OFF)
                && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            mp.reset();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getCurrentItem());
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void fail(AudioItem item) {
        player.reset();
        setState(PlaybackState.Stopped);
        // A null item gives an empty title in the message.
        broadcastError(getString(R.string.audio_error_unable_to_play, item != null ? item.title : ""));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // Sends the current item along so receivers need not query the service.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        send(intent);
        if (newState == PlaybackState.Playing) {
            // Removing first keeps only one updater chain running.
            handler.removeCallbacks(positionUpdater);
            handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
        }
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        // Null becomes "" so getNowPlayingText never returns null.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        send(intent);
    }

    private void broadcastPosition() {
        AudioItem item = getCurrentItem();
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // Only called while the player is prepared: from the updater while Playing and from seekTo
        // after isReady.
        intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
        intent.putExtra(EXTRA_FILE, item != null ? item.uri : null);
        send(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filters to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A play request for a playlist the service does not hold (a download that has finished): the
     * service asks the playlist's manager to load it and plays once {@link #onPlaylistLoaded} brings it.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index, int seekTo) {
        // A newer request replaces any pending one and its receiver.
        clearPendingRequest();
        // The screen supplies a PendingIntent that makes the playlist's manager load the list.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            broadcastError(getString(R.string.audio_error_playlist_not_loaded));
            return;
        }
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingSeekTo = seekTo;
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The title is shown while the list loads.
        if (!TextUtils.isEmpty(title)) {
            setNowPlayingText(title);
        }
        // With a prefix such as "x.", the receiver hears "x.broadcast.PLAYLIST_NOT_LOADED" and
        // "x.broadcast.ERROR"; either one drops the request.
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent failure) {
                    clearPendingRequest();
                    broadcastError(getString(R.string.audio_error_playlist_not_loaded));
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        try {
            // Throws CanceledException when the PendingIntent has been cancelled.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPendingRequest();
            broadcastError(getString(R.string.audio_error_playlist_not_loaded));
        }
    }

    /**
     * Only the id gates onPlaylistLoaded, so the index and seek fields can stay.
     */
    private void clearPendingRequest() {
        pendingPlaylistId = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void updateNotification() {
        // A Stopped state only removes the notification.
        if (state == PlaybackState.Stopped) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            return;
        }
        Intent open = new Intent();
        // The screen is picked from the list's class name, then its hint, then the app's launch
        // intent, which can be null and leaves the notification without a content intent.
        if (playlist != null && playlist.activityClassName != null) {
            open.setClassName(this, playlist.activityClassName);
        } else if (playlist != null && !TextUtils.isEmpty(playlist.activityClassHint)) {
            // An expanded list keeps only its hint, the simple name of its screen.
            open.setClassName(this, getPackageName() + "." + playlist.activityClassHint);
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        // FLAG_IMMUTABLE exists only from Android M.
        int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent content = null;
        if (open != null) {
            open.putExtra("fromNotification", true);
            // These flags bring an existing instance of the screen forward instead of stacking a
            // new one.
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            content = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | immutable);
        }
        // Preparing counts as playing here. The toggle sends PAUSE while playing and PLAY while
        // paused; a PLAY with no extras defaults to the current index, equals currentTrackIndex
        // while Paused, and so resumes with seek 0.
        boolean playing = state != PlaybackState.Paused;
        // Request codes 1 and 2 keep the toggle and stop PendingIntents apart.
        Intent toggle = new Intent(playing ? ACTION_PAUSE : ACTION_PLAY, null, this, AudioService.class);
        Intent stop = new Intent(ACTION_STOP, null, this, AudioService.class);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null && playlist.title != null ? playlist.title : getString(R.string.app_name))
                .setContentIntent(content)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_notification_pause : R.string.audio_notification_play),
                        PendingIntent.getService(this, 1, toggle, PendingIntent.FLAG_UPDATE_CURRENT | immutable))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_notification_stop),
                        PendingIntent.getService(this, 2, stop, PendingIntent.FLAG_UPDATE_CURRENT | immutable));
        // Called on every state change except Stopped, it replaces the notification and keeps the
        // service in the foreground.
        startForeground(NOTIFICATION_ID, builder.build());
        foreground = true;
    }
}
