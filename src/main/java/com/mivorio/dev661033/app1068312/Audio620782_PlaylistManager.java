/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. Cancel requests are caught earlier, in onStartCommand on the main thread, and reach the
 * running work through volatile fields that the worker checks after each step. The static last
 * playlist links the steps: a successful load or expansion stores its result there, and a later
 * expand or save works on whatever is stored. Each status change is kept in a field and committed
 * to SharedPreferences, so other components can read it through getStoredStatus without a service
 * instance. Outcomes go out as local broadcasts carrying the file name, playlist id or status
 * name.
 */
package com.mivorio.dev661033.app1068312;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is a service which loads and expands playlists asynchronously.
 */
public class Audio620782_PlaylistManager extends IntentService {

	/**
	 * Also forms the SharedPreferences file name, which storeStatus and getStoredStatus each build
	 * inline; both must stay equal or readers will not see what the service writes.
	 */
	protected static final String PACKAGE = "com.mivorio.dev661033.app1068312";
	public static final String ACTION_PREFIX = PACKAGE + ".Audio620782.PlaylistManager.";

	// Actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras
	public static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";

	// Broadcasts
	public static final String BROADCAST_PREFIX = "Audio620782.PlaylistManager.broadcast.";
	public static final String BROADCAST_ACTION_PREFIX = PACKAGE + "." + BROADCAST_PREFIX;
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Shared by every service instance and every caller of the static accessors. It is the only
	 * hand-off from a load to a later expand or save, because the broadcasts carry just the file
	 * name and playlist id.
	 */
	private static Playlist lastPlaylist = null;

	// Setter for the most recently loaded playlist
	static void setLastPlaylist(Playlist p) {
		lastPlaylist = p;
	}

	// Getter for the most recently loaded playlist
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile. During a save it holds the saver, not a loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Only a cancel intent sets this, and nothing in this class clears it, so every later load or
	 * expand in this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Broadcaster sends local broadcast intents
	private LocalBroadcastManager broadcaster;

