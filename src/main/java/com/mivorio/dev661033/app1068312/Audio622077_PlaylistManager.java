/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, chosen by the action
 * of each incoming intent, and reports each outcome as a local broadcast. A playlist that loads or
 * expands successfully becomes the static current playlist, which other classes read and set
 * through the static accessors and which a save writes out. Every step records its status both in
 * a volatile field and in private shared preferences, so the static helpers can answer from
 * another component. Cancel intents act at once in onStartCommand by marking the running loader or
 * expander, and onHandleIntent checks those marks after each long step.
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

public class Audio622077_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and outlives the service; it is replaced only by a successful load
	 * or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile; the
	 * preferences hold the copy that other components see.
	 */
	private volatile PlaylistStatus status;
	
	public Audio622077_PlaylistManager() {
		super("Audio622077_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
        
	}
	
	/**
	 * Like status, these are touched by onStartCommand and onDestroy on the main thread while a
	 * job may be running; each job replaces the field with a new object, so it always refers to
	 * the latest one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared in this instance, so any load or expand handled
	 * afterwards by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
    @Override
    public void onCreate() {
            super.onCreate();
            broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// During a save the loader field holds the wrapper that is writing the file (see
		// savePlaylist), so its state is left as is; otherwise a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread because IntentService passes intents to
			// onHandleIntent one at a time, so a queued cancel would only be seen after the
			// current job ended; super still queues it, and onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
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
				// A missing extra means one day; zero, as createLoadIntent sends, turns the age
				// check in loadPlaylist off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLIS_PER_DAY);
		        Playlist loadedPlaylist = null;
				// A null or empty name fails at once with ERROR_LOADING; broadcastError adds the
				// filename extra only when it is not null, so an empty name is sent but a null one
				// is not.
				if (filename != null && !"".equals(filename)) {
			        loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
		        // Checked after loading because a cancel can arrive from the main thread in the
		        // meantime; the expander field keeps the last expander, so one cancelled earlier
		        // also leads here.
		        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
		        	broadcastError(filename, null);
		        	return;
		        }
				if (loadedPlaylist != null) {
			        if (loadedPlaylist != null) {
			            Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // Set before sending so that receivers calling getCurrentPlaylist get the
		                // new playlist.
		                currentPlaylist = loadedPlaylist;
			            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			            broadcastManager.sendBroadcast(broadcastIntent);
		            }
				} else {
		            // A null result keeps the status loadPlaylist set (STALE, NOT_FOUND,
		            // ERROR_LOADING, or LOADING when the loader reported failure), and that name
		            // goes out with PLAYLIST_NOT_LOADED.
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the current playlist; with none set it ends in the final else
				// branch with ERROR_EXPANDING and an error broadcast with no extras.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
		            Resources res = getResources();
		            // All four array ids are needed; a missing extra reads as 0, which names no
		            // resource.
		            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // An empty filename turns saving off; a null one keeps the extra's value, and
		            // savePlaylist then rejects it with ERROR_SAVING.
		            boolean save = "".equals(filename) ? 
		            		false :
		            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	if (cancelled) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, playlist.id);
			        	return;
		        	} else if (playlist != null && res != null) {
		                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		    		
			    		if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descs = res.getStringArray(descsResId);
							String[] types = res.getStringArray(typesResId);
				            expander.author = playlist.author;
				            expander.imageUrl = playlist.imageUrl;
				            expander.description = playlist.description;
				            expander.link = playlist.link;
				            expandedPlaylist = expander.setTracks(files, titles, descs, types)
				            		.expand();
			        	}
		            }
					// Checked after expand() returns, since onStartCommand or onDestroy can cancel
					// the expander while it runs.
					if (expander != null && expander.isCancelled()) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, playlistId);
			        	return;
		        	}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                currentPlaylist = expandedPlaylist;
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
				            		expandedPlaylist.id);
				            broadcastManager.sendBroadcast(broadcastIntent);
			            }
						// Saving comes after the EXPANDED broadcast, so receivers get that one
						// before the SAVED or ERROR broadcast.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Returns the playlist only when the file loads and is fresh enough; otherwise it returns
	 * null, with the status saying why. The clock is read before loading, and age is that time
	 * minus the loader's timestamp. With the one-day default of 86,400,000 ms, a file stamped two
	 * days earlier has an age of 172,800,000 ms and is marked STALE; a timestamp in the future
	 * gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
		if (loader != null) {
			try {
				long currTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null without touching the status, which stays
				// LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
		        	return null;
				} else {
			        long age = currTime - loader.timestamp;
			        // A maxAgeMillis of zero or less accepts a file of any age.
			        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
			        	// Loaded playlist is outdated
			        	setStatus(PlaylistStatus.STALE);
			        } else {
			        	loadedPlaylist = loader.createPlaylist(this);
				        setStatus(PlaylistStatus.FRESH);
				        AudioService.onPlaylistLoaded(loadedPlaylist);
			        }
				}
	        } catch (FileNotFoundException e) {
	        	// FileNotFoundException is caught before IOException, its superclass, so a missing
	        	// file reports NOT_FOUND instead of ERROR_LOADING.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Wraps the playlist in a new loader kept in the field, which onDestroy leaves alone while the
	 * status is SAVING. A null playlist, a null or empty filename, or an IOException all end with
	 * ERROR_SAVING and an error broadcast that carries the filename when there is one.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try { 
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field and the stored copy in step; broadcastError reads the field, so callers set
	 * the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(SHARED_PREF_KEY_STATUS, newStatus);
	}
	
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		// With nothing stored yet the result is UNKNOWN; valueOf throws IllegalArgumentException
		// if the stored text is not a constant name.
		if ((prefs != null) && prefs.contains(SHARED_PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both busy and working; LOADING counts only as busy, and SAVING only as
	 * working.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isWorking(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	// Convenience methods
	
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622077_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is read from the field, so it reports whatever setStatus stored last.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	// Intent action constants
	
	private static final String
			ACTION_LOAD = getActionPrefix() + "action.LOAD",
			ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
			ACTION_SAVE = getActionPrefix() + "action.SAVE",
			ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// Intent broadcast constants
	
	static final String
			ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
			ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
			ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
			ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
			
			ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// Extra data constants
	
	private static final String
			EXTRA_FILENAME = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.MAX_AGE_MILLISECS",

			EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Package-visible, unlike the other extras, so receivers can read the playlist id from
	 * broadcasts.
	 */
	static final String
			EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String
			EXTRA_STATUS = "com.mivorio.dev661033.app1068312.PlaylistManager.extra.STATUS";
	
	// Default stored prefs key and values
	
	private static final String 
			SHARED_PREF_NAME = getActionPrefix().substring(0, 
					getActionPrefix().length() - 1),
			SHARED_PREF_KEY_STATUS = "STATUS";
	
	// Other constants
	
	private static final long MILLIS_PER_DAY = 1000L * 60L * 60L * 24L;
	
	/**
	 * Being a method, it can be called by the static initializers above whatever their order; the
	 * preference file name is this prefix with its final dot removed.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app1068312.Audio622077.PlaylistManager.";
	}
}
