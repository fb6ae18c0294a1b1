/*
 * Runs playlist work on the IntentService's single worker thread, one queued intent at a time:
 * loading a saved playlist, expanding the current one from string-array resources, and saving it.
 * Each result is reported by a local broadcast. Loading goes through a PlaylistLoader that reads
 * the file and checks its timestamp against a maximum age. Expanding feeds resource arrays to a
 * PlaylistExpander and can save the result afterwards. The latest playlist is kept in a static
 * field so code outside the service can read it. Every step records its status both in a volatile
 * field and in private shared preferences, and cancel intents are caught on the main thread before
 * they are queued.
 */
package com.mivorio.dev661033.app1068312;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev661033.app1068312.Playlist.PlaylistExpander;
import com.mivorio.dev661033.app1068312.Playlist.PlaylistLoader;
import com.mivorio.dev661033.app1068312.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621621_PlaylistManager extends IntentService {
  /**
   * The prefix shared by the action and broadcast names; the static constants at the end of the
   * class call it while the class is initialised.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev661033.app1068312.Audio621621.PlaylistManager.";
  }

  /**
   * Static, so the playlist outlives each service instance between intents. It is written by the
   * worker thread in onHandleIntent and by setCurrentPlaylist, and read through
   * getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus status;
  /**
   * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
   * instance reports cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Holds the loader of the latest load or save, so a cancel or onDestroy can reach the one
   * currently working.
   */
  private volatile PlaylistLoader playlistStore;
  private volatile PlaylistExpander playlistExpander;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Audio621621_PlaylistManager() {
    super("Audio621621_PlaylistManager");
    // The in-memory status starts as UNKNOWN; the persisted preference keeps whatever an earlier
    // instance wrote until the first setStatus.
    status = PlaylistStatus.UNKNOWN;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before any intent is handled; every broadcast sent from the worker thread depends on it.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish, and only a loader is marked cancelled; the expander is
    // cancelled whatever the status.
    if (status != PlaylistStatus.SAVING) {
      // Cancel a loader that is still pending or running
      if (playlistStore != null) {
        if (playlistStore.isPending() || playlistStore.isRunning()) {
          playlistStore.state = LoaderState.CANCELLED;
        }
      }
    }
    if (playlistExpander != null) {
      if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        // Cancel loader
        if (playlistStore != null) {
          playlistStore.state = LoaderState.CANCELLED;
        }

        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        stopSelf();
      }

    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default maximum age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
        // createLoadIntent passes 0, which turns the age check off in loadPlaylist.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Any of three signals counts as cancelled: the service flag, the loader, or an expander
          // left over from an earlier expand on this instance.
          if (!cancelled && !(playlistStore != null && playlistStore.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {
            // A null playlist leaves the status that loadPlaylist set (STALE, NOT_FOUND or
            // ERROR_LOADING, or still LOADING if the loader failed without throwing). That status
            // is sent with the NOT_LOADED broadcast.
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Set static var so we can access it outside the service
                currentPlaylist = playlist;

                // Add params
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }

            }
            else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Add params
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else {
          // Reached for a null or empty filename.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expands whatever playlist an earlier load, expand or setCurrentPlaylist left behind. If
        // there is none, the result is ERROR_EXPANDING with neither filename nor id.
        final Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;

          // Each resource id defaults to 0, which Resources.getStringArray rejects with a
          // NotFoundException, so a caller must supply all four extras.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING after the expand has succeeded.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist newPlaylist = null;
          Resources res = null;
          // The cancel flag is checked only once, before expanding. Cancels that arrive during
          // expand() are caught by the expander check further down.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            newPlaylist = null;
            return;
          }
          else {
            if (playlist != null) {
              res = getResources();

              if (res != null) {
                // The expander takes its id, title and metadata from the current playlist; the
                // tracks come only from the four resource arrays.
                playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
                if (playlistExpander != null) {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);

                  playlistExpander.description = playlist.description;
                  playlistExpander.author = playlist.author;
                  playlistExpander.imageUrl = playlist.imageUrl;
                  playlistExpander.link = playlist.link;

                  // Runs synchronously on the worker thread. A cancel() from onStartCommand or
                  // onDestroy during this call shows up in the isCancelled() check that follows.
                  newPlaylist = playlistExpander.setTracks(files, titles, descriptions, trackTypes).expand();
                }
                else {
                  newPlaylist = null;
                }
              }
              else {
                newPlaylist = null;
              }
            }
            else {
              newPlaylist = null;
            }
          }

          // Cancellation takes priority over a result, even a non-null one.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the playlist that was expanded, before currentPlaylist is
            // replaced by newPlaylist.
            AudioService.onPlaylistExpanded(playlist);

            // Broadcast event
            if (newPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Set static var so we can access it outside the service
              currentPlaylist = newPlaylist;

              // Add params
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Save playlist after expanding
            if (saveAfterExpanding) {
              // The save happens after the EXPANDED broadcast, so listeners get EXPANDED first and
              // then SAVED or ERROR.
              savePlaylist(newPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Saves currentPlaylist; a null playlist, or a null or empty filename, ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only when loading succeeded without cancellation and the stored timestamp
   * passes the age check. Otherwise it returns null, and the status records why.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    playlistStore = new PlaylistLoader();
    if (playlistStore != null) {
      try {
        // The time is taken before loading, so the age is measured from when the load started, not
        // from when it finished.
        final long now = System.currentTimeMillis();
        playlistStore.load(this, filename);
        if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
          final long age = now - playlistStore.timestamp;
          // With maxAgeMillis 86,400,000 and a timestamp two hours old, age is 7,200,000 and the
          // playlist is FRESH. A timestamp in the future gives a negative age and STALE. A
          // maxAgeMillis of 0 or less accepts any age.
          if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
            playlist = playlistStore.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Success returns early after the SAVED broadcast. Bad arguments and I/O errors both fall
   * through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces playlistStore, so a cancel now targets this save. onDestroy leaves it alone while
      // the status is SAVING.
      playlistStore = new PlaylistLoader(playlist);
      if (playlistStore == null) {
        return;
      }
      try {
        playlistStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the volatile field for this instance and persists the status for getStatus callers in
   * other components.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus(PREF_STATUS, status);
  }

  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev661033.app1068312.Audio621621.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit() writes synchronously. That is acceptable on the worker thread and makes the new
        // status readable by getStatus as soon as this returns.
        editor.commit();
      }
    }
  }

  /**
   * Reads the persisted status, so it works whether or not the service is running. It returns
   * UNKNOWN if nothing was ever stored, and valueOf throws if the stored name matches no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev661033.app1068312.Audio621621.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains(PREF_STATUS)) {
        ret = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return ret;
  }

  /**
   * Like the two helpers below, this reflects the last persisted status, which stays as written
   * until the next setStatus.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * A maximum age of 0 makes the load accept a saved playlist of any age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio621621_PlaylistManager.class);
    intent.putExtra(Audio621621_PlaylistManager.EXTRA_FILENAME, filename);
    intent.putExtra(Audio621621_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // Add params
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends the current status field, so callers set the status before calling this. The filename
   * and id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // Add params
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Action to load a playlist.
   */
  public static final String ACTION_LOAD = Audio621621_PlaylistManager.getActionPrefix() + "action.LOAD";

  /**
   * Action to expand the current playlist.
   */
  public static final String ACTION_EXPAND = Audio621621_PlaylistManager.getActionPrefix() + "action.EXPAND";

  /**
   * Action to save the current playlist.
   */
  public static final String ACTION_SAVE = Audio621621_PlaylistManager.getActionPrefix() + "action.SAVE";

  /**
   * Action to cancel the loading, expanding, or saving of the current playlist if currently running.
   */
  public static final String ACTION_CANCEL = Audio621621_PlaylistManager.getActionPrefix() + "action.CANCEL";

  /**
   * The name of the file the playlist is loaded from or saved to.
   *
   * @see #EXTRA_MAX_AGE_MILLISECS
   */
  public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME";

  /**
   * The maximum age in milliseconds for which a saved playlist is considered fresh.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * An integer resource id of a string array containing file names
   */
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILES_RES_ID";

  /**
   * An integer resource id of a string array containing titles
   */
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.TITLES_RES_ID";

  /**
   * An integer resource id of a string array containing descriptions
   */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /**
   * An integer resource id of a string array containing track type ids
   */
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * A boolean extra, default false; it takes effect only together with a non-empty EXTRA_FILENAME.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * The key under which the status name is stored in the service's private preferences file.
   */
  public static final String PREF_STATUS = "STATUS";

  /**
   * The name of the current status.
   *
   * @see #BROADCAST_ERROR
   */
  public static final String EXTRA_STATUS = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.STATUS";

  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Carries EXTRA_FILENAME and the loaded playlist's id.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = Audio621621_PlaylistManager.getActionPrefix()
      + "broadcast.PLAYLIST_LOADED";

  /**
   * Carries EXTRA_STATUS, explaining why nothing was loaded, and EXTRA_FILENAME.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio621621_PlaylistManager.getActionPrefix()
      + "broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Carries the id of the expanded playlist, which is now currentPlaylist.
   */
  public static final String BROADCAST_PLAYLIST_EXPANDED = Audio621621_PlaylistManager.getActionPrefix()
      + "broadcast.PLAYLIST_EXPANDED";

  public static final String BROADCAST_PLAYLIST_SAVED = Audio621621_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";

  /**
   * Carries EXTRA_STATUS, plus the filename and/or playlist id when known.
   */
  public static final String BROADCAST_ERROR = Audio621621_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

}
