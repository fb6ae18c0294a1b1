package com.mivorio.dev661033.app1068312;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists.
 * Loads, expands and saves playlists on a background thread and reports the results
 * through local broadcasts; i.e. playlist loaded, playlist expanded, error, etc.
 */
public class Audio622102_PlaylistManager extends IntentService {
    /** Last managed playlist. */
    private static Playlist playlist = null;

    /** Intent actions (not specific package/component names). */
    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app1068312.Audio622102.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** Broadcast intent actions. */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev661033.app1068312.Audio622102.PlaylistManager.broadcast.";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** Intent extras. */
    private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.STATUS";

    /** Data store for PlaylistManager status (accessible from other app components). */
    private static final String STORE_NAME = "com.mivorio.dev661033.app1068312.Audio622102.PlaylistManager";
    // Status store entry.
    private static final String STORE_ENTRY_STATUS = "STATUS";

    /** Broadcast manager for delivering broadcast messages. */
    private LocalBroadcastManager broadcastManager;

    /** Status of the PlaylistManager, defined by stages in loading, expanding, and saving. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Flag to indicate we've been cancelled. */
    private volatile boolean cancelled;

    /** The playlist loader and expander. */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These fields are volatile because they are written on the main thread (onStartCommand,
     * onDestroy) and on the worker thread (onHandleIntent).
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Used to share the last managed playlist with others.
     * @param playlist the last managed playlist.
     */
    static void setPlaylist(Playlist playlist) {
        Audio622102_PlaylistManager.playlist = playlist;
    }

