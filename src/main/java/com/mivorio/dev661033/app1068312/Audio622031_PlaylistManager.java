/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling one
 * queued intent at a time and reporting each outcome through local broadcasts. onHandleIntent
 * dispatches on the intent action. Load reads a file through a PlaylistLoader and checks its age,
 * expand builds a larger playlist from four string-array resources through a PlaylistExpander, and
 * save writes the current playlist through a loader. All three paths, and package-level callers,
 * share one static current playlist. Each status change is also committed to private
 * SharedPreferences, which the static query helpers read. A cancel intent is acted on in
 * onStartCommand on the main thread, so it can flag the running loader or expander before the
 * queue reaches it.
 */
package com.mivorio.dev661033.app1068312;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622031_PlaylistManager extends IntentService {

	/**
	 * Shared prefix for the action and broadcast names only; the extras use a different literal
	 * prefix, so receivers should match on the constants rather than build names themselves.
	 */
	private static final String ACTION_PREFIX = 
			"com.mivorio.dev661033.app1068312.Audio622031.PlaylistManager.";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Calling getActionPrefix here works because ACTION_PREFIX is a compile-time constant and is
	 * already set when these static fields are initialised.
	 */
	public static final String ACTION_LOAD = 
		getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = 
		getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE =
		getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL =
		getActionPrefix() + "action.CANCEL";

	/**
	 * These are sent only through LocalBroadcastManager, so receivers must register with that
	 * manager in the same process.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = 
			getActionPrefix() + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = 
			"com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev661033.app1068312.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev661033.app1068312.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev661033.app1068312.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev661033.app1068312.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev661033.app1068312.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carries a PlaylistStatus constant name as a string, so receivers can turn it back with
	 * valueOf.
	 */
	public static final String EXTRA_STATUS =
			"com.mivorio.dev661033.app1068312.PlaylistManager.extra.STATUS";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev661033.app1068312.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent on the main thread and read by the worker between steps of load and
	 * expand.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance; load and expand replace it, and save reads
	 * it.
	 */
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio622031_PlaylistManager() {
		super("Audio622031_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled, so every broadcast helper can rely on it.
		broadcastManager = android.support
				.v4.content.LocalBroadcastManager
				.getInstance(this);
	}
	
	/**
	 * Marks a pending or running loader as cancelled unless the status is SAVING, so a save in
	 * progress is left alone; a pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
	    // If it was busy loading, or is saving,
	    // note that loading should be cancelled
	    if (status != PlaylistStatus.SAVING) {
	        if (loader != null && (loader.isPending() || 
	                loader.isRunning())) {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	    }
	    // If it was busy expanding,
	    // note that expanding should be cancelled
	    if (expander != null && (expander.isRunning() ||
	            expander.isPending())) {
            expander.cancel();
        }
	    super.onDestroy();
	}
	
	/**
	 * Intents wait in the queue for the worker thread, so a cancel is acted on here. The cancel
	 * intent is still passed to super, which queues it, and it later reaches the empty cancel
	 * branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	        cancelled = true;
	        if (loader != null) {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	        if (expander != null) {
	            expander.cancel();
	        }
	        stopSelf();
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		    String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String inFile = intent.getStringExtra(
						EXTRA_FILENAME);
				// Defaults to 24*3600*1000 = 86,400,000 ms, one day, when the extra is absent;
				// createLoadIntent passes 0 instead, which accepts any age.
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						24*3600*1000L);
				if (inFile != null && !"".equals(inFile)) {
					Playlist loaded = loadPlaylist(
							inFile, maxAge); 
					// A result is broadcast only if neither the service flag nor the loader or
					// expander reports cancellation. A cancel that arrives during loading
					// therefore turns even a successful load into CANCELLED_LOADING with an error
					// broadcast.
					if (!cancelled && 
					        (loader == null || 
	                                !loader.isCancelled()) && 
					        (expander == null ||
					                !expander.isCancelled())) {
						if (loaded != null) {
							// If the loaded playlist is
							// not null, broadcast its id
							if (loaded != null) {
								// Notify listeners who 
								// care that playlist has 
								// been loaded
								Intent bcIntent = 
										new Intent();
								bcIntent.setAction(
										BROADCAST_PLAYLIST_LOADED);
								bcIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so a receiver calling
								// getCurrentPlaylist already sees the new playlist.
								currentPlaylist = loaded;
								bcIntent.putExtra(
										EXTRA_FILENAME,
										inFile);
								bcIntent.putExtra(
										EXTRA_PLAYLIST_ID, 
										loaded.id);
								broadcastManager
								.sendBroadcast(bcIntent);
							}
						}
						else {
							// If the loaded 
							// playlist is null, 
							// broadcast the status
							Intent bcIntent = 
									new Intent();
							bcIntent.setAction(
									BROADCAST_PLAYLIST_NOT_LOADED);
							bcIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// Holds whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING,
							// or still LOADING when the loader reported failure without throwing.
							bcIntent.putExtra(
									EXTRA_STATUS, 
									status.name());
							bcIntent.putExtra(
									EXTRA_FILENAME,
									inFile);
							broadcastManager
							.sendBroadcast(bcIntent);
						}
					}
					else {
					    // If it was cancelled,
					    // make current status that
					    setStatus(PlaylistStatus.CANCELLED_LOADING);
					    broadcastError(inFile, null);
					}
				}
				else {
					// There's no filename,
					// obviously
					setStatus(
							PlaylistStatus
							.ERROR_LOADING);
					broadcastError(inFile, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so the rest of this pass keeps working on one playlist even if the
				// static field is replaced meanwhile.
				Playlist current = currentPlaylist; 
				if (current != null) {
					String playlistId = current.id;
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 
							0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent
							.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesResId = intent
							.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID,
									0);
					String filename = intent.getStringExtra(
							EXTRA_FILENAME);
					// An empty filename forces save to false. A null filename with the flag set
					// gives true, and savePlaylist then rejects it with ERROR_SAVING.
					boolean save = "".equals(filename) ? 
							false
							: intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, 
									false);
					Playlist expanded = null;
					// A cancel received before this point stops the work before any expander is
					// built.
					if (cancelled) {
					    // If expanding was cancelled
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, current.id);
					    return;
					}
					else {
					    if (current != null) {
			                Resources res = getResources();
			                if (res != null) {
			                    // A new expander is stored in the field so that onStartCommand and
			                    // onDestroy can cancel it while expand runs.
			                    expander = new Playlist.PlaylistExpander(
			                            current.id, 
			                            current.title);
			                    if (expander != null) {
			                        String[] files = res
			                                .getStringArray(
			                                        filesResId);
			                        String[] titles = res
			                                .getStringArray(
			                                        titlesResId);
			                        String[] descriptions 
			                        = res
			                        .getStringArray(
			                                descriptionsResId);
			                        String[] trackTypes 
			                        = res
			                        .getStringArray(
			                                trackTypesResId);
			                        // Copy the playlist's author,
			                        // image, description and
			                        // link to the expander, since
			                        // the expanded Playlist needs them
			                        expander.author = current.author;
			                        expander.imageUrl = current.imageUrl;
			                        expander.description = 
			                                current.description;
			                        expander.link = 
			                                current.link;		                        
			                        // setTracks returns the expander so expand can be chained; a
			                        // null result is treated below as an expansion error.
			                        expanded = 
			                                expander
			                                .setTracks(files,
			                                        titles, 
			                                        descriptions, 
			                                        trackTypes)
			                                        .expand();
			                    }
			                }
			            }
					}
					// Cancellation is checked before the result, so a cancel during expansion
					// discards any playlist expand returned.
					if (expander != null && expander.isCancelled()) {
						// If it was explicitly
						// cancelled, mark it with
						// that status
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expanded != null) {
							// If it was 
							// successfully expanded, 
							// flag it as such
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expansion;
							// currentPlaylist is replaced only afterwards.
							AudioService
							.onPlaylistExpanded(
									current);
							if (expanded != null) {
								// Notify listeners 
								// who care that 
								// playlist has been 
								// expanded
								Intent bcIntent = 
										new Intent();
								bcIntent.setAction(
										BROADCAST_PLAYLIST_EXPANDED);
								bcIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								bcIntent.putExtra(
										EXTRA_PLAYLIST_ID, 
										expanded.id);
								broadcastManager
								.sendBroadcast(bcIntent);
							}
							// Saving runs after the expanded broadcast, so receivers get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
							if (save) {						
								savePlaylist(expanded, filename);
							}
						}
						else {
							// If expanding wasn't 
							// successful because of an
							// error, flag it as such
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// There's no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, then SAVED or ERROR_SAVING; with no current
				// playlist it reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
			    // Loading, saving, or expanding
			    // has been cancelled
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load was not cancelled, did not fail and is fresh enough,
	 * otherwise null with the status explaining why. now is read before loading, so age counts
	 * from the request. With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
	 * exceeds maxAge and the result is STALE and null. A timestamp after now gives a negative age,
	 * also STALE unless maxAge is zero or less.
	 */
	private Playlist loadPlaylist(
			String inFile, 
			long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, inFile);
				if (!loader.isCancelled() && 
				        !loader.hasFailed()) {
    				long age = now - loader.timestamp;
    				if (maxAge <= 0l || 
    				        (age >= 0l && 
    				                age <= maxAge)) {
    					// AudioService is told only about fresh playlists; stale ones are never
    					// created.
    					playlist = loader.createPlaylist(this);
    					// Flag playlist as fresh
    					setStatus(PlaylistStatus.FRESH);
    					AudioService.onPlaylistLoaded(
    							playlist);
    				}
    				else {
    				    // Flag playlist as too old
    				    setStatus(PlaylistStatus.STALE);
    				}
				}
			} 
			catch (FileNotFoundException e) {
				// Playlist wasn't found
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				// An error occurred while reading
				// the playlist
			    e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Broadcasts PLAYLIST_SAVED or an error carrying the filename. It replaces the loader field
	 * with one wrapping the playlist, so a later cancel or destroy acts on this saving loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	    if (playlist == null || filename == null || 
	            "".equals(filename)) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
	    }
	    else {
	        setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
				    // Playlist was saved
					loader.save(this, filename);				
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} 
				catch (IOException e) {
				    e.printStackTrace();
				    setStatus(PlaylistStatus.ERROR_SAVING);
				    broadcastError(filename, null);
				}
			}
	    }
	}
	
	/**
	 * Keeps the in-memory field and the stored copy in step. commit writes synchronously, so
	 * getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
	    this.status = status;
	    saveStatus("STATUS", 
	            status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
	    SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev661033.app1068312.Audio622031.PlaylistManager", 
                Context.MODE_PRIVATE);
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString(key, 
	                    status.name());
	            editor.commit();
	        }
	    }
	}
	
	/**
	 * Gives UNKNOWN when nothing has been stored yet. The stored name is turned back with valueOf,
	 * so it must match a current PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = ctx.getSharedPreferences(
	            "com.mivorio.dev661033.app1068312.Audio622031.PlaylistManager", 
	            Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains(
	    		"STATUS")) {
	        status = PlaylistStatus.valueOf(
	                prefs.getString(
	                		"STATUS", 
	                		PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
	}
	
	/**
	 * These helpers read the stored status rather than the field, so they work from any
	 * ContextWrapper without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
	    return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
	    PlaylistStatus status = getStatus(ctx);
	    return status == PlaylistStatus.LOADING ||
	            status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
	    PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Max age 0 makes loadPlaylist accept a file of any age.
	 */
	static Intent createLoadIntent(Context ctx, String filename) { 
		Intent loadIntent = new Intent(ACTION_LOAD,
				null,
				ctx, 
				Audio622031_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, 
				filename);					
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
				0l);
		return loadIntent;
	}
	
	private void broadcastSaved(String filename) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcIntent);
	}
	
	/**
	 * Filename and id extras are added only when non-null. The status extra reads the field at
	 * send time, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcIntent);
	}
	
}
