/*
 * Shows a podcast playlist in a RecyclerView and drives playback and caching through two bound
 * services, AudioService for the player and AudioCacheService for downloaded files. The playlist
 * is either built at once from resource arrays or, when those arrays need expanding, loaded or
 * expanded by the Podcast39866_PlaylistManager service, which reports back through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers four
 * local broadcast receivers, and onStop unbinds and unregisters them in the reverse order, so all
 * service and receiver state lives between those two calls. When a new playlist arrives it is
 * matched with the one the audio service already holds, so the current track and play state carry
 * over. Context menu actions cover download, stream, play, pause, stop, rewind, delete and share,
 * plus a ringtone path that asks for the write-settings and storage permissions in turn, and a
 * track info dialog whose details come from background tasks.
 */
package com.mivorio.dev661033.app1068312;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev661033.app1068312.AudioService.PlaybackState;
import com.mivorio.dev661033.app1068312.CacheItem.CacheState;
import com.mivorio.dev661033.app1068312.Playlist.AdvanceReason;
import com.mivorio.dev661033.app1068312.Playlist.ExpandMode;
import com.mivorio.dev661033.app1068312.Playlist.PlaylistExpander;
import com.mivorio.dev661033.app1068312.Playlist.RepeatMode;
import com.mivorio.dev661033.app1068312.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own click listener, playlist adapter item and context-menu listener, and callback
 * listener. All playback, cache, dialog and permission state is held in instance fields that the
 * lifecycle methods, the receivers and the service connections read and write on the main thread.
 */