    /**
     * Retrieves a playlist.
     * @return the last managed playlist.
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    public Audio622102_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio622102_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop loader if there is one and it hasn't already been completed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Skipped while SAVING. The loader is then the writer from savePlaylist, so a save in
            // progress is not marked cancelled when the service is destroyed.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Stop expander if there is one and it hasn't already been completed.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here, on the main thread, because onHandleIntent runs queued
            // intents one at a time on a single worker thread. Handled there, a cancel would only
            // be seen after the current load or expand had finished.
            if (ACTION_CANCEL.equals(action)) {
                // Only ever set to true in this class, so it stays true for the rest of this
                // service instance, and later LOAD and EXPAND intents take their cancelled paths.
                cancelled = true;
                // Stop loader if there is one.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Stop expander if there is one.
                if (expander != null) {
                    expander.cancel();
                }
                // This will trigger onDestroy. Since we're here in the main thread, it won't stop
                // the background thread immediately so it can be handled in a cancellation manner.
                stopSelf();
            }
        }
        // Every intent is still passed on to the IntentService queue, CANCEL included, and
        // onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Max age specified or DAY_IN_MILLIS. If 0, then check isn't performed which means the
                // PlaylistStatus won't be set to PlaylistStatus.STALE even if the file is old.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // If valid filename was provided ...
                if (filename != null && !"".equals(filename)) {
                    // Attempt to read a valid playlist from the specified file.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // If we have been cancelled or the loader or expander was cancelled ...
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Set status to PlaylistStatus.CANCELLED_LOADING and broadcast cancellation during load.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Cancellation wins even if a playlist was read. It is not shared and no
                        // LOADED broadcast is sent, although loadPlaylist has already passed it to
                        // AudioService.
                        broadcastError(filename, null);
                    } else {
                        // Else we weren't cancelled and there were no attempts to cancel. So if we loaded a
                        // valid playlist ...
                        if (loadedPlaylist != null) {
                            // Broadcast that the playlist was loaded.
                            if (loadedPlaylist != null) {
                                // The shared playlist is assigned before the intent is handed on,
                                // so a receiver calling getPlaylist() gets the playlist just
                                // loaded.
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Share the loaded playlist.
                                playlist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else { // Cannot load playlist.
                            // Broadcast that the playlist was not loaded.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell an old file from a missing or
                            // unreadable one.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else { // else invalid filename provided.
                    // Set status to PlaylistStatus.ERROR_LOADING. Since there was no filename specified,
                    // we can't check if the file is old, so PlaylistStatus.STALE will not be set.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // With a null name the error intent has no FILENAME extra. An empty name is
                    // included as it is.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so the whole expansion works on one playlist even if the shared
                // field is replaced meanwhile.
                Playlist loadedPlaylist = playlist;

                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;
                    // All four resource IDs are expected. A missing extra yields 0, and
                    // getStringArray(0) throws Resources.NotFoundException, which this method does
                    // not catch.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The presence of a valid filename and this flag indicates to save the expanded playlist.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // Checked only before expanding. A cancel that arrives during expand() is seen
                    // through expander.isCancelled() below.
                    if (cancelled) {
                        // Set status to PlaylistStatus.CANCELLED_EXPANDING and broadcast cancellation during expand.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it from
                            // the main thread while expand() runs here.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = loadedPlaylist.description;
                                expander.link = loadedPlaylist.link;
                                expander.author = loadedPlaylist.author;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expandedPlaylist = expander.setTracks(filenames, titles, descriptions, trackTypes).expand();
                            }
                        }
                    }

                    // If the expander was cancelled ...
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        // Broadcast that the playlist was expanded.
                        if (expandedPlaylist != null) {
                            // The shared playlist is replaced by the expanded one before the
                            // intent is handed on, so receivers calling getPlaylist() see the
                            // expanded tracks.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Share the expanded playlist.
                            playlist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Just expanded the playlist, see if we have been asked to save it too.
                        if (saveAfterExpanding) {
                            // Status then moves from EXPANDED to SAVING and on to SAVED or
                            // ERROR_SAVING, with a second broadcast after the EXPANDED one.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else { // Couldn't expand the playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else { // No loaded playlist.
                    // Set status to PlaylistStatus.ERROR_EXPANDING.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The loaded and expanded playlist is expected to be set.
                setStatus(PlaylistStatus.SAVING);
                // A null shared playlist or a null or empty name ends in ERROR_SAVING.
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Attempts to load a playlist instances from the specified file.
     * @param filename the file containing the previously serialized playlist to load.
     * @param maxAgeMillis the maximum age in milliseconds of the file.
     * @return an instance of the playlist loaded from the file, or null not loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before opening, so the age is measured from when the load started.
                final long now = System.currentTimeMillis();
                // Open the specified serialized playlist file.
                loader.load(this, filename);
                // After a cancelled or failed open nothing is read and null is returned, with the
                // status left as it was.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // With the default of DateUtils.DAY_IN_MILLIS (86,400,000), a file modified 25
                    // hours ago gives an age of 90,000,000, so it is STALE, nothing is read and
                    // null is returned. A negative age, meaning a modification time after now,
                    // also counts as stale. A maxAgeMillis of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Set status to PlaylistStatus.STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // No such file, so leave playlist null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Failed to load the playlist, so leave playlist null.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Save the loaded and expanded playlist
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a writer. onDestroy leaves it alone because the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error report below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // No playlist, invalid filename or file write problem.
        // Set status to PlaylistStatus.ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here, in which case broadcastError leaves the extra out.
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // Update the broadcast PlaylistManager status shared preference.
        writeStatusPref(STORE_ENTRY_STATUS, status);
    }

    private void writeStatusPref(final String key, final PlaylistStatus status) {
        final SharedPreferences pref = getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            // Write to the preference.
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before setStatus returns
                // and before any broadcast that follows it. Other components read this store
                // through readStatus, not the volatile field.
                editor.commit();
            }
        }
    }

    /**  @return last saved status from a shared pref data store */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // UNKNOWN when nothing has been stored yet in this app's data.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = contextWrapper.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(STORE_ENTRY_STATUS)) {
            // Stored values are enum names parsed with valueOf, which throws
            // IllegalArgumentException for a name that is no longer a PlaylistStatus constant.
            // Renaming a constant therefore breaks reading a value stored under the old name.
            status = PlaylistStatus.valueOf(pref.getString(STORE_ENTRY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /** Returns the status of the PlaylistManager stored in persisted pref data */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // These read the last stored value written by any instance, not whether the service is
        // running now.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /** Returns the status of the PlaylistManager stored in persisted pref data */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Returns the status of the PlaylistManager stored in persisted pref data */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /** Creates Intent to load a playlist from a file.*/
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        // Explicit component, so the intent reaches only this service.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio622102_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // No maximum age, so the file is never treated as stale.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcast an intent to notify listeners that a playlist was successfully serialized.
     */
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an intent to notify listeners of a load, expand or save error and the last
     * PlaylistStatus.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the status field as it stands, so every caller calls setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
