/*
 * Loads a saved playlist from a file, expands the last playlist with tracks read from string-array
 * resources, or saves it, handling one queued intent at a time on the IntentService worker thread.
 * Each step records its progress through setStatus, which writes to private shared preferences as
 * well as the status field, so other components can read it through readStatus and the is…
 * helpers. Results go out as local broadcasts. Loaded and expanded playlists are kept in the
 * static lastPlaylist, which EXPAND and SAVE then work on, so a LOAD or a setLastPlaylist call
 * must come first. A CANCEL intent is handled in onStartCommand, on the main thread, where it
 * marks the running loader and expander cancelled.
 */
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

public class Audio621624_PlaylistManager extends IntentService
{
    /**
     * Actions and broadcasts share actionPrefix, while every extra key is built on the shorter
     * corePrefix.
     */
    private static final String actionPrefix = "com.mivorio.dev661033.app1068312.Audio621624.PlaylistManager.";
    private static final String corePrefix = "com.mivorio.dev661033.app1068312.PlaylistManager.";
    public static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    public static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    public static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    public static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    /**
     * The broadcast actions are private; outside code can reach only their common prefix, through
     * getActionPrefix.
     */
    private static final String ACTION_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = actionPrefix + "broadcast.ERROR";
    /**
     * Name of the shared-preferences file where the status is kept under STATUS_KEY.
     */
    private static final String PLAYLIST_MANAGER_DATA = "com.mivorio.dev661033.app1068312.Audio621624.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Set by a successful load or expansion, or through setLastPlaylist. It is static so it
     * outlives the service instance, which an IntentService stops once its queue is empty.
     */
    private static Playlist lastPlaylist = null;
    public static final String EXTRA_FILENAME = corePrefix + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = corePrefix + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = corePrefix + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = corePrefix + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = corePrefix + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = corePrefix + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = corePrefix + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = corePrefix + "extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = corePrefix + "extra.MAX_AGE_MILLISECS";
    /**
     * The loader and expander are created on the worker thread but cancelled from the main thread
     * in onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    static void setLastPlaylist(final Playlist lastPlaylist)
    {
        Audio621624_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    public static String getActionPrefix()
    {
        return actionPrefix;
    }

    public Audio621624_PlaylistManager()
    {
        // The name given to super is used for the worker thread.
        super(Audio621624_PlaylistManager.class.getSimpleName());
        // Starts as UNKNOWN, the same value readStatus returns when nothing has been stored.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Needs a context, so it is created here rather than in the constructor; every send method
        // uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is allowed to finish; loading and expanding are cancelled
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread while onHandleIntent may still be busy with an earlier intent.
     * Handling CANCEL here lets it stop that work instead of waiting in the queue behind it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();

            stopSelf();
        }

        // Passing the intent to super queues it, CANCEL included; onHandleIntent then ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before any check, so isLoadingOrExpanding is true from the
                // start.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails at once with ERROR_LOADING. A null name is left
                // out of the error broadcast.
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any of the three cancellation marks turns the outcome into
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                            sendLoadBroadcast(filename, playlist);
                        else
                        {
                            // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING. It stays LOADING if the loader reported failure.
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_STATUS, status.name());
                            errorIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so that a concurrent setLastPlaylist call cannot swap the
                // playlist during the expansion.
                final Playlist workingLastPlaylist = lastPlaylist;
                Playlist expandedPlaylist = null;

                if (workingLastPlaylist != null)
                {
                    final String workingLastPlaylistID = workingLastPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even when it was requested. A null
                    // filename does not, and savePlaylist then ends with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A CANCEL received before the expansion starts ends this intent here.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, workingLastPlaylist.id);
                        return;
                    }
                    else if (workingLastPlaylist != null)
                    {
                        final Resources resources = getResources();

                        if (resources != null)
                        {
                            // The expander starts from the last playlist's id and title, and the
                            // lines below copy its author, image, description and link. The result
                            // keeps that metadata while its tracks come from the four resource
                            // arrays.
                            expander = new Playlist.PlaylistExpander(workingLastPlaylist.id,
                                    workingLastPlaylist.title);

                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.author = workingLastPlaylist.author;
                                expander.imageUrl = workingLastPlaylist.imageUrl;
                                expander.description = workingLastPlaylist.description;
                                expander.link = workingLastPlaylist.link;

                                expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).expand();
                            }
                        }
                    }

                    // Cancellation outranks a result. If onStartCommand or onDestroy cancelled the
                    // expander during expand, the outcome is CANCELLED_EXPANDING, reported with
                    // the id read before expanding.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, workingLastPlaylistID);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // AudioService receives the playlist that was expanded;
                        // sendExpandBroadcast then makes the expanded one the new lastPlaylist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(workingLastPlaylist);
                        sendExpandBroadcast(expandedPlaylist);

                        // Saving runs after the expand broadcast, so the status moves on from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, workingLastPlaylistID);
                    }
                }
                else
                {
                    // With no last playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // SAVE always writes lastPlaylist; the intent supplies only the target filename.
                final Playlist workingLastPlaylist = lastPlaylist;

                savePlaylist(workingLastPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                //Do nothing
            }
        }
    }

    /**
     * Keeps the new loader in the field so that CANCEL can reach it, reads the file, and then
     * compares the saved timestamp with maxAgeMillisecs. The playlist is returned only when the
     * status ends as FRESH. Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING set,
     * or with the status unchanged if the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the time spent loading does not add to the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with a one-day maximum of 86,400,000 ms, a playlist saved 25 hours
                    // ago has an age of 90,000,000 and is STALE. A timestamp later than now gives
                    // a negative age, which is also STALE.
                    final long age = (now - loader.timestamp);

                    // A non-positive maximum age accepts any saved playlist
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Shared by SAVE and save-after-expand. It wraps the playlist in a new loader kept in the
     * loader field, and error broadcasts carry only the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
        else
        {
            // Set again because the expand path arrives with EXPANDED. onDestroy leaves the loader
            // running only while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * Each change is kept in memory for this instance and written with commit, which returns only
     * after the write. A readStatus call from elsewhere therefore sees the new value as soon as
     * this returns.
     */
    private void setStatus(final PlaylistStatus value)
    {
        status = value;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(final String key, final PlaylistStatus value)
    {
        final SharedPreferences preferences =
                getSharedPreferences(PLAYLIST_MANAGER_DATA, Context.MODE_PRIVATE);

        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key has never been written, for example before the first intent is
     * handled.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_DATA, Context.MODE_PRIVATE);

        if ((preferences != null) && preferences.contains(STATUS_KEY))
            result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * Reads the stored status rather than the field, so any component holding a context can ask
     * without a reference to the service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Stores the playlist in lastPlaylist before broadcasting, so a receiver that answers with
     * EXPAND or SAVE finds it.
     */
    private void sendLoadBroadcast(final String filename, final Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendSavedBroadcast(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * As with loading, lastPlaylist is replaced before the broadcast goes out, so later intents
     * work on the expanded playlist.
     */
    private void sendExpandBroadcast(final Playlist newPlaylist)
    {
        if (newPlaylist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = newPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The current status is included so receivers can tell cancellation from failure. Filename and
     * id are added only when they are non-null.
     */
    private void sendErrorBroadcast(final String filename, final String id)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds an explicit LOAD intent for this service. A maximum age of 0 turns off the staleness
     * check, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(Audio621624_PlaylistManager.ACTION_LOAD, null,
                context, Audio621624_PlaylistManager.class);
        intent.putExtra(Audio621624_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio621624_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

}