	/**
	 * Constructor
	 */
	public Audio620782_PlaylistManager() {
		super("Audio620782_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set up broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// setStatus(SAVING) runs before savePlaylist creates its saver, so a service destroyed
		// mid-save leaves that saver untouched.
		if (status != PlaylistStatus.SAVING) {
			// Cancel any loading still in progress
			// Note, cancellation not allowed while saving
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel any expanding still in progress
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check for cancellation
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Runs on the main thread while onHandleIntent may be busy on the worker; the flag and
			// the loader and expander cancellation are how the running request learns of it.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on, so IntentService queues it and it later reaches
		// the empty ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		// Get intent action
		String action;
		if (intent == null) {
			return;
		} else {
			action = intent.getAction();
		}
		// A loader that reports failure without throwing leaves the status at LOADING, and that is
		// the status sent with PLAYLIST_NOT_LOADED.
		if (ACTION_LOAD.equals(action)) {
			// Load playlist

			// Set status to LOADING
			setStatus(PlaylistStatus.LOADING);

			// Get intent extras
			String fileName;
			long maxAgeMillis;
			fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra gives 86,400,000 ms. createLoadIntent passes 0 instead, which
			// loadPlaylist treats as no age limit.
			maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L); // One day's worth of milliseconds

			// Check filename
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);

			} else {
				// Load playlist
				Playlist p = loadPlaylist(fileName, maxAgeMillis);
				// Check if cancelled
				if (cancelled ||
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
					// Cancellation outranks the result: even a playlist that loaded is discarded
					// and not stored as the last playlist.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);

				} else {
					if (p == null) {
						// Stale, not found or error
						Intent broadcast = new Intent();
						// p is null for a stale, missing or unreadable file; the status
						// loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING) tells receivers
						// which.
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(broadcast);

					} else {
						if (p != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver that calls
							// getLastPlaylist on PLAYLIST_LOADED finds this playlist.
							setLastPlaylist(p);
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			}

		} else if (ACTION_EXPAND.equals(action)) {
			// Expand playlist

			// Set status to EXPANDING
			setStatus(PlaylistStatus.EXPANDING);

			// Get most recently loaded playlist
			Playlist p = getLastPlaylist();
			// With nothing loaded there is no id, title or default to expand from, so the error
			// carries neither a file name nor an id.
			if (p == null) {
				// Nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Get ID of playlist being expanded in case something goes wrong
			String playlistId = p.id;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String fileName = null;
			boolean saveAfterExpanding = false;

			// Get intent extras
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test, since !"".equals(null) is true; savePlaylist then
			// rejects it and reports ERROR_SAVING after the EXPANDED broadcast.
			saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist newPlaylist = null;
			// Checked before any work, so an earlier cancel stops this expansion before an
			// expander is created.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				return;
			} else if (p != null) {
				Resources r = Audio620782_PlaylistManager.this.getResources();
				if (r != null) {
					// Get playlist title from most recently loaded playlist
					playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);

					if (playlistExpander != null) {
						// Get resources
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);

						// Get defaults from most recently loaded playlist
						playlistExpander.author = p.author;
						playlistExpander.imageUrl = p.imageUrl;
						playlistExpander.link = p.link;
						playlistExpander.description = p.description;

						// Expand playlist
						newPlaylist = playlistExpander.setTracks(files, titles, descriptions, trackTypes).expand();
					}
				}
			}

			// Check if cancelled
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);

			} else if (newPlaylist == null) {
				// Expansion failed
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);

			} else {
				// Expansion succeeded
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(p);

				if (newPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the last playlist means a later ACTION_SAVE writes the expanded
					// version.
					setLastPlaylist(newPlaylist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcaster.sendBroadcast(broadcast);
				}

				// The save runs in this same call, so the status goes EXPANDED, then SAVING, then
				// SAVED or ERROR_SAVING, and a second broadcast follows the EXPANDED one.
				if (saveAfterExpanding) {
					// Save expanded playlist
					savePlaylist(newPlaylist, fileName);
				}
			}

		} else if (ACTION_SAVE.equals(action)) {
			// Save playlist

			setStatus(PlaylistStatus.SAVING);

			// Get most recently loaded playlist
			Playlist p = getLastPlaylist();

			// Get file name
			String fileName = intent.getStringExtra(EXTRA_FILENAME);

			// A null last playlist or an empty file name ends as ERROR_SAVING inside savePlaylist.
			savePlaylist(p, fileName);

		} else if (ACTION_CANCEL.equals(action)) {
		}
	}

	/**
	 * Load playlist from file
	 * @param fileName File name of playlist file
	 * @param maxAgeMillis Maximum age of playlist, in milliseconds; 0 or less for any age
	 * @return Playlist, or null if it wasn't loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time spent reading the file does not count toward the
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = currentTimeMillis - playlistLoader.timestamp;
					// Example: with maxAgeMillis 86,400,000, a timestamp 90,000,000 ms old gives
					// age > max, so STALE and null. A future timestamp gives a negative age, which
					// is also STALE. A maxAgeMillis of 0 accepts any age.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts it.
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it has to be caught first to
				// report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Save playlist to file
	 * @param p Playlist
	 * @param fileName File name of playlist file
	 */
	private void savePlaylist(Playlist p, String fileName) {
		if (p != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader lets a cancel intent mark the saver cancelled.
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				// Returning here skips the error tail, which is reached only by invalid input or
				// an IOException from save.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Set status of playlist loading/expanding/saving and store in SharedPreferences
	 * @param status New status
	 */
	private void setStatus(PlaylistStatus status) {
		// broadcastError reports the field; other components read the stored copy through
		// getStoredStatus.
		this.status = status;
		storeStatus("STATUS", status);
	}

	/**
	 * Store playlist status in SharedPreferences
	 * @param key Key with which to store status, e.g. "STATUS"
	 * @param status Status
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PACKAGE + ".Audio620782.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored value is current
				// before the next broadcast goes out.
				e.commit();
			}
		}
	}

	/**
	 * Retrieve playlist status from SharedPreferences
	 * @param cw ContextWrapper (e.g. Activity or Service)
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper cw) {
		// UNKNOWN is returned when nothing has been stored. A stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PACKAGE + ".Audio620782.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			String key = "STATUS";
			if (sp.contains(key)) {
				String statusName = sp.getString(key, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Like the two helpers below, this reads the stored status, so it reflects the last setStatus
	 * call, not whether a service is running now.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStoredStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit ACTION_LOAD intent for this service, carrying the file name and a max age
	 * of 0.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Audio620782_PlaylistManager.ACTION_LOAD, null, context, Audio620782_PlaylistManager.class);
		intent.putExtra(Audio620782_PlaylistManager.EXTRA_FILENAME, fileName);
		// Load regardless of age
		intent.putExtra(Audio620782_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private void broadcastSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Every error carries the current status name, which is how receivers tell a cancellation from
	 * a failure. The file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