public class Podcast39866 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        ActivityCallbacks.ResultListener,
        ActivityCallbacks.StateListener
{
    /**
     * Surface rotation of the default display, read once in onCreate; it stays -1 when
     * getDefaultDisplay returns null.
     */
    private int rotation = -1;      // current screen orientation
    /**
     * String resource id used to look up the app name when a share text would otherwise be empty;
     * resolved in onCreate only while it still holds -1, so later recreations keep the first value
     * found.
     */
    int defaultTitleRes = -1;
    /**
     * Static, so one value serves every instance of this activity; when false, onCreateContextMenu
     * leaves out the two download entries (groups 11 and 12) for streamable items.
     */
    private static boolean downloadEnabled = true;

    /**
     * Static helper shared by all instances; isParentReachable asks it about the "material" parent
     * for ActionBar Up navigation.
     */
    private static ActivityHelper themeHelper = new ActivityHelper();

    // Configure the parent activity for ActionBar Up navigation
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource, so the Up target can
        // be changed without touching code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39866_activity_title);
    }

    // State of the current track info dialog
    int trackInfoScrollY;
    /**
     * These track info strings are filled by fetchTrackInfo or by the local info listener, saved
     * and restored through the instance state bundle, and read by onPrepareDialog for dialog 2,
     * where a null or empty value hides that whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the track info dialog; set by context group 6 just
     * before showDialog(3) and saved as a Parcelable, so a recreated activity knows a request was
     * under way. It is cleared when the result is shown, when the progress dialog is cancelled and
     * in onDestroy.
     */
    AudioItem pendingTrack;
    /**
     * The background task fetching track details, kept so onDestroy and the progress dialog's
     * cancel listener can cancel it; fetchTrackInfo sets it back to null once a result is in.
     */
    InfoLoadTask trackInfoTask;
    /**
     * URI of the last live stream whose ShoutCast fetch gave no data; isNewBadHtml compares
     * against it so the same stream is not queried again, and it is saved in the bundle under
     * "LastBad7Html". Marked volatile so writes from one thread are seen by readers on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays say the playlist must be expanded through the playlist
     * manager; only then do onRestart and onStop talk to the manager, and it also decides whether
     * the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; the first place that can
     * serve it, refreshPlaylistView or the player connection, starts track 0 and clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the framework retains a non-configuration instance and reset in every onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while needRefreshAction kept the refresh item in the menu; when null,
     * start/stopRefreshAnimation fall back to the startProgressWhenReady flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts it once refreshMenuItem is found, and it is kept across rotation
     * in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set true for expandable playlists and
     * restored from the bundle on recreation.
     */
    private boolean needRefreshAction;


    /**
     * Last text passed to showTrackTitle, saved in the bundle so onCreate can show it again after
     * rotation.
     */
    private String statusText;

    /**
     * Ringtone action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The
     * value doubles as the permission request code, which is how onRequestPermissionsResult maps
     * the answer back to a ringtone type.
     */
    private int pendingAction = -1;
    /**
     * Playlist index that goes with pendingAction; every path that ends or abandons the request
     * resets both to -1.
     */
    private int pendingIndex = -1;

    /**
     * The playlist shown in the list; it may be swapped for the service's own instance in
     * onServiceConnected, or for the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheController cacheSnapshot;

    /**
     * Default play mode, read again from the podcast preferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * One Toast reused by setRepeatMode, so quick repeat-mode taps replace the message rather than
     * queue new ones.
     */
    private Toast toast = null;

    private int toolbarColor;

    private int lastPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound only when the
     * connection arrives; onStop unbinds whenever serviceBinding is set, so a binding still in
     * flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Same two-step bound/binding pair as the player service, for the cache service.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    /**
     * These flags gate context groups 1, 2 and 3 in onContextItemSelected; while false, selecting
     * those groups does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates both adding the share entry (group 4) to the context menu and acting on it.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept and pinned as an
     * action, or removed.
     */
    private boolean shareOptionVisible = true;
    /**
     * Views found lazily by the receivers and updaters; onStop clears seekBar and trackTitleView
     * so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Local, in-process broadcast manager; every receiver below is registered and unregistered
     * through it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * once, either in refreshPlaylistView or in onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Set the content view for this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Receivers are not registered here; the broadcast manager is obtained now so onStart can
        // use it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39866_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Example: after rotation the field is again -1 on the new instance, so the default id is
        // looked up anew.
        if (-1 == defaultTitleRes) defaultTitleRes = AppResources.getDefaultResId(this);

        boolean restoring = false;
        // restoring ends up true when the track info dialog was showing or a track info request
        // was pending; either one makes the playlist load below skip the one-day age limit.
        if (null != savedInstanceState) {
            restoring = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoring;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means a track info fetch was running, which counts as
            // restoring even when the dialog itself was not showing.
            if (null != pendingTrack) restoring = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status or error text back into the title view right away, before any
            // service broadcast arrives.
            if (statusText != null) showTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // On recreation the expandable flag is taken from the bundle so the block below can
            // skip recomputing it while the manager is busy.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (null != intent) {
            // Both extras default to "none", so a plain launch gives autoPlayTrack -1 and
            // fromNotification false.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: first launch from the launcher gives true, so track 0 plays once the service is
        // bound; opening from a notification or recreating after rotation gives false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist to the receiver registered in onStart.
        if (!Podcast39866_PlaylistManager.isLoadingOrExpanding(this)) {
            // The track types and file arrays decide whether expanding is needed; for a fixed list
            // the playlist is built in place with no manager round trip.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39866_track_types, R.array.Podcast39866_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the playlist, refreshing it when it is older than a day
                long lastUpdateInterval = (!showingTrackInfo && !restoring) ? DateUtils.DAY_IN_MILLIS : 0;
                // On a fresh open the max age is one day, 86,400,000 ms.
                // When the track info dialog was showing, or a restore is under way, 0 is passed
                // instead.
                loadPlaylist(lastUpdateInterval);

            } else {
                // Can expand the playlist immediately without needing the
                // playlist manager
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The playlist id, expand mode, repeat mode and detail class match
                // startPlaylistExpand, so both ways of building yield playlists with the same
                // identity settings.
                expander.playlistId = "Podcast39866/podcast_playlist_0";
                expander = expander.withTracks(this, R.array.Podcast39866_track_files, R.array.Podcast39866_track_titles, R.array.Podcast39866_track_descriptions, R.array.Podcast39866_track_types);
                expander.expandMode = Playlist.ExpandMode.MANUAL; // Fixed playlist.
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = "com.mivorio.dev661033.app1068312.Podcast39866_Episode";
                // refreshPlaylistView creates the adapter now; audioService is normally still null
                // at this point, so any autoplay waits for onServiceConnected.
                playlist = expander.build();
                refreshPlaylistView();
            }

        } else {
            // On recreation the bundle already gave playlistExpandable and needRefreshAction, so
            // they are only recomputed on a fresh start.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39866_track_types, R.array.Podcast39866_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner when the manager is mid-expansion; without a menu yet, this only
            // sets startProgressWhenReady.
            if (Podcast39866_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Configure the volume controls to adjust the audio player volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into its container on every create; onDelayedAdLoad retries
        // into the same container.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Get the current screen orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation returns one of the Surface rotation constants.
        if (null != display) {
            rotation = display.getRotation();
        }
    }

    private static String getEventName() {
        // Evaluates to "podcast_event".
        return ("Podcast" + "_event").toLowerCase();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on each start, so a play mode changed in the preferences screen applies when the
        // user comes back.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the existing instance of the playback service or start it
        if (!serviceBound && !serviceBinding) {
            // Marked before binding so a second onStart, arriving before the connection callback,
            // does not bind twice.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev661033.app1068312.audio.action.START", null, this, AudioService.class);
            // The same PLAYER_TYPE value, 2, is also written to audioService.playerType and to
            // every play intent this activity builds.
            intent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the existing instance of the cache service or start it (the
        // cache service stays alive after the activity terminates)
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev661033.app1068312.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the service as well as binding keeps it running after onStop unbinds, which
            // is what lets downloads go on in the background.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && null != audioCacheService) {
            // Already bound from an earlier start: the two cache files are selected and merged
            // again, which sends the LOADED broadcast that restarts the cache sync.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeFile("Podcast39866_cache.dat");
        }

        // AudioCacheService broadcast receiver
        if (null == audioCacheReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app1068312.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev661033.app1068312.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev661033.app1068312.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev661033.app1068312.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev661033.app1068312.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev661033.app1068312.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app1068312.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Each receiver is created and registered only while its field is null; onStop
            // unregisters it and sets the field back to null, so each start/stop pair registers
            // each receiver exactly once.
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (null != audioCacheReceiver) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // AudioService broadcast receiver
        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app1068312.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app1068312.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app1068312.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app1068312.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app1068312.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // SetRingtone broadcast receiver
        if (null == ringtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app1068312.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app1068312.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // PlaylistManager broadcast receiver
        if (null == playlistReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app1068312.Podcast39866.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app1068312.Podcast39866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app1068312.Podcast39866.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app1068312.Podcast39866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app1068312.Podcast39866.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        // Fixed playlists are already complete, so only expandable ones are refreshed on return.
        super.onRestart();

        if (!playlistExpandable) {
            return;
        }

        AdManager.refresh();
        // EXPANDED triggers a fresh expansion, SAVED loads the stored file with a one-day limit;
        // any other status leaves the playlist as it is.
        PlaylistStatus playlistStatus = Podcast39866_PlaylistManager.getStatus(this);
        if (PlaylistStatus.EXPANDED == playlistStatus) {
            startPlaylistExpand();
        } else if (PlaylistStatus.SAVED == playlistStatus) {
            // The playlist is ready to load
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // Saving here, not in onStop, means the scroll position is stored even when the activity
        // is only partly hidden.
        super.onPause();

        // Save the current playlist info and scroll position
        savePlaylistState();

        // Cleared on every pause, so the flag only stays true between a retain request and the
        // next pause.
        retainingInstance = false;
    }

    /**
     * Called later to try again to load an ad.
     */
    @Override
    public void onDelayedAdLoad() {
        // Retries into the same container that onCreate used.
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onStop() {

        // Order matters below: the playlist is handed to the manager before anything is released,
        // the sync task is cancelled before its cache service goes away, and the adapter drops its
        // cache controller before the service is unbound.
        super.onStop();

        // Save current playlist info
        if (playlistExpandable) {
            // Skipped while the manager is itself saving or expanding, so two writes to the
            // playlist file do not overlap.
            if (!Podcast39866_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        
        // Stop updating the cache states
        if (null != metadataTask) {
            // cancel(true) interrupts the background loop, which also checks isCancelled between
            // tracks.
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbind from the playback service
        if (serviceBinding) {
            // Unbinds whenever a bind was requested, even if onServiceConnected never ran; both
            // flags reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Tell adapter to forget about the cache controller
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
            adapter.setCacheController(null);
        }

        // Save the cache file if there were changes
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // Unbind from the cache service
        if (cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            // Nulled so no later code reaches the unbound service through this field.
            audioCacheService = null;
        }

        // Unregister AudioCacheService broadcast receiver
        if (null != audioCacheReceiver) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Unregister AudioService broadcast receiver
        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister SetRingtone broadcast receiver
        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister PlaylistManager broadcast receiver
        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Don't look for the views that don't exist anymore
        trackTitleView = null;
        // These views belong to the current layout; clearing them makes the next use look them up
        // again.
        seekBar = null;

        // No playlist broadcast can arrive after the unregistering above, so the spinner is
        // stopped here rather than left running.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancelling keeps a finishing task from calling back into a destroyed activity's dialogs.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;

        // Clear the current audio service link
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag only; the retained object itself comes from the superclass.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the same strings onCreate reads back, so renaming one side
        // breaks the restore.
        super.onSaveInstanceState(outState);
        
        // Save the track getting info
        if (null != pendingTrack) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // Save info about bad ShoutCast data
        outState.putString("LastBad7Html", lastBadHtml);

        // Save the current state of the track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live view only while the dialog is open; otherwise
        // the last stored trackInfoScrollY is not written.
        if (showingTrackInfo) {
            if (null != trackInfoView) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (null != scrollView) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the UI state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Builds a playlist that has the metadata but no tracks, hands it to the manager through its
     * static current-playlist slot, and passes the resource array ids so the service fills it in.
     * SAVE_AFTER_EXPANDING makes the manager write the result to the playlist file, and the
     * outcome comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void startPlaylistExpand() {
        // Start the playlist expander service
        Intent intent = new Intent("com.mivorio.dev661033.app1068312.Podcast39866.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39866_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.playlistId = "Podcast39866/podcast_playlist_0";
        expander.expandMode = ExpandMode.MANUAL; // Fixed playlist.
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = RepeatMode.OFF;
        expander.activityClassName = "com.mivorio.dev661033.app1068312.Podcast39866_Episode";
        Playlist playlist = expander.build();
        // The static handoff must happen before startService, since the expand action works on the
        // current playlist.
        Podcast39866_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39866_track_files);
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39866_track_titles);
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39866_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39866_track_types);
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME", "Podcast39866_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The manager runs as a started service, so the expansion goes on even if this activity
        // stops before it finishes.
        startService(intent);

        // The spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or hands the existing one the new playlist, restores the
     * saved scroll position, then serves any pending autoplay. The autoplay part needs both a
     * playlist and a bound audio service; if either is missing it returns and leaves the request
     * for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (null == recyclerView) {
            return;
        }
        if (null == recyclerView.getAdapter()) {
            // The activity itself is passed three times, as context, item click listener and
            // context menu listener.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_podcast39866);
            adapter.setCacheController(audioCacheService);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
                // A null service is not passed on, so an adapter that already has a controller
                // keeps it until onStop or a disconnect clears it.
                if (null != audioCacheService) {
                    adapter.setCacheController(audioCacheService);
                }
            }
        }

        // Runs before the null checks below, so the scroll position is restored even when there is
        // no playlist yet.
        restoreListPosition();
        
        if (null == playlist) {
            return;
        }
        
        if (null == audioService) {
            return;
        }

        // Example: autoPlayTrack 3 with the service stopped plays track 3; if the service is
        // paused on this same playlist nothing is played, so the user's paused track is not
        // replaced. Either way the request is cleared.
        if (autoPlayTrack >= 0) {
            boolean thisPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !thisPlaylistIsPlaying)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;

        } else if (autoPlayOnStart) {
            boolean thisPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !thisPlaylistIsPlaying)) {
                playTrack(0);
            }
        }

        // Reached only when both the playlist and the service exist, so an autoplay on start is
        // used up here whether or not anything played.
        autoPlayOnStart = false;
    }

    /**
     * Handle a click on one of the tracks in the playlist. It should start a
     * new intent for displaying the track details.
     */
    @Override
    public final void onItemClick(int index) {
        // Setup intent for activating audio details activity
        if (index < 0) return;
        // CLEAR_TOP reuses an episode activity already in the back stack instead of piling up
        // copies.
        Intent intent = new Intent(this, Podcast39866_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The detail activity reads the index, and takes the playlist from the manager's static
        // slot set just below.
        intent.putExtra("TRACK_INDEX", index);

        // Save the playlist to a static variable
        Podcast39866_PlaylistManager.setCurrentPlaylist(playlist);

        // Open the activity
        AdManager.showInterstitial(this, new ActivityStarter(this, intent));
    }

    /**
     * Marks the track as current, takes its item from the adapter, hands the playlist to the
     * service and sends it a play intent with the index. If the cache knows a saved position for
     * the URI, a SEEK_TO extra makes playback resume there.
     */
    private void playTrack(int trackIndex) {
        if (null != playlist) {
            // The index is set on the playlist even if the item lookup below then fails.
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the track to play
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
            item = adapter.getItem(trackIndex);
        }
        
        // Without an item or a bound service nothing is sent; the current index set above stays.
        if ((null == item) || (null == audioService)) {
            return;
        }

        // Update the audio service
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;

        // Start the audio player service
        audioService.setActive(true);
        // The action comes from the service instance, so this code needs no knowledge of the
        // service's action strings.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev661033.app1068312.extra.TRACK_INDEX", trackIndex);
        
        if (null != audioCacheService) {
            // See if the file is in the cache for a previous resume location
            int resumeLocation = audioCacheService.getProgress(item.uri);
            // A stored position of 0 still counts and seeks to the start; only negative values
            // mean there is nothing to resume.
            if (resumeLocation >= 0) {
                intent.putExtra("com.mivorio.dev661033.app1068312.extra.SEEK_TO", resumeLocation);
            }
        }

        startService(intent);

        // Clear the cached track title view so we can get it again
        trackTitleView = null;

        // Bind to the playback service again if not already
        if (!serviceBound) {
            // The play intent is reused for binding, so a service that had gone away is bound
            // again with the same action.
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Applies the mode to both the service and the playlist, stores its name under REPEAT_MODE in
     * a private preferences file and, when a message is given, shows it in the shared toast.
     * Example: the options menu passes null, so the mode changes without a toast, while the repeat
     * indicator passes a message.
     */
    private void setRepeatMode(RepeatMode mode, String statusMessage) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }

        // Save the repeat mode preference
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app1068312.SoundBoardActivity", MODE_PRIVATE);
        // The same file and key are read by getStoredRepeatMode, which restores the mode whenever
        // a playlist is loaded or expanded.
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes at once, so the stored mode is in place before a load broadcast
                // reads it.
                editor.commit();
            }
        }

        // Show the status message
        if ((null != statusMessage)
                && (statusMessage.length() > 0)) {
            if ((null != statusMessage)
                    && (statusMessage.length() > 0)) {
                // Created once with empty text; later calls only change the text and show it
                // again.
                if (null == toast) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (null != toast) {
                    toast.setText(statusMessage);
                    toast.show();
                }
            }
        }
    }

    /** The repeat mode that setRepeatMode stored last; OFF before any. */
    private RepeatMode getStoredRepeatMode() {
        // The stored text is converted with RepeatMode.valueOf, which throws
        // IllegalArgumentException for any string that is not a constant name.
        return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev661033.app1068312.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Gives the shuffle mode handed to every playlist built here and restored after each load or
     * expansion.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;

        if (playbackOrder == null) {
            if (null != playlist) {
                playbackOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackOrder = audioService.getShuffleMode();
            } else {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    /**
     * Reads from getPreferences, the activity's own private file, with index 0 as the default the
     * first time.
     */
    private void restoreListPosition() {
        // Get the saved position from preferences
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row plus the playlist state and current index in the
     * activity's preferences. findFirstCompletelyVisibleItemPosition returns -1 when no row is
     * fully visible, for example an empty list, and that is saved as 0.
     */
    private void savePlaylistState() {
        if (null == layoutManager) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (null != edit) {
                edit.putInt("listIndex", index);
                if (null != playlist) {
                    // The play state is stored by enum name alongside the current track index.
                    edit.putString("playerState", playlist.state.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again on each supportInvalidateOptionsMenu, so the share and refresh items are set
        // up fresh every time.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Configure the share menu item
        if (shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Removed rather than hidden, so onOptionsItemSelected never gets the share id in that
            // case.
            menu.removeItem(R.id.share);
        }

        // Configure the refresh menu item based on the playlist
        if (needRefreshAction) {
            // Storing the item lets startRefreshAnimation swap in the progress action view from
            // now on.
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            // Start the progress animation if needed
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Cleared together with the removal, so the animation methods do not touch an item
            // that is no longer in the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is shown only when the service is playing this same playlist and
        // it has a current index; the supportInvalidateOptionsMenu calls after a load or service
        // connection re-run this check.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (null != item) {
            if ((null == playlist) || (null == audioService)) {
                item.setVisible(false);
            } else {
                boolean thisPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                int playlistIndex = playlist.getCurrentIndex();
                item.setVisible(thisPlaylistIsPlaying && (-1 != playlistIndex));
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch that acts sets handled; an id left unhandled goes to the superclass.
        int id = item.getItemId();
        boolean handled = false;

        if (id == R.id.share) {
            // Example: the service has a track with now-playing text "Episode 5" and item URI u,
            // giving the listening_to text with "Episode 5", then a space, then u. Text equal to
            // the no_track string is left out, so only the URI is shared.
            String textToShare = "";

            if ((null != audioService) && audioService.hasTrack()) {

                // Player is playing or paused, share the audio title
                String audioTitle = audioService.getNowPlayingText();
                if ((null != audioTitle)
                        && (audioTitle.length() > 0)
                        && !audioTitle.equals(getString(R.string.no_track))) {
                    textToShare += getString(R.string.listening_to, audioTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (null != currentItem) {
                    if (textToShare.length() > 0)
                        textToShare += " ";

                    textToShare += currentItem.uri;
                }
            } else if (null != playlist) {
                int playlistIndex = playlist.getCurrentIndex();
                if (playlistIndex != -1) {
                    textToShare += describeItem(playlist.getCurrentItem());
                }
            }

            // If nothing has been set yet, just share the app name
            if (textToShare.length() == 0) {
                // Fallback when neither the service nor the playlist gave any text.
                textToShare = getString(R.string.listening_to, AppResources.getAppName(this, defaultTitleRes));
            }

            // Share the track
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            // A plain-text ACTION_SEND lets the system chooser offer any app that accepts text.
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
            startActivity(sharingIntent);

            handled = true;

        } else if (id == R.id.shuffle_mode_on) {
            ShuffleMode playOrder = Playlist.ShuffleMode.SHUFFLE;

        } else if (id == R.id.shuffle_mode_off) {
            ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;

        } else if (id == R.id.repeat_mode_single) {
            // Without a playlist the repeat items are not marked handled and go on to the
            // superclass.
            if (null != playlist) {
            	setRepeatMode(RepeatMode.ONE_TRACK, null);
            	handled = true;
            }

        } else if (id == R.id.repeat_mode_all) {
            if (null != playlist) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

        } else if (id == R.id.repeat_mode_off) {
            if (null != playlist) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }

        } else if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            handled = true;

        } else if (id == R.id.refresh) {
            // The scroll position is saved first, so the refreshed list can return to the same
            // row.
            savePlaylistState();
            startPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;

        } else if (id == R.id.goto_current_track) {
            // Both the missing-service case and the other-playlist case give the same toast.
            if ((null == playlist) || (null == audioService)) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } else {
                boolean thisPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                int playlistIndex = playlist.getCurrentIndex();
                // -1 is the playlist's "no current track" index.
                if (!thisPlaylistIsPlaying || (-1 == playlistIndex)) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, Podcast39866_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Pass the playlist index
                    intent.putExtra("TRACK_INDEX", playlistIndex);

                    // Save the playlist to a static variable
                    Podcast39866_PlaylistManager.setCurrentPlaylist(playlist);

                    // Open the activity
                    startActivity(intent);
                }
            }
            
            handled = true;

        } else if (id == R.id.stop) {
            // Stop goes through the service's own action; the item counts as handled even without
            // a service.
            if (null != audioService) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }

        // Returning true stops the superclass from also handling the item.
        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only when a service is bound, a playlist exists and the service's playlist is the
        // same one.
        return (null != audioService)
                && (null != playlist)
                && (playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id encodes the action and its item id the playlist position;
        // onContextItemSelected decodes both. An invalid position or no playlist gives an empty
        // menu.
        if ((null == playlist) || !playlist.isValidIndex(position)) {
            // Do nothing
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (null != item) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add customized menu items
        if (null != audioCacheService) {
            // Streamable means a remote, non-local URI with no cache entry yet; everything else
            // falls to the local or downloaded branch below.
            boolean canStream = (null != item) && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasEntry(item.uri);

            if (canStream) {
                if (downloadEnabled) {
                    // If not queued, downloading or playing, offer to download
                    CacheState state = audioCacheService.getStatus(item.uri);
                    // Example: a STREAMING track passes this test but fails the next one, so it
                    // gets only "download" and not "download and play"; NONE or STOPPED gets both.
                    boolean notPlayingOrStreaming = (state != CacheState.QUEUED)
                            && (state != CacheState.DOWNLOADING)
                            && (state != CacheState.DOWNLOADED)
                            && (state != CacheState.PLAYING);
                    if (notPlayingOrStreaming) {
                        if (audioCacheService.getStatus(item.uri) != CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel is offered only while the cache reports DOWNLOADING for this URI.
                if (isItemDownloading(item.uri)) {
                    // If the item is downloading, offer to cancel it
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                // See if the item can be streamed
                CacheState state = audioCacheService.getStatus(item.uri);
                // Streaming is offered for any state other than STREAMING, DOWNLOADING, DOWNLOADED
                // and PLAYING, so QUEUED and PAUSED tracks still get it.
                boolean notStreaming = (state != CacheState.STREAMING)
                        && (state != CacheState.DOWNLOADING)
                        && (state != CacheState.DOWNLOADED)
                        && (state != CacheState.PLAYING);
                if (notStreaming) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // If this playlist is playing with this track current index
                boolean currentlyPlaying = ((null != audioService)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position));

                // Pause needs the track to be current in the service's playlist and actually
                // playing.
                if (currentlyPlaying && audioService.isPlaying()) {
                    // Can offer to pause the track
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }

                // The else branch below covers every other case, including the current track when
                // it is stopped.
                if (currentlyPlaying
                        && (audioService.isPlaying()
                        || audioService.isPaused())) {
                    // If currently playing or current track is paused, offer to stop or rewind it
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);

                    if ((null != audioService)
                            && (audioService.getPosition() > 0)) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // If the playback is stopped, check if the media has been played before
                    int resumeLocation = audioCacheService.getProgress(item.uri);
                    // A saved position above 0 means the track was partly played, so rewinding is
                    // worth offering.
                    if (resumeLocation > 0) {
                        // Offer to rewind
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }

            } else {
                // Local or downloaded file. See if the track is playing
                boolean currentlyPlaying = ((null != audioService)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position));

                // Offer to resume/start the track
                PlaybackState playbackState = playlist.state;
                // This branch reads the playlist's own state field, not the service, to decide
                // which actions fit.
                if (!currentlyPlaying || (playbackState != PlaybackState.Playing)) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }

                // If currently playing or current track is paused, offer to pause, stop or rewind it
                if (currentlyPlaying) {
                    if ((playbackState == PlaybackState.Playing)
                            || (playbackState == PlaybackState.Preparing)) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop is offered for any state except Stopped, so Paused and Preparing get it
                    // as well.
                    if (playbackState != PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }

                    if ((null != audioService)
                            && (audioService.getPosition() > 0)) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // If the playback is stopped, check if the media has been played before
                    int resumeLocation = audioCacheService.getProgress(item.uri);
                    if (resumeLocation > 0) {
                        // Offer to rewind
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }

                // If cached, show option to delete the item
                if ((null != item) && audioCacheService.hasEntry(item.uri)) {
                    // Delete needs a cache entry for the URI, downloaded or not.
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share the file
        if (shareEnabled) {
            // Share is added outside the cache checks, so it appears even before the cache service
            // is bound.
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle the local context menu
        int itemIndex = item.getItemId();
        // An item id of -1 carries no playlist position, so the superclass handles it.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        // Groups 1 to 6 are checked here; the cache and playback groups 11 to 19 are in the nested
        // switch under default.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // From API 23 writing a system ringtone needs the write-settings grant first;
                    // requestWriteSettingsPermission then leads on to the storage permission
                    // through onActivityResult.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, itemIndex);
                    } else {
                        requestPermissionForAction(1, itemIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, itemIndex);
                    } else {
                        requestPermissionForAction(2, itemIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, itemIndex);
                    } else {
                        requestPermissionForAction(3, itemIndex);
                    }
                }
                break;

            // An empty description falls back to the app name, the same rule the toolbar share
            // uses.
            case 4:
                if (shareEnabled) {
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (null != audioItem) {
                            String textToShare = describeItem(audioItem);
                            // If nothing has been set yet, just share the app name
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, AppResources.getAppName(this, defaultTitleRes));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;

            // Only the pending track is recorded here; onPrepareDialog for dialog 3 starts the
            // actual info fetch.
            case 6:
                if (null != playlist) {
                    // Save the pending track
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (null != audioItem) {
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;

            default:
                // This nested switch handles the groups that onCreateContextMenu adds for cache
                // and playback actions.
                switch (item.getGroupId()) {
                    case 11:
                        // Download the track and play it when done
                        if (null != playlist) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            // Live streams and local items cannot be downloaded, so the item is
                            // left alone in those cases.
                            if ((null != audioItem)
                                    && audioItem.isRemote()
                                    && !audioItem.type.isLive()) {
                                // Each download-and-play gets its own request code. Without FLAG_UPDATE_CURRENT,
                                // PendingIntent.getService hands back an already registered
                                // PendingIntent when the request code and the intent match. Extras
                                // are not part of that match, so a shared code would make a later
                                // track play with the first track's TRACK_INDEX and TITLE.
                                int requestCode = IdGenerator.next();
                                // The pending intent is the PLAY intent from createPlayIntent,
                                // handed to the cache service for when the download is done.
                                PendingIntent endIntent = createPlayPendingIntent(this, playlist, itemIndex, audioItem.title, requestCode);
                                if (null != endIntent) {
                                    if (null != audioCacheService) {
                                        // With the cache service bound the call is direct;
                                        // otherwise the intent below starts the service with the
                                        // same URI and autoplay data.
                                        audioCacheService.downloadFile(audioItem.uri, false, true, endIntent);
                                    } else {
                                        // Start the cache service with the correct intent
                                        intent = new Intent("com.mivorio.dev661033.app1068312.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev661033.app1068312.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev661033.app1068312.extra.AUTOPLAY_INTENT", endIntent);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();

                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case 12:
                        // Download the track
                        if (null != playlist) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if ((null != audioItem)
                                    && audioItem.isRemote()
                                    && !audioItem.type.isLive()) {
                                if (null != audioCacheService) {
                                    // Plain download with no play-when-done intent.
                                    audioCacheService.download(audioItem.uri, false);
                                } else {
                                    // Start the cache service with the correct intent
                                    intent = new Intent("com.mivorio.dev661033.app1068312.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev661033.app1068312.extra.AUTOPLAY", false);
                                    // AUTOPLAY false tells the service not to start playback once
                                    // the file is in.
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    case 13:
                        // Cancel the download
                        if (null != playlist && (null != audioCacheService)) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (null != audioItem) {
                                // Needs both a playlist and a bound cache service; with no service
                                // there is nothing to cancel.
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    // Streaming and playing both go through playTrack; the cache state decides
                    // whether the service streams or plays the local file.
                    case 14:
                        // Stream the track
                        playTrack(itemIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    case 15:
                        // Play the track
                        playTrack(itemIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    case 16:
                        // Pause the selected song
                        boolean pauseSong = (null != audioService)
                                && (null != playlist)
                                && (playlist.isSameAs(audioService.getPlaylist()))
                                && playlist.isCurrentIndex(itemIndex);

                        // Pause is sent only when the selected row is the current track of the
                        // playlist the service is playing.
                        if (pauseSong) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;

                    case 17:
                        // Stop the selected song
                        boolean stopSong = (null != audioService)
                                && (null != playlist)
                                && (playlist.isSameAs(audioService.getPlaylist()))
                                && playlist.isCurrentIndex(itemIndex);

                        // Same rule as pause: another row or another playlist's track is never
                        // stopped.
                        if (stopSong) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;

                    // Rewinding the current track seeks to 0 and clears its stored position; for
                    // any other track only the stored position is reset, so its next play starts
                    // from the beginning.
                    case 18:
                        if ((null != audioService) && (null != playlist)) {
                            boolean rewindSong = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemIndex);

                            boolean refreshList = false;

                            if (rewindSong) {
                                // Rewind the selected song
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);

                                if (null != audioCacheService) {
                                    audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                                }

                                refreshList = true;
                            } else if (null != audioCacheService) {
                                // Reset the resume position of the stopped track
                                audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);

                                refreshList = true;
                            }

                            // Redrawn so progress indicators and the rewind entry reflect the
                            // reset position.
                            if (refreshList) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (null != adapter) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 19:
                        // Delete the cached file
                        if (null != playlist) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (null != audioItem) {
                                if (null != audioCacheService) {
                                    // Direct delete when bound; otherwise the DELETE intent starts
                                    // the cache service to do it.
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    // Start the cache service with the correct intent
                                    intent = new Intent("com.mivorio.dev661033.app1068312.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;


                    default:
                        // Unknown groups go to the superclass, which decides whether the selection
                        // is consumed.
                        return super.onContextItemSelected(item);
                }
                break;
        }

        // Every group handled above counts as consumed, even when a gate flag meant nothing was
        // done.
        return true;
    }

    /**
     * @param activity The caller Context, must not be null.
     * @return A PendingIntent that starts playing the item.
     */
    static PendingIntent createPlayPendingIntent(Context activity, Playlist playlist,
                                                 final int itemIndex, final String title,
                                                 final int requestCode) {
        
        // Create an intent to start playing the item
        Intent playIntent = createPlayIntent(activity, playlist, itemIndex, title);
        
        // Create a pending intent for kicking off the automatic playing
        return PendingIntent.getService(activity, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the PLAY intent for a track: the index, the player type, the playlist id when there
     * is a playlist, the manager's action prefix and, when non-empty, the title. It also carries a
     * PendingIntent around the manager's load intent for the playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int itemIndex, String title) {
        // Create an intent to start playing the item
        Intent playIntent = new Intent("com.mivorio.dev661033.app1068312.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.TRACK_INDEX", itemIndex);
        playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 2);
        
        // Pass some extra information for when the audio player has started
        if (null != playlist) {
            playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYLIST_ID", playlist.id);
        }
        // The prefix is passed whether or not a playlist is given.
        playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYLIST_MANAGER_PREFIX", Podcast39866_PlaylistManager.getActionPrefix());
        // A null or empty title leaves out the TITLE extra altogether rather than sending an empty
        // one.
        if ((null != title)
                && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.TITLE", title);
        }

        // Prepare an intent to load the playlist
        Intent loadIntent = Podcast39866_PlaylistManager.createLoadIntent(context, "Podcast39866_playlist.json");
        
        // Create a pending intent for kicking off the automatic load
        PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);

        // The load PendingIntent gets a fresh request code from IdGenerator each call, so one made
        // for an earlier track is not handed back in its place.
        playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        
        return playIntent;
    }

    /**
     * Saves the action and index, then checks the external storage permission. Granted means the
     * ringtone is set at once; otherwise the system prompt is shown, after a rationale dialog if
     * one is wanted, with the action as request code.
     */
    private void requestPermissionForAction(int action, int itemIndex) {
        // Save the action for later
        pendingAction = action;
        pendingIndex = itemIndex;

        // The ringtone is copied to external storage, so the write permission is what is checked.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        // A granted permission skips both dialogs and acts at once in the else branch.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingAction still equals the action passed in, so it serves as
                                // the request code that onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Podcast39866.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining the rationale ends the request, so a later permission
                                // answer finds nothing pending.
                                pendingAction = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Forget about the pending action
                        pendingAction = -1;
                        pendingIndex = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{permission}, action);
            }

        } else {
            // The permission was already available
            switch (pendingAction) {
                // Uses the saved fields set just above, which equal the arguments.
                case 1:
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Forget about the pending action
            pendingAction = -1;
            // Cleared after acting, so a repeated call starts from a clean state.
            pendingIndex = -1;
        }
    }

    /**
     * One listener serves both buttons; the which argument tells positive from negative.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder aBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        aBuilder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone, notification and alarm actions sent by
        // requestPermissionForAction; any other code is passed on to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                // Codes from other callers still reach the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Forget about the pending action
        pendingAction = -1;
        // Cleared for every request code, granted or not, so a denial leaves nothing pending.
        pendingIndex = -1;
    }

    /**
     * Saves the action, then explains and offers the system write-settings screen. Its result
     * arrives in onActivityResult under request code 50, which goes on to the storage permission
     * step.
     */
    private void requestWriteSettingsPermission(int action, int itemIndex) {
        // Save the action for later
        pendingAction = action;
        pendingIndex = itemIndex;

        // Explain to the user why the permission is needed, then open the
        // system settings screen to grant it.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: URI opens the write-settings screen for this app directly.
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app1068312"));
                        // Request code 50 is the value onActivityResult tests for.
                        startActivityForResult(intent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingAction = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Forget about the pending action
                pendingAction = -1;
                pendingIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate grant, so settings count as writable.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Show the track info dialog for the item, with the ShoutCast stream
     * details if there are any.
     *
     * @param item    The AudioItem to show.
     * @param shoutcastInfo Shoutcast metadata if the item is a stream.
     */
    private void fetchTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Dismiss the dialog on the UI thread
        trackInfoTask = null;
        // Clearing the task and pending track first means later code no longer sees a request in
        // flight. The dialog work is posted to the handler, so this method can be called from task
        // callbacks.
        pendingTrack = null;
        // The handler is created with the activity, so in practice the post always happens.
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog entirely instead of only
                    // hiding it.
                    removeDialog(3);

                    // none() is compared by reference, as the empty-result marker the listeners
                    // pass.
                    if ((null != shoutcastInfo) && (shoutcastInfo != ShoutcastInfo.none())) {
                        // The platform line separator joins the lines of the dialog text.
                        String terminator = System.getProperty("line.separator");
                        // Example: item title "Station" and song "Live Set" give "Station", a
                        // blank line, then "Live Set"; an empty song title leaves just "Station".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + terminator + terminator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A stream status of 0 shows offline and any other value online, followed
                        // by lines for current and unique listeners, peak, max and bitrate.
                        trackInfoShoutcast = getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + terminator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                + terminator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                + terminator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                + terminator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

                    } else {
                        // No stream info
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // ShoutCast gives no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    // Touch the UI
                    showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog fills the fields only
                    // while it is true.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String uri) {
        // Example: lastBadHtml "s1" with URI "s1" gives false, so the stream is not queried again;
        // "s2" gives true. A null URI always gives false.
        return (null != uri) && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Uses the platform's managed dialogs: id 2 is the track info dialog and id 3 the
        // indeterminate progress dialog shown while the info loads.
        Dialog dialog;

        switch (id) {

            case 2:
                // Inflated with no parent and kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the dialog is not reported
                                // as showing in the saved state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case 3:
                // Indeterminate, since the info tasks report no progress.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // State is cleared and the dialog removed only when a task exists;
                        // otherwise cancelling just dismisses it.
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                // Other ids go to the superclass, which may return null.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on each showDialog call, so both dialogs are refilled from the current fields every
        // time.
        super.onPrepareDialog(id, dialog);

        // Each of the five sections follows the same rule: a non-empty value shows the heading,
        // divider line and text, and null or empty hides all three with GONE so they take no
        // space.
        if (id == 2) {
            if (showingTrackInfo) {
                if (null != trackInfoView) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != textView) {
                        // An empty title shows the track_has_no_title string instead of a blank
                        // line.
                        if ((null != trackInfoTitle) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // The same three view variables are reused for each section in turn.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Album section, following the same visible or GONE rule as the artist.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Year section; nothing here ever fills trackInfoYear, so it stays hidden
                    // unless a restored bundle holds a value.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // ShoutCast section, filled only for live streams that returned stream
                    // details.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Description is the only section that also restores the saved scroll offset.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // Posted so the scroll runs after layout, when the description's
                                // height is known; an earlier scrollTo would be clamped to the
                                // unmeasured content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is where the fetch actually starts: live streams try ShoutCast, assets read
            // a file descriptor and other files use the local task.
            final AudioItem item = pendingTrack;

            if (null != item) {
                // Live items go to the ShoutCast fetch; everything else is read as a local audio
                // file.
                if (item.type.isLive()) {
                    // Example: a stream that failed last time matches lastBadHtml and skips
                    // straight to the "no info" dialog.
                    if (isNewBadHtml(item.uri)) {
                        // Store the pending item so we reconnect to the
                        // request if it gets rotated while it's in process.
                        pendingTrack = item;

                        // Try to fetch ShoutCast metadata
                        InfoLoadTask.DialogListener listener = new InfoLoadTask.DialogListener() {
                            @Override
                            public void onFailure() {
                                // Failure and the HTML upgrade error both turn into a null
                                // success, so one path handles every result.
                                onSuccess(null);
                            }

                            @Override
                            public void onUpgradeHtmlError(String url) {
                                onSuccess(null);
                            }

                            @Override
                            public void onSuccess(ShoutcastInfo shoutcastInfo) {
                                if (null != shoutcastInfo) {
                                    // We got the metadata, show it to the user
                                    lastBadHtml = null;
                                    fetchTrackInfo(item, shoutcastInfo);

                                } else {
                                    // Failed to get the metadata, remember the bad stream
                                    lastBadHtml = item.uri;
                                    fetchTrackInfo(item, ShoutcastInfo.none());
                                }
                            }
                        };

                        // The task is kept in trackInfoTask so cancel and onDestroy can reach it.
                        trackInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask.execute(item.uri);
                    } else {
                        // We've seen this stream before and it's bad. Don't try
                        // again.
                        fetchTrackInfo(item, ShoutcastInfo.none());
                    }

                } else {
                    // Store the pending item so we reconnect to the
                    // request if it gets rotated while it's in process.
                    pendingTrack = item;

                    // It's a local audio file, get local info
                    InfoLoadTask.DialogListener listener = new InfoLoadTask.DialogListener() {
                        @Override
                        public void onFailure() {
                            onSuccess(null);
                        }

                        @Override
                        public void onUpgradeHtmlError(String url) {
                            onSuccess(null);
                        }

                        @Override
                        public void onSuccess(ShoutcastInfo shoutcastInfo) {
                            // Real metadata is shown through fetchTrackInfo; anything else shows
                            // the item's own title and description.
                            if ((null != shoutcastInfo) && (shoutcastInfo != ShoutcastInfo.none())) {
                                fetchTrackInfo(item, shoutcastInfo);

                            } else {
                                // We want raw text here, not formatted HTML
                                trackInfoTitle = item.title;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;

                                // Touch the UI thread
                                trackInfoTask = null;
                                // Cleared before the dialogs switch, so the pending track does not
                                // start another fetch.
                                pendingTrack = null;

                                showingTrackInfo = true;
                                // The info dialog is shown before the progress dialog is removed.
                                showDialog(2);
                                removeDialog(3);
                            }
                        }
                    };

                    // Asset paths are relative to the playlist folder; example folder "audio" and
                    // URI "ep1.mp3" open "audio/ep1.mp3", while a null or empty folder uses the
                    // URI as is.
                    if (item.isAsset()) {
                        try {
                            trackInfoTask = new AssetInfoTask(listener);
                            String path = item.uri;
                            // Reads playlist.folder directly, which needs a non-null playlist
                            // here.
                            String folder = playlist.folder;
                            if (null != folder && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            ((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                        } catch (IOException e) {
                            // openFd can throw IOException, for example for a missing asset or one
                            // stored compressed; the catch then shows the item's own title and
                            // description.
                            e.printStackTrace();

                            // Cleared at once so no later code waits for a task that never
                            // started.
                            trackInfoTask = null;
                            pendingTrack = null;

                            // Touch the UI thread
                            if (null != handler) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other local files are read by path through the local task.
                        trackInfoTask = new LocalInfoTask(listener);
                        ((LocalInfoTask) trackInfoTask).execute(item.uri);
                    }
                }
            } else {
                // Touch the UI thread
                if (null != handler) {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // just removed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission; the grant
        // is checked again rather than trusting resultCode.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                // User canceled or denied the Write Settings permission, forget about it
                pendingAction = -1;
                pendingIndex = -1;

            } else if ((pendingAction != -1) && (pendingIndex != -1)) {
                // Still granted and an action pending, so the flow moves on to the storage
                // permission step.
                requestPermissionForAction(pendingAction, pendingIndex);
            }

        }
        // Every result, code 50 included, still reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Check if the phone supports ringtones, just in case.
     *
     * @return true if there is telephony, false if not
     */
    private boolean hasTelephony() {
        // Defaults to true, so a device that returns no telephony manager is treated as having a
        // phone.
        boolean value = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            value = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return value;
    }

    /**
     * Attempt to set the item as the ringtone of the given type.
     * <p/>
     * Will not work on wifi only phones or tablets.
     *
     * @param trackIndex The index of the item that is a candidate for the ringtone.
     * @param type One of RingtoneManager.TYPE_RINGTONE,
     *             RingtoneManager.TYPE_NOTIFICATION or
     *             RingtoneManager.TYPE_ALARM.
     */
    private void setAsRingtone(int trackIndex, int type) {
        // Checks run in order: storage mounted, playlist present, valid item, not a stream, then
        // telephony for ringtones; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            // Get the selected item
            if (null != playlist) {
                // An invalid index gives a null item and the "could not get selected item" toast
                // below.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (null != item) {
                    // Make sure the item is not a stream
                    if (item.type.isLive()) {
                        // Streams can't be set as ringtones
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        // Attempt to set the item as the ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // Notification and alarm sounds need no phone radio, so only the ringtone
                        // type goes through the telephony check; the folder is passed so the
                        // service can find asset files.
                        intent.putExtra("com.mivorio.dev661033.app1068312.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev661033.app1068312.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev661033.app1068312.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        // Notify the user that it can't be done
                        Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Didn't pass a valid item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Can't write the file
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Convert the ringtone type to a name that can be displayed.
     *
     * @param type One of RingtoneManager.TYPE_RINGTONE,
     *             RingtoneManager.TYPE_NOTIFICATION or
     *             RingtoneManager.TYPE_ALARM.
     * @return The name of the ringtone type to display in strings.
     */
    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        String value = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                value = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                value = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                value = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return value;
    }

    /**
     * Checks if external storage is available for read and write
     *
     * @return true if the external storage is available.
     */
    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED is the only state that means external storage can be read and written.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private boolean isItemDownloading(String uri) {
        // False whenever the cache service is unbound, so no cancel entry is offered then.
        return (null != audioCacheService) && (audioCacheService.getStatus(uri) == CacheState.DOWNLOADING);
    }

    private String describeItem(AudioItem item) {
        // Builds the share text for an item. Example: title "T", artist "A", album "B", no date
        // gives "T (A, B)", then a space and the URI, wrapped in the listening_to string. A title
        // with no details gives "T" and the URI, and an item with no title gives just its URI.
        String subject = "";
        if ((null != item)) {
            String title = item.title;
            if ((null != title)
                    && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                // The year slot is filled from the item's publication date, formatted as an
                // abbreviated date.
                String year = item.pubDate;
                boolean hasArtist = (null != artist) && (artist.length() > 0);
                boolean hasAlbum = (null != album) && (album.length() > 0);
                boolean hasYear = (null != year) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    subject = title;
                    subject += " (";
                    if (hasArtist) {
                        subject += artist;
                        if (hasAlbum) {
                            subject += ", ";
                            subject = subject + album;
                        }
                        if (hasYear) {
                            subject += ", ";
                            // The date string is parsed, then formatted in the device locale with
                            // abbreviated names.
                            Date date = DateParser.parse(year);
                            year = DateUtils.formatDateTime(
                                    this,
                                    date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            subject += year;
                        }
                    } else if (hasAlbum) {
                        subject += album;
                        if (hasYear) {
                            subject += ", ";
                            Date date = DateParser.parse(year);
                            year = DateUtils.formatDateTime(
                                    this,
                                    date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            subject += year;
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        year = DateUtils.formatDateTime(
                                this,
                                date.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        subject += year;
                    }

                    subject += ")";
                } else {
                    // A title with no artist, album or date gets no brackets.
                    subject = title;
                }

                // Append the track URI
                subject = (subject.length() > 0 ? subject + " " : subject) + item.uri;
            } else {
                // Use the track URI when there is no title
                title = item.uri;
                // A null or empty URI leaves the subject empty.
                if ((null != title) && (title.length() > 0)) {
                    subject = item.uri;
                }
            }
        }

        // Every path passes through the listening_to format string, even with an empty subject.
        return getString(R.string.listening_to, subject);
    }

    /**
     * Called when the user clicks something. Currently handles play/pause/stop,
     * next and prev, and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored; any id not listed below does nothing.
        if (null == view) {
            return;
        }

        int id = view.getId();

        // Play hands the playlist to the service and starts the playlist's current index, or 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int track = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev661033.app1068312.extra.TRACK_INDEX", track);
                intent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 2);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (null != audioService) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {
            if (null != audioService) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            // While the service plays this playlist it moves to the previous track itself;
            // otherwise only the local current index moves and the list is redrawn.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (null != playlist) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            // Same split as prev: the service advances when it is playing this playlist, otherwise
            // the playlist advances with reason MANUAL.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (null != playlist) {
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            ShuffleMode shuffleMode = getPlaybackOrder();
            String statusMessage;
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                shuffleMode = ShuffleMode.SHUFFLE;
                statusMessage = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                statusMessage = getString(R.string.audio_shuffle_is_off);
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no playlist it
            // starts from OFF, so the first tap gives ONE_TRACK.
            RepeatMode mode = null != playlist ? playlist.repeatMode : RepeatMode.OFF;
            String statusMessage;

            switch (mode) {
                case OFF:
                    mode = RepeatMode.ONE_TRACK;
                    statusMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, statusMessage);
                    break;
    
                case ONE_TRACK:
                    mode = RepeatMode.ALL_TRACKS;
                    statusMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, statusMessage);
                    break;
    
                case ALL_TRACKS:
                    mode = RepeatMode.OFF;
                    statusMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, statusMessage);
                    break;
            }

        }
    }

    /**
     * Synchronize the new playlist with the one in the audio service, keeping
     * the current track, and hand it over to the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Passes a freshly loaded or expanded playlist to the service, keeping the track that is
        // playing. A service playlist equal to the old one only donates its state; a playlist of
        // another identity makes the method return without handing anything over.
        if ((null == audioService) || (null == newPlaylist)) {
            return;
        }

        // With no playlist in the service, the new one is handed over as it is, with no index or
        // state copied.
        Playlist currentPlaylist = audioService.getPlaylist();
        if (null != currentPlaylist) {
            // Equal to the activity's current playlist means nothing has moved, so only the play
            // state is copied below.
            if (!currentPlaylist.isEqualTo(playlist)) {
                // A service playing another playlist is left alone, and setPlaylist is not
                // reached.
                if (!currentPlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                // Make sure we are chaining to the same track
                int currentIndex = currentPlaylist.getCurrentIndex();
                // The service's index is kept only when it still points at the item being played;
                // otherwise the track is looked up in the new playlist.
                if ((-1 == currentIndex)
                        || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem currentSong = audioService.getCurrentItem();
                    if (null != currentSong) {
                        // Find the new playlist index of the old track
                        currentIndex = newPlaylist.indexOf(currentSong);
                        // The lookup by item is tried first, then by URI, for when item fields
                        // changed but the file did not.
                        if (-1 == currentIndex) {
                            // Find the current song by path
                            currentIndex = newPlaylist.indexOfUri(currentSong.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }

                // Set the current song in the playlist
                if (newPlaylist.isValidIndex(currentIndex)) {
                    // An index not found, -1, leaves the new playlist's own current index
                    // unchanged.
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }

            // The play state is copied whenever the service has a playlist, whether or not the
            // index was adjusted.
            newPlaylist.state = audioService.getState();
        }

        // Reached when the service had no playlist or one of the same identity.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    /**
     * Receive broadcasts from the Playlist Manager, which manages loading and saving
     * the playlist on a worker thread.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All five manager actions go through one receiver; the action string picks the
            // branch.
            String action = intent.getAction();
            
            // Handle notifications from the playlist manager
            if ("com.mivorio.dev661033.app1068312.Podcast39866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if the audio service is playing the current playlist
                boolean thisPlaylistIsPlaying = (null != audioService)
                        && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSameAs(playlist));

                // Remember the previous options
                RepeatMode prevRepeatMode = getStoredRepeatMode();
                // thisPlaylistIsPlaying was worked out against the old playlist field, before the
                // loaded one replaces it. A service with no playlist at all counts as playing this
                // one. Repeat mode takes the user's stored REPEAT_MODE and shuffle takes
                // getPlaybackOrder() on every load, whatever the replaced playlist had.
                ShuffleMode prevShuffleMode = getPlaybackOrder();

                // Set the current playlist and let the audio service know about it
                Playlist loadedPlaylist = Podcast39866_PlaylistManager.getCurrentPlaylist();
                // A null static playlist means the manager has nothing for this activity, and the
                // broadcast is ignored.
                if (null != loadedPlaylist) {

                    // The loaded playlist replaces the field before the sync, so
                    // syncPlaylistWithService compares against the new one.
                    playlist = loadedPlaylist;
                    
                    // Restore the repeat mode
                    playlist.repeatMode = prevRepeatMode;

                    // Restore the shuffle mode
                    playlist.shuffleMode = prevShuffleMode;

                    // Synchronize the playlist position and state
                    syncPlaylistWithService(playlist);

                    // Update the UI
                    refreshPlaylistView();

                    // Save the playlist file so it doesn't have to be expanded again
                    savePlaylistToFile();

                    // Only a service found playing this playlist, or holding none, gets the new
                    // one again here.
                    if (thisPlaylistIsPlaying) {
                        // Let the audio service know there's a new playlist available
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Update options menu visibility
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.mivorio.dev661033.app1068312.Podcast39866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist manager does not have a playlist to use

                // Start expanding the playlist
                startPlaylistExpand();

            } else if ("com.mivorio.dev661033.app1068312.Podcast39866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See if the audio service is playing the current playlist
                boolean thisPlaylistIsPlaying = (null != audioService)
                        && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSameAs(playlist));

                // Remember the previous options
                RepeatMode prevRepeatMode = getStoredRepeatMode();
                // Repeat and shuffle for an expanded playlist come from the same sources as for a
                // loaded one.
                ShuffleMode prevShuffleMode = getPlaybackOrder();

                // Set the current playlist and let the audio service know about it
                Playlist expandedPlaylist = Podcast39866_PlaylistManager.getCurrentPlaylist();
                // Unlike a load, an expansion is not saved from here; startPlaylistExpand asked
                // the manager to save it.
                if (null != expandedPlaylist) {

                    playlist = expandedPlaylist;
                    // Restore the repeat mode
                    playlist.repeatMode = prevRepeatMode;

                    // Restore the shuffle mode
                    playlist.shuffleMode = prevShuffleMode;

                    // Synchronize the playlist position and state
                    syncPlaylistWithService(playlist);

                    // Update the UI
                    refreshPlaylistView();

                    // Same handover rule as for a loaded playlist.
                    if (thisPlaylistIsPlaying) {
                        // Let the audio service know there's a new playlist available
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Update options menu visibility
                    supportInvalidateOptionsMenu();
                }

                // Stop the progress animation
                stopRefreshAnimation();

            } else if ("com.mivorio.dev661033.app1068312.Podcast39866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here

            } else if ("com.mivorio.dev661033.app1068312.Podcast39866.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status comes as an enum name and is converted with valueOf, which throws for
                // a name that is not a constant.
                String statusString = intent.getStringExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    
                    // Only a failed expansion needs work here, turning off the spinner it started.
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        
                        case ERROR_SAVING:
                            break;
                        
                        case ERROR_EXPANDING:
                            // Stop the progress animation
                            stopRefreshAnimation();
                            break;
                        
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receive broadcasts from the cache service, such as when a download is
     * complete.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache events only ever redraw the list, show a toast or restart the sync task; none
            // change the playlist itself.
            String action = intent.getAction();
            // A status change only redraws, since the adapter reads states from the cache
            // controller.
            if ("com.mivorio.dev661033.app1068312.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev661033.app1068312.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev661033.app1068312.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI");

                if ((null != fromUri) && (fromUri.length() > 0)
                        && (null != playlist)) {
                    playlist.indexOfUri(fromUri);
                }

            } else if ("com.mivorio.dev661033.app1068312.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI");

                // The toast appears only when the deleted URI belongs to this playlist.
                if ((null != fromUri) && (fromUri.length() > 0)
                        && (null != playlist) && (-1 != playlist.indexOfUri(fromUri))) {
                    Toast.makeText(Podcast39866.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }

            } else if ("com.mivorio.dev661033.app1068312.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this activity selects and merges start a new sync;
                // other files are ignored.
                String filename = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.FILENAME");
                if ((null != filename)
                        && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast39866_cache.dat"))) {
                    // The file has been loaded, so start the task which will
                    // check the file flags
                    if (null != metadataTask) metadataTask.cancel(true);
                    // Any running sync is cancelled first, so only one task updates the cache
                    // states at a time.
                    metadataTask = new CacheSyncTask();
                    if (null != metadataTask) {
                        metadataTask.execute();
                    }

                    // Update the adapter with the new cache immediately so it doesn't wait for
                    // the task
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // The redraw happens now; the task redraws again only if it changed something.
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }

            } else if ("com.mivorio.dev661033.app1068312.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do here

            } else if ("com.mivorio.dev661033.app1068312.AudioCache.broadcast.ERROR".equals(action)) {
                // A null or empty message shows no toast.
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.ERROR_MESSAGE");

                if ((null != errorMessage) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast39866.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receive broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only handle events for the playlist shown by this activity
            String action = intent.getAction();

            // Events from a service playing another playlist, or with no service or playlist, are
            // dropped before the action is even checked.
            if (!isPlayingPlaylist()) {
                // It's not the current playlist, so ignore the event
                return;
            }

            if ("com.mivorio.dev661033.app1068312.broadcast.STATE_CHANGED".equals(action)) {
                // Update the UI with the new state

                String state = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 0);

                // State changes redraw every row, since the playing marker may move between rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev661033.app1068312.broadcast.POSITION_CHANGED".equals(action)) {
                // Views are found lazily and kept, since position broadcasts arrive often.
                if (null == seekBar) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (null != seekBar) {
                    // The position is written to both the seek bar and the elapsed-time text.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app1068312.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (null == currentTimeView) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (null != currentTimeView) {
                        // TimeFormat turns the position into the displayed time text.
                        currentTimeView.setText(TimeFormat.format(seekPosition));
                    }
                }

            } else if ("com.mivorio.dev661033.app1068312.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do here

            } else if ("com.mivorio.dev661033.app1068312.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here

            } else if ("com.mivorio.dev661033.app1068312.broadcast.ERROR".equals(action)) {
                // An error text replaces the track title, and through statusText it survives
                // rotation.
                String audioErrorMessage = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.ERROR_MESSAGE");

                if (null != audioErrorMessage) {
                    showTrackTitle(audioErrorMessage);
                }
            }
        }
    }

    /**
     * Receive broadcasts from the Ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone outcomes are received, and neither needs any action here.
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app1068312.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev661033.app1068312.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here
            }
        }
    }

    /**
     * The one running cache sync task; each start cancels the one before it.
     */
    private CacheSyncTask metadataTask;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Bring the cache states of the playlist tracks up to date with the files
     * on disk and the playback state, on a background thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            // Checks each playlist track against the cache: the downloaded flag is kept in line
            // with the file on disk, queued downloads are restarted when allowed, and stale
            // PLAYING or STREAMING states are reset. The current track's state is then set from
            // the player; true is returned when anything changed.
            boolean changed = false;

            if ((null != playlist) && (null != audioCacheService)) {

                // Both policy answers are read once per run and used for every track.
                boolean saveToFlash = ConnectionPolicy.isStorageAvailable();
                boolean resumeQueued = ConnectionPolicy.isDownloadAllowed();

                if (null != audioService) {
                    boolean thisPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // For another playlist the empty item stands in as the current one, and
                    // matches is used to compare against it.
                    AudioItem currentAudioItem = thisPlaylistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    // The loop checks isCancelled between tracks, so cancel(true) stops it within
                    // one iteration.
                    for (int index = 0; (index < playlistSize) && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null == audioItem) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean isCurrentAudio = audioItem.matches(currentAudioItem);

                        // Only tracks the cache knows about get the flag and state checks; the
                        // rest may still receive a play state below.
                        if (audioCacheService.isCached(uri)) {
                            CacheItem item = audioCacheService.getItem(uri);
                            // Flagged downloaded but unusable, because storage is missing or the
                            // file is gone, so the flag is cleared.
                            if (item.downloaded) {
                                // Item is assumed to be downloaded
                                if (saveToFlash
                                        && (null != audioCacheService)
                                        && (null != item.fileName)
                                        && (item.fileName.length() > 0)
                                        && new File(audioCacheService.getFilePath(item.fileName)).exists()) {
                                    // The downloaded file is on disk so no update is needed
                                } else {
                                    // The downloaded file is not available
                                    audioCacheService.setEntryFlag(uri, false);
                                    // A file still on disk needs no change and does not count as
                                    // one.
                                    changed = true;
                                }
                            } else if (item.state == CacheState.DOWNLOADED) {
                                // Item is marked as downloaded but not flagged
                                if (saveToFlash
                                        && (null != audioCacheService)
                                        && (null != item.fileName)
                                        && (item.fileName.length() > 0)
                                        && new File(audioCacheService.getFilePath(item.fileName)).exists()) {
                                    // The downloaded file is on disk so it hasn't been deleted
                                    audioCacheService.setEntryFlag(uri, true);
                                } else {
                                    // The downloaded file is not available
                                    audioCacheService.setStatus(uri, CacheState.NONE);
                                }
                                // Either way the entry changed, the flag being set or the state
                                // reset to NONE.
                                changed = true;
                            }

                            // The state is read from the CacheItem fetched at the top of this
                            // iteration.
                            CacheState state = item.state;
                            // Queued downloads are restarted only while downloading is allowed,
                            // and never for live streams.
                            if (resumeQueued
                                    && (state == CacheState.QUEUED)) {
                                // If there is a queued file, try to download it
                                if (audioItem.isRemote() && !audioItem.type.isLive()) {
                                    audioCacheService.download(audioItem.uri, false);
                                }
                            } else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
                                    && (!thisPlaylistIsPlaying || !isCurrentAudio)) {
                                // If not playing this track any more, reset the state
                                audioCacheService.setStatus(uri, CacheState.STOPPED);
                                // Example: track 2 marked PLAYING while the service now plays
                                // track 3 is reset to STOPPED.
                                changed = true;
                            }
                        }

                        // The current track's state comes from the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and a stopped player changes
                        // nothing.
                        if (thisPlaylistIsPlaying && isCurrentAudio) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // No audio service
                    int playlistSize = playlist.size();
                    // With no service only the downloaded flags are checked; play states are left
                    // as they are.
                    for (int index = 0; (index < playlistSize) && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null == audioItem) {
                            continue;
                        }

                        String uri = audioItem.uri;

                        if (audioCacheService.isCached(uri)) {
                            CacheItem item = audioCacheService.getItem(uri);
                            if (item.downloaded) {
                                // Item is assumed to be downloaded
                                if (saveToFlash
                                        && (null != audioCacheService)
                                        && (null != item.fileName)
                                        && (item.fileName.length() > 0)
                                        && new File(audioCacheService.getFilePath(item.fileName)).exists()) {
                                    // The downloaded file is on disk so no update is needed
                                } else {
                                    // The downloaded file is not available
                                    audioCacheService.setEntryFlag(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheState.DOWNLOADED) {
                                // Item is marked as downloaded but not flagged
                                if (saveToFlash
                                        && (null != audioCacheService)
                                        && (null != item.fileName)
                                        && (item.fileName.length() > 0)
                                        && new File(audioCacheService.getFilePath(item.fileName)).exists()) {
                                    // The downloaded file is on disk so it hasn't been deleted
                                    audioCacheService.setEntryFlag(uri, true);
                                } else {
                                    // The downloaded file is not available
                                    audioCacheService.setStatus(uri, CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (null != playlist) {
            }

            // Returned boxed, and read back in onPostExecute.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws only when the run was not cancelled, something changed and the list still
            // exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (null != recyclerView)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * On connect the service's playlist is set or taken over, a cache sync starts and pending
     * autoplay is served.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioService = (AudioService) ((LocalBinder) rawBinder).serviceRef.get();
            serviceBound = true;

            if ((null != playlist) && (null != audioService)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this activity's playlist and is made active.
                if ((null == servicePlaylist) || (servicePlaylist.size() == 0)) {
                    // Playlist is empty, set it to the current one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    
                } else {
                    // Try to synchronize changes
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Audio service has the same data as this UI, use its
                        // playlist with the song and playback location info
                        playlist = servicePlaylist;
                        
                        // The service's instance, which holds the current song and position,
                        // replaces the local one, and the adapter below is switched to it.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        
                        // Tell the adapter to use the new playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Start syncing the cache states
                if (null != metadataTask) metadataTask.cancel(true);
                // A sync starts on each player connection, since the play states depend on what
                // the service is doing.
                metadataTask = new CacheSyncTask();
                if (null != metadataTask) {
                    metadataTask.execute();
                }

                // Autoplay requests that refreshPlaylistView could not serve before the service
                // existed are served here, under its stopped/paused check, and cleared, so each
                // fires once.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // Without an explicit track, autoplay starts from index 0.
                    if (mayAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            // The "go to current track" item depends on the service, so the menu is checked again.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only serviceBound is cleared; serviceBinding stays set so onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Both cache files are selected and merged on every connection.
            audioCacheService = (AudioCacheService) ((LocalBinder) rawBinder).serviceRef.get();
            cacheBound = true;

            // Load the cached file metadata
            audioCacheService.selectCache("audio_cache.dat");
            // Merging the activity's file into the shared cache brings in its entries; the LOADED
            // broadcast for these files starts another sync.
            audioCacheService.mergeFile("Podcast39866_cache.dat");

            // A service playing this playlist is made active again once the cache is there.
            if ((audioService != null) && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Give the adapter the cache controller
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                // The adapter gets the controller so rows can show download states.
                adapter.setCacheController(audioCacheService);
            }

            // Start syncing the cache states
            if (null != metadataTask) metadataTask.cancel(true);
            // Any earlier sync is cancelled so the new cache is used from the start.
            metadataTask = new CacheSyncTask();
            if (null != metadataTask) {
                metadataTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // The service field itself is not cleared here; onStop does that when it unbinds.
            cacheBound = false;
            cacheSnapshot = null;

            // Make sure the adapter is not referencing the cache anymore
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setCacheController(null);
            }
        }
    };

    /**
     * Next visibility for the elapsed-time text; each blink run applies it, then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Each run shows or hides the time text and flips the flag, so repeated runs make it blink;
     * with no time view nothing changes.
     */
    private final BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track the elapsed time if it's on a seekbar and the music is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        /**
         * Get the player's current position to configure
         * the seek bar and timer.
         */
        @Override
        public void run() {
            // Nothing is updated until both the service and the seek bar exist.
            if ((null == audioService) || (null == seekBar)) {
                return;
            }
            int seekPosition = audioService.getPosition();
            // -1 means the player has no position yet; the seek bar still gets -1 but the time
            // reads "0:00".
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (null != currentTimeView) {
                    currentTimeView.setText(TimeFormat.format(seekPosition));
                }
            } else {
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (null != currentTimeView) {
                    currentTimeView.setText("0:00");
                }
            }

            // Update again in a second while playing
            if (audioService.isPlaying()) {
                // Re-posts itself every 1000 ms while playing and stops on its own once playback
                // stops.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };


    /**
     * With the menu item present the progress view is shown at once; otherwise the request is
     * stored for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any stored request, so a spinner never shows up later in a new menu.
     */
    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the playlist file. Example: DAY_IN_MILLIS, 86,400,000 ms, as the
     * maximum age; the result arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long updateIntervalMillis) {
        // Prepare an intent to load the playlist
        Intent intent = new Intent("com.mivorio.dev661033.app1068312.Podcast39866.PlaylistManager.action.LOAD", null, this, Podcast39866_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME", "Podcast39866_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.MAX_AGE_MILLISECS", updateIntervalMillis);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager's static slot, then asks it to write the JSON file
     * on its own thread.
     */
    private void savePlaylistToFile() {
        // Prepare an intent to save the playlist
        Intent intent = new Intent("com.mivorio.dev661033.app1068312.Podcast39866.PlaylistManager.action.SAVE", null, this, Podcast39866_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME", "Podcast39866_playlist.json");

        // Hand the current playlist to the playlist manager
        Podcast39866_PlaylistManager.setCurrentPlaylist(playlist);

        // The save reports back as PLAYLIST_SAVED, which this activity ignores.
        startService(intent);
    }

    /**
     * Records the text first, so it is saved even when the view does not exist yet.
     */
    private void showTrackTitle(String title) {

        statusText = title;
        
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int colorPrimary) {
        // Remember the toolbar theme color
        if (vibrantColor != Color.WHITE) {
            // White leaves the previous toolbarColor.
            toolbarColor = vibrantColor;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported for this activity.
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

}
