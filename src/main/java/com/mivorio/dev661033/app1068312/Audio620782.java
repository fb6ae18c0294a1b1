/*
 * Drives an audio playlist screen: it shows the tracks in a RecyclerView, mirrors the bound
 * AudioService's state in the play, pause, seek and time controls, and sends play, pause, stop,
 * skip and seek requests to that service as intents. The playlist is either built at once from
 * resource arrays or, when expandable, loaded, expanded and saved by Audio620782_PlaylistManager,
 * which answers through local broadcasts and passes lists through its static last-playlist slot.
 * Shuffle and repeat modes are kept in shared preferences and copied onto both the local and the
 * service playlist. Context-menu actions set a track as ringtone, notification or alarm sound
 * after a two-stage permission check, share it, manage its cache entry, or fetch track info into
 * managed dialogs. Receivers and the service binding live from onStart to onStop, and onRestart
 * separately re-reads the manager's stored status.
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
import android.graphics.PorterDuff;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for every control button and as item-click and context-menu listener for
 * PlaylistAdapter, so all user input on the list and the controls reports straight back to this
 * activity.
 */
public class Audio620782
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        ActivityCallbacks.ResultListener,
        ActivityCallbacks.StateListener {
    /**
     * Shared by all instances of the screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Turns the service's local broadcasts into UI updates. It is registered in onStart and
     * unregistered in onStop, so it only runs while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingCurrentPlaylist is false while either the service or the local list is
            // still missing, so broadcasts that arrive before both exist are dropped as well.
            if (!isPlayingCurrentPlaylist()) {
                // Do not react on broadcasts from a foreign player
                return;
            }
            if ("com.mivorio.dev661033.app1068312.broadcast.STATE_CHANGED".equals(action)) {
                // The extra carries the name of a PlaybackState constant, which valueOf turns back
                // into the enum.
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // A new track is being prepared: its title comes from the service, the pause
                    // button shows, and progress and elapsed time restart from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows pause, but only while the service plays this screen's
                        // list.
                        setPlayButtonsVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Set progress to 0, toggle button, set current time to 0,
                        // stop blinking counter text view.
                        if (seekBar == null) {
                            // onStop nulls seekBar, so a Stopped broadcast may find it unset and
                            // has to look it up in the view tree before resetting it.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopBlink();
                        // The No Track text is kept as it is; any other title is blanked so a
                        // stopped player shows an empty title line.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        // Blink the current time while paused
                        setPlayButtonsVisible(false);
                        // Blinking continues until another state or onStop calls stopBlink.
                        blinkHandler.start();
                        break;
                    case Playing:
                        // Re-reads duration, position and title from the service and restarts the
                        // one-second progress updates.
                        refreshPlayerUi();
                        setPlayButtonsVisible(true);
                        stopBlink();
                        break;
                }
                // Every state change redraws all rows so the list reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app1068312.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position shares the seek bar's unit, since refreshPlayerUi sets the
                    // bar's maximum from getDuration.
                    int position = intent.getIntExtra("com.mivorio.dev661033.app1068312.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev661033.app1068312.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the No Track string.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // While playback is stopped, clear the text unless "No Track" is shown
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev661033.app1068312.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev661033.app1068312.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Non-null only while registered: onStart creates and registers it, onStop unregisters and
     * clears it, so the null check doubles as a registration flag.
     */
    private AudioServiceReceiver audioReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered for the ringtone service's success and error actions; both are accepted and
     * produce no UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app1068312.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev661033.app1068312.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }
    /**
     * Same lifecycle as audioReceiver: created in onStart, unregistered and cleared in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Handles the playlist manager's load, expand, save and error results. A delivered list
     * replaces currentPlaylist, is synced with the service, and is handed to the service as well
     * when the service was still on the old list or had none.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app1068312.Audio620782.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // We got a loading result; check that the audio service still has the same playlist as we have,
                // if it does then it needs to be updated too.
                boolean playlistsMatch = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(currentPlaylist));

                // Modes are resolved before currentPlaylist is replaced because the resolve
                // methods may fall back to currentPlaylist's own modes; the arriving list then
                // takes the user's settings. playlistsMatch above is likewise taken against the
                // old list, and a service without a list counts as a match.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                // getLastPlaylist reads the static slot the manager fills; null means nothing
                // usable arrived and the screen keeps its current list.
                Playlist newPlaylist = Audio620782_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Syncing first copies the service's current index and state onto the new
                    // list, so the adapter update right after shows the right row.
                    syncServicePlaylist(currentPlaylist);
                    updatePlaylistView();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    // Only the loaded branch saves; an expansion was started with
                    // SAVE_AFTER_EXPANDING, so the expanded branch below does not save.
                    savePlaylist();
                    // Independently of what syncServicePlaylist decided, a service that was on the
                    // old list or had none is given the refreshed list.
                    if (playlistsMatch) {
                        // Tell the audio service to use the refreshed playlist as well.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }

                    // Make sure the current elapsed time display is correct.
                    refreshPlayerUi();
                    // refreshPlayerUi never starts blinking, so a paused track on this list has
                    // its blink restarted here.
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        blinkHandler.start();
                    }
                }
            } else if ("com.mivorio.dev661033.app1068312.Audio620782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Could not load the saved playlist; expand it instead.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app1068312.Audio620782.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // We got an expanding result; check that the audio service still has the same playlist as we have,
                // if it does then it needs to be updated too.
                boolean playlistsMatch = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(currentPlaylist));

                // Same swap as the loaded branch, but without saving, without refreshPlayerUi and
                // without restarting the blink.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio620782_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    updatePlaylistView();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    if (playlistsMatch) {
                        // Tell the audio service to use the refreshed playlist as well.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }
                }
                // Ends the toolbar spinner that expandPlaylist started, whether or not a list
                // arrived.
                stopRefresh();
            } else if ("com.mivorio.dev661033.app1068312.Audio620782.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev661033.app1068312.Audio620782.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING has
                // visible state to undo, the refresh spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Used for every receiver registration here; LocalBroadcastManager delivers only broadcasts
     * sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Resource id used to look up the app name for share text; -1 until onCreate resolves it
     * through AppResources.
     */
    int defaultTitleRes = -1;

    // Remote track info task
    InfoLoadTask infoTask;

    // Temporary things
    volatile String lastBadHtml;
    /**
     * Written with instance state as a parcelable; a restored non-null value makes onCreate load
     * the playlist with a maximum age of 0.
     */
    AudioItem gettingTrackInfo; // Set to the clicked list item, null when the request has been completed

    // Track Info container
    boolean showingTrackInfo;

    /**
     * Taken from the binder in onServiceConnected. onStop and onServiceDisconnected clear only
     * serviceBound, so this can still refer to the last service after the binding ends; onDestroy
     * nulls it.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; while it is null, the cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The list shown in the recycler. After onServiceConnected adopts the service's copy, it can
     * be the same Playlist object the service plays.
     */
    private Playlist currentPlaylist;
    private CacheController cacheController;
    private boolean configChanging;

    /**
     * Refresh toolbar item, kept only when onCreateOptionsMenu ran with needRefreshAction;
     * startRefresh and stopRefresh swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefresh runs before the menu exists; onCreateOptionsMenu then starts the
     * spinner. Saved with instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists; it decides whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a list that the manager has to load or expand, rather
     * than one built in place in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * True on a fresh launch not opened from the notification; whichever of updatePlaylistView and
     * onServiceConnected first has both a list and a service plays track 0 and clears it.
     */
    private boolean pendingAutoPlay;

    /**
     * A sound request waiting on permission: the menu group (1 ringtone, 2 notification, 3 alarm)
     * and the playlist position, -1 when none. Each outcome of the permission flow resets both to
     * -1.
     */
    private int pendingRequest = -1;
    private int pendingPosition = -1;

    // State
    private int swatchColor;
    private PlayMode playMode = PlayMode.STREAM;

    private Toast toast = null;

    /**
     * Tint for enabled controls and switched-on indicators until applyColors replaces it.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for switched-off shuffle and repeat indicators; applyColors derives it from the toolbar
     * theme.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindPending is set whenever bindService is called and cleared only in onStop, so it also
     * marks that an unbindService call is owed.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Switches for the context-menu sound and share entries and the toolbar share action; the
     * sound and share entries are checked both when building and when handling the context menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Last text given to setTrackTitle. Several checks compare it with the No Track string, and it
     * is saved so a restarted screen shows the same title.
     */
    private String statusText;

    /**
     * Created while the activity is constructed, on the main thread, so runnables posted to it
     * touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Phase of the paused-time blink, flipped by each blinkHandler tick.
     */
    private boolean blinkOn = false;

    private int rotation = -1;

    /**
     * Text and scroll offset shown by the track info dialog, id 2; saved and restored with
     * instance state so onPrepareDialog can refill the dialog after a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; reset to -1 once
     * it has been acted on.
     */
    private int autoPlayTrack = -1;

    // Views
    protected RecyclerView recyclerView;
    /**
     * Serves both as layout manager and as the source and target of the saved first visible row.
     */
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheSyncTask cacheSyncTask;

    private static boolean sEnabled = true;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620782_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // The shared helper decides reachability of the parent for the key material.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, whose views onCreate looks up next.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Wires the control buttons, restores saved state and the auto-play request, then builds the
     * playlist at once, asks the manager to load it, or waits for a manager that is already busy.
     * Ads, volume stream, rotation and colors are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio620782_activity_title);

        // Get views
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            // ViewStub.inflate replaces the stub in the view tree with music_controls, so it can
            // run only once per stub.
            controlStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id instead of taking one
            // from the stub.
            controlStub.setInflatedId(View.NO_ID);
            boolean stubbed = controlStub.inflate() != null;
            if (!stubbed) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // Each control registers this activity as its click listener; onClick tells them apart by
        // view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout must provide recycler: several methods use recyclerView without checking it
        // for null.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        
        // Set layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not resolved yet, so the lookup runs only once.
        if (defaultTitleRes == -1) {
            defaultTitleRes = AppResources.getDefaultResId(this);
        }

        boolean restoredTrackInfo = false;
        // Keys here must match those written in onSaveInstanceState, including LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                // A track info request was still in flight when the previous instance went away.
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back before the service connects and refreshPlayerUi runs.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a fresh launch: a restart with saved state or a tap on the
        // notification does not start playback.
        pendingAutoPlay = (savedInstanceState == null) && !fromNotification;

        // When the manager is already loading or expanding, its result will arrive by broadcast,
        // so no new request is sent.
        if (!Audio620782_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if this playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio620782_track_types, R.array.Audio620782_track_files);
            if (!playlistExpandable) {
                // Create the playlist from the resource arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio620782/playlist_2";
                builder = builder.withTracks(this, R.array.Audio620782_track_files, R.array.Audio620782_track_titles, R.array.Audio620782_track_descriptions, R.array.Audio620782_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = resolveRepeatMode();
                builder.activityClassName = getClass().getName();
                currentPlaylist = builder.build();
                updatePlaylistView();
            } else {
                // Load the saved playlist
                needRefreshAction = true;
                // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the receiver
                // registered in onStart; NOT_LOADED falls back to expandPlaylist. DAY_IN_MILLIS is
                // 86,400,000 ms.
                loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L); // 24 hours unless track info is being restored, 0 otherwise
            }
        } else {
            // The playlist manager is already handling the playlist.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these two; after a restart they come from the
                // saved state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio620782_track_types, R.array.Audio620782_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show progress while the playlist is being expanded
            if (Audio620782_PlaylistManager.isExpanding(this)) {
                // startRefresh defers the spinner until the menu exists.
                startRefresh();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Set ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Stores the display rotation seen at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // WHITE means no theme color yet, so applyColors takes the toolbar theme's text color.
        applyColors(Color.WHITE);
    }

    /**
     * Computes activeColor and inactiveColor, then tints play, pause, prev, next and the time and
     * title texts with the active color and both mode indicators with the inactive one. Example:
     * with a toolbar theme and colorPrimary WHITE, active becomes the theme's primary text color
     * and inactive its secondary text color; without a theme both stay at the previous
     * activeColor.
     */
    private void applyColors(int colorPrimary) {
        if (colorPrimary == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeAttributes(this, toolbarTheme));
            }
        } else {
            activeColor = colorPrimary;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainThemeAttributes(this, toolbarTheme), activeColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start inactive here; updateShuffleIcon and updateRepeatIcon switch them to
        // activeColor when a mode is on.
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * A WHITE swatch leaves the control background unchanged; any other swatch colors
     * music_controls. The tints are recomputed either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int colorPrimary) {
        if (swatch != Color.WHITE) {
            swatchColor = swatch;
            LinearLayout music_controls = (LinearLayout)findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(swatchColor);
            }
        }
        applyColors(colorPrimary);
    }

    /**
     * Builds the lowercase name audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the service and registers the three receivers, each guarded so a repeated start does
     * nothing twice, then syncs the controls with whatever service is known so far.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Start/bind to the audio service
        if (!serviceBound && !bindPending) {
            // Set before bindService so another onStart before the connection arrives does not
            // bind a second time.
            bindPending = true;
            // BIND_AUTO_CREATE creates AudioService when needed; bindService does not pass this
            // intent's action to onStartCommand.
            Intent playerIntent = new Intent("com.mivorio.dev661033.app1068312.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered only while null, matching the unregister-and-null in onStop.
        if (audioReceiver == null) {
            // Register the audio player receiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app1068312.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app1068312.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app1068312.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app1068312.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app1068312.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Register the ringtone setter receiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app1068312.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app1068312.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Register the playlist receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app1068312.Audio620782.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app1068312.Audio620782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app1068312.Audio620782.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app1068312.Audio620782.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app1068312.Audio620782.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService may still be set from an earlier binding here; onServiceConnected refreshes
        // again once the new binding arrives.
        refreshPlayerUi();
    }

    /**
     * Receivers are unregistered while stopped and LocalBroadcastManager does not queue
     * broadcasts, so for expandable lists this re-reads the manager's stored status instead.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Check the state of the playlist manager
            switch (Audio620782_PlaylistManager.getStoredStatus(this)) {
                // EXPANDED runs the expansion again, SAVED reloads the file with a one-day limit,
                // other states need no action.
                case EXPANDED:
                    expandPlaylist();
                    break;
                case SAVED:
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                    break;
                default:
                    break;
            }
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

    /**
     * Stores the first fully visible row plus the list's state and current index in the activity
     * preferences.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save index settings
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, since an expansion here was
        // started with SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio620782_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling ends the sync loop at its next isCancelled check and keeps onPostExecute from
        // redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the player
        if (bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            // Unregister the audio player receiver
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            // Unregister the ringtone setter receiver
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            // Unregister the playlist receiver
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so setTrackTitle and refreshPlayerUi look them up again from the view tree after
        // a restart.
        titleView = null;
        seekBar = null;

        // Stop refresh, if needed
        stopRefresh();
        // onServiceConnected blinks again after a restart while the track is still paused.
        stopBlink();
    }

    @Override
    public void onDestroy() {
        // cancel(true) also interrupts the running track info task, so its callback is not left to
        // act on a destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when the configuration is about to change; marks the change in progress.
     * @return Object that will become the argument of the next call to getLastCustomNonConfigurationInstance() in the new activity instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is going away for a configuration change; onPause resets the
        // flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate; a rename must be made in both places.
        super.onSaveInstanceState(outState);

        // What we want to save
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only from the live track info dialog; when it is not showing,
        // no offset is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist() {
        // The manager receives a track-less playlist shell through setLastPlaylist (id, expand
        // mode, modes, activity class) and the track arrays as resource ids in the intent. The
        // result returns as PLAYLIST_EXPANDED or ERROR.
        Intent managerIntent = new Intent("com.mivorio.dev661033.app1068312.Audio620782.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio620782_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio620782/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio620782_PlaylistManager.setLastPlaylist(builder.build());
        managerIntent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620782_track_files);
        managerIntent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620782_track_titles);
        managerIntent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio620782_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio620782_track_types);
        managerIntent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME", "Audio620782_playlist.json");
        // The receiver's expanded branch does not save, so the manager is asked here to save once
        // it has expanded.
        managerIntent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        // Shows the spinner, or defers it until the menu exists.
        startRefresh();
    }

    /**
     * Creates the adapter on first use and afterwards swaps the list into it, scrolls back to the
     * saved row, then runs a pending auto-play once a list and a service both exist. Example:
     * launched with AutoPlayTrack 3 while the service is stopped, track 3 plays and autoPlayTrack
     * returns to -1, so a second call plays nothing.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio620782));
        } else {
            // Update content and the playing position.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Runs after the data change so the saved row index refers to the new list.
        restoreListPosition();

        if ((currentPlaylist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different list, so a
                // session already running on this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isPlayingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
                // Cleared even when nothing played, so a later refresh does not start playback.
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Uses isSameAs(), not identity, so a matching list held by the service counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (currentPlaylist != null) && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Moves the local cursor, then hands the whole list to the service and starts it with
     * TRACK_INDEX. Nothing is sent when the adapter has no item at that position or no service is
     * known.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            // The cursor moves even when nothing ends up playing.
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                // Hand the playlist to the service
                audioService.setPlaylist(currentPlaylist);
                // Every play hands the whole local list to the service, with playerType set
                // to 0 (an audio screen) and not active.
                audioService.playerType = 0;
                audioService.setActive(false);

                // Start the audio service
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio620782.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Clear titleView so it is re-set when refreshing the player UI
                titleView = null;

                // serviceBound is false after onServiceDisconnected or onStop while audioService
                // can still be set; the play intent is then also used to bind again, and
                // onServiceConnected refreshes the UI.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Sync the app state with the service state
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app1068312.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local list, updates the icon, stores its enum name,
     * and toasts only a non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (currentPlaylist != null) currentPlaylist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes the preference to disk before returning.
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE reshuffles the local list and, where its order differs, the service's list;
     * SEQUENTIAL only sets the flag on both. The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Without a local list the service's list is always shuffled; otherwise
                // hasSameOrder decides whether it needs a shuffle of its own.
                if ((currentPlaylist == null) || !servicePlaylist.hasSameOrder(currentPlaylist)) {
                    // Shuffle the service playlist
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Preference first, then the local list, then the service, then OFF. savedRepeatMode already
     * falls back to OFF when the key is absent, so the later steps apply only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as resolveRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The mode is stored as its enum name; valueOf maps it back, so a stored name has to
            // match a constant exactly.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Load list position and restore it to the view. This method should be called after updating things like the recycler adapter.
     */
    private void restoreListPosition() {
        // Reads listIndex from the activity-private preferences; a missing value scrolls to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save the list position. This method should be called from the onPause method.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list; that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        // playerState and currentTrack are written alongside; only listIndex is
                        // read back in this class.
                        editor.putString("playerState", currentPlaylist.state.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share stays on the toolbar as an icon when enabled. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share icon on the toolbar, or remove it.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Storing refreshItem lets later startRefresh calls show the spinner directly.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries match the resolved
     * modes at that moment.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle state
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem targetItem = subMenu.findItem((resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (targetItem != null) {
                    targetItem.setChecked(true);
                }
            }
        }

        // Set repeat state
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int targetId;
                Playlist.RepeatMode mode = resolveRepeatMode();
                switch (mode) {
                    // OFF and any other unlisted mode check the off entry.
                    case OFF: default:
                        targetId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        targetId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        targetId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem targetItem = subMenu.findItem(targetId);
                if (targetItem != null) {
                    targetItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * done true consumes the selection; false passes it on to the superclass too. The shuffle
     * entries apply their change and still pass on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        int selectedItemId = item.getItemId();

        // Set true if item has been handled, to prevent calling overridden method
        boolean done;

        switch (selectedItemId) {
            case R.id.share: {
                String nowPlaying = "";
                // Prefers the service's current track: its now-playing text unless that equals No
                // Track, then the URI when the item allows sharing it.
                if ((audioService != null) && audioService.hasTrack()) {
                    String mediaTitle = audioService.getNowPlayingText();
                    if ((mediaTitle != null) && (mediaTitle.length() > 0) && !mediaTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, mediaTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.shouldShareUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                    nowPlaying = getNowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    // Now playing nothing; share something else
                    nowPlaying = getString(R.string.listening_to, AppResources.getAppName(this, defaultTitleRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                done = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                done = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                done = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries are handled only while a local list exists.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                } else {
                    done = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                } else {
                    done = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                } else {
                    done = false;
                }
                break;
            case R.id.refresh:
                // Save position
                saveListPosition();
                // The row was saved just before, so updatePlaylistView scrolls back to it when
                // PLAYLIST_EXPANDED delivers the new list.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;
            case R.id.goto_current_track:
                // Answers with the no-current-track toast and nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a start command carrying the service's stop action; without
                    // a service nothing is sent.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio620782.this, audioService.getClass());
                    startService(stopIntent);
                }
                done = true;
                break;
            default:
                done = false;
                break;
        }

        if (done) {
            return true;
        }

        // Return default behaviour
        return super.onOptionsItemSelected(item);
    }

    /**
     * onClick handler for the player control buttons.
     *
     * @param view View that has been clicked
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Play hands the local list to the service and starts it at the list's current index, or 0
        // when there is no list.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.TRACK_INDEX", currentIndex);
                playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // Prev and next go to the service only while it plays this list; otherwise only the
            // local cursor moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (currentPlaylist != null) {
                currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Turn on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // Turn off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; from OFF the next
            // mode is ONE_TRACK with the repeating-current-song toast.
            Playlist.RepeatMode mode = resolveRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reconciles the cache service's entry for each track with the files on disk and with what the
     * service plays, off the main thread, and redraws the list when anything changed. activity
     * must be set before execute; onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio620782 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Synchronize the cache states with the real state
            boolean needUpdate = false;

            // Needs both a list and a cache service; otherwise it returns false and nothing is
            // redrawn.
            if ((activity.currentPlaylist != null) && (activity.cacheService != null)) {
                // Without storage, downloaded files count as missing; without download permission,
                // queued items are not sent again.
                boolean policyAutoSave = ConnectionPolicy.isStorageAvailable();
                boolean policyAutoDownload = ConnectionPolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Sync the stream status of the audio service with the cache states
                    boolean isServicePlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // sameTrack is only acted on together with isServicePlaylist.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean sameTrack;
                    int size = activity.currentPlaylist.size();
                    // Stops early once the task is cancelled.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            sameTrack = item.matches(currentItem);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Example: an entry flagged downloaded whose fileName resolves to
                                // a path that no longer exists loses its flag and sets needUpdate.
                                if (cacheItem.downloaded) {
                                    final boolean exists = policyAutoSave && (activity.cacheService != null) && !((cacheItem.fileName == null) || (cacheItem.fileName.length() == 0)) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!exists) {
                                        // File has been deleted externally!
                                        activity.cacheService.setEntryFlag(uri, false);
                                        needUpdate = true;
                                    }
                                } else {
                                    // An unflagged entry in DOWNLOADED state is reflagged when its
                                    // file exists and reset to NONE otherwise; both count as a
                                    // change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // If auto save is turned off or if the file no longer exists, then set state to NONE. Otherwise set downloaded flag.
                                        final boolean exists = policyAutoSave && (activity.cacheService != null) && !((cacheItem.fileName == null) || (cacheItem.fileName.length() == 0)) &&
                                                (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (exists) {
                                            // File still there
                                            activity.cacheService.setEntryFlag(uri, true);
                                        } else {
                                            // Cache entry can no longer be used
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        needUpdate = true;
                                    }
                                }
                                // Reads the state from the CacheItem fetched before the updates
                                // above.
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote, non-live items are handed to the download queue
                                // again when downloads are allowed; this does not set needUpdate.
                                if (policyAutoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Queue the item into the cache service again
                                    if (item.isRemote() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isServicePlaylist || !sameTrack) {
                                        // Cache state is out of sync, mark item as stopped
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state, whether or not it had a cache entry, and the
                            // list then needs redrawing.
                            if (isServicePlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    // Streaming?
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        // Played from file
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int size = activity.currentPlaylist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    final boolean exists = policyAutoSave && (activity.cacheService != null) && !((cacheItem.fileName == null) || (cacheItem.fileName.length() == 0)) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!exists) {
                                        // File has been deleted externally!
                                        activity.cacheService.setEntryFlag(uri, false);
                                        needUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // If auto save is turned off or if the file no longer exists, then set state to NONE. Otherwise set downloaded flag.
                                        final boolean exists = policyAutoSave && (activity.cacheService != null) && !((cacheItem.fileName == null) || (cacheItem.fileName.length() == 0)) &&
                                                (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (exists) {
                                            // File still there
                                            activity.cacheService.setEntryFlag(uri, true);
                                        } else {
                                            // Cache entry can no longer be used
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                final AudioCacheService cacheService = activity.cacheService;
            }
            return needUpdate;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean in each path.
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled() && needUpdate) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Callback for a click on a playlist item.
     *
     * @param position Index in playlist
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Callback for receiving the context menu request for a playlist item.
     *
     * @param position Index in playlist
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int position) {
        // The menu item id carries the playlist position and the group id the action: 6 track
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when isPhoneDevice is true.
            if (ringtoneEnabled && isPhoneDevice()) {
                // Show "Set as Phone Ringtone" only on phones
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Method called when the user chose a context menu item.
     *
     * @param item Item that the user chose.
     * @return true if the menu was successfully handled, false otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // itemId is the playlist position given in onCreateContextMenu; groups 11 to 19 cover
        // download, play, pause, stop, rewind and delete for that position.
        int itemId = item.getItemId();

        if (itemId != -1) {
            int menuType = item.getGroupId();
            switch (menuType) {
                case 1: {
                    if (ringtoneEnabled) {
                        // Sound entries need the write-settings permission first and storage
                        // permission second; without the first, a dialog leads to the system
                        // settings screen and onActivityResult continues the flow.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareContextEnabled) {
                        Intent shareIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    // Now playing nothing; share something else
                                    nowPlaying = getString(R.string.listening_to, AppResources.getAppName(this, defaultTitleRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                // Unable to get selected item!
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            gettingTrackInfo = audioItem;
                            // Dialog 3 is the progress dialog; its onPrepareDialog starts the info
                            // task for gettingTrackInfo.
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download the item and play it when done
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isRemote()) {
                                if (!audioItem.type.isLive()) {
                                    // PendingIntent.getService with flags 0 returns an existing
                                    // matching PendingIntent unchanged, and matching ignores
                                    // extras but includes the request code; a fresh IdGenerator
                                    // value for each of the two PendingIntents keeps every request
                                    // separate.
                                    int requestId = IdGenerator.next();
                                    Playlist playlist = currentPlaylist;
                                    String trackTitle = audioItem.title;

                                    // Start playing on completion
                                    Intent playIntent = new Intent("com.mivorio.dev661033.app1068312.audio.action.PLAY", null, Audio620782.this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    // The play intent carries the track index, the playlist id,
                                    // the manager's action prefix, an optional title and a
                                    // PendingIntent that loads Audio620782_playlist.json.
                                    playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYLIST_MANAGER_PREFIX", Audio620782_PlaylistManager.getActionPrefix());
                                    // Optional track title
                                    if (trackTitle != null && !trackTitle.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.TITLE", trackTitle);
                                    }
                                    // How to load the playlist
                                    Intent fileIntent = Audio620782_PlaylistManager.createLoadIntent(this, "Audio620782_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), fileIntent, 0));

                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                    if (pendingIntent != null) {
                                        // A bound cache service gets the call directly; otherwise
                                        // a DOWNLOAD intent with AUTOPLAY true carries the same
                                        // PendingIntent.
                                        if (cacheService != null) {
                                            cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                        } else {
                                            // Post request intent
                                            Intent cacheIntent = new Intent("com.mivorio.dev661033.app1068312.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", audioItem.uri);
                                            cacheIntent.putExtra("com.mivorio.dev661033.app1068312.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.mivorio.dev661033.app1068312.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(cacheIntent);
                                        }

                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        // Could not create pending intent, cannot start service
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Download the item
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isRemote()) {
                                if (!audioItem.type.isLive()) {
                                    // Download without autoplay; local items and live streams are
                                    // skipped.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false);
                                    } else {
                                        // Post request intent
                                        Intent cacheIntent = new Intent("com.mivorio.dev661033.app1068312.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev661033.app1068312.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel download
                    if ((currentPlaylist != null) && (cacheService != null)) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both play the chosen position.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop act only when the position is the service's current track on
                    // this list.
                    final boolean isCurrentPlaying = ((audioService != null) && isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex(itemId));
                    if (isCurrentPlaying) {
                        // Deliberately change audio service state
                        audioService.playerType = 0;
                        audioService.setActive(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                Audio620782.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: {
                    final boolean isCurrentPlaying = ((audioService != null) && isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex(itemId));
                    if (isCurrentPlaying) {
                        // Deliberately change audio service state
                        audioService.playerType = 0;
                        audioService.setActive(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                Audio620782.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case 18: {
                    if ((audioService != null) && (currentPlaylist != null)) {
                        // Rewinding the current track also seeks the service to 0; any other track
                        // only has its stored cache progress reset, and only when a cache service
                        // exists.
                        final boolean isCurrentPlaying = isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex(itemId);
                        boolean updateProgress = false;
                        if (isCurrentPlaying) {
                            // Deliberately seek to 0
                            audioService.playerType = 0;
                            audioService.setActive(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getItemUri(itemId), 0);
                            }
                            updateProgress = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getItemUri(itemId), 0);
                            updateProgress = true;
                        }
                        if (updateProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete the cached file
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent is
                            // sent.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // Post request intent
                                Intent cacheIntent = new Intent("com.mivorio.dev661033.app1068312.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Unknown groups go to the superclass; handled groups return true below.
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Second stage of the sound flow. With storage permission the sound is applied now and the
     * pending state cleared. Without it the system request uses ringtoneType as request code, so
     * onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm, with
     * pendingPosition naming the track.
     */
    private void setSoundWithPermission(int ringtoneType, int itemId) {
        pendingRequest = ringtoneType;
        pendingPosition = itemId;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When a rationale should be shown, a dialog asks first; OK requests the permission
            // with pendingRequest as code, while cancel or dismissal clears the pending state.
            if (showRationale) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Yes button clicked
                                ActivityCompat.requestPermissions(Audio620782.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: default: {
                                // No button clicked
                                pendingRequest = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Group numbers map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
            switch (ringtoneType) {
                case 1: {
                    applySound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    applySound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    applySound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * OK and Cancel share one click handler that switches on the button; dismissing with back runs
     * onCancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, handler)
            .setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * requestCode is the menu group that setSoundWithPermission used, and an empty grantResults
     * means the request was cancelled. The pending state is cleared after every outcome, including
     * codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted
                    applySound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted
                    applySound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted
                    applySound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequest = -1;
        pendingPosition = -1;
    }

    /**
     * Write-settings is granted on a system settings screen rather than by a runtime request, so
     * OK opens ACTION_MANAGE_WRITE_SETTINGS with request code 50, which onActivityResult watches
     * for.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int itemId) {
        pendingRequest = ringtoneType;
        pendingPosition = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Yes button clicked
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package data URI opens the settings screen on this app's own entry.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev661033.app1068312"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: default: {
                        // No button clicked
                        pendingRequest = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Before API 23 the permission is granted at install, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Takes a track info result: clears the in-flight markers at once, then on the handler's
     * thread closes the progress dialog, fills the trackInfo fields and opens dialog 2. Example:
     * item title Radio with song title Song gives Radio, two line separators, then Song, followed
     * by a five-line status block.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final ShoutcastInfo info) {
        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Compared by reference with ShoutcastInfo.none(), which is also what the
                    // unchanged-uri path passes.
                    if ((info != null) && (info != ShoutcastInfo.none())) {
                        // Uses the platform line separator between the parts.
                        String line = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = trackInfoItem.title + line + line + info.getSongTitle();
                        } else {
                            trackInfoTitle = trackInfoItem.title;
                        }
                        // A streamStatus other than 0 counts as online; the block lists status,
                        // current and unique listeners, peak, maximum and bitrate, one line each.
                        trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + line +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = trackInfoItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfoItem.description;
                    // A fresh result starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio620782.this.showDialog(2);
                    Audio620782.this.hasChanged(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * Checks whether the URI differs from the last one that returned bad HTML.
     * @param currentUri URL to check
     * @return true if the URI is not null and differs from the last bad one, false otherwise
     */
    private boolean hasChanged(String currentUri) {
        // Reads the volatile field once into a local before comparing.
        String lastHtml = lastBadHtml;
        if (currentUri != null) {
            return !currentUri.equals(lastHtml);
        }
        return false;
    }

    /**
     * Creates each managed dialog once: 2 holds the track info view, 3 is the indeterminate
     * progress while info loads. Content is filled in onPrepareDialog, which runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                // Inflate a custom layout
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing with OK or back clears showingTrackInfo, so the dialog is no
                            // longer reported as open in saved state.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case 3: {
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a task runs stops the task, forgets the request and
                        // removes the dialog, so the next showDialog(3) creates it anew.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Set message
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows track_has_no_title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout has measured the new
                                // description text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Scroll to last position
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Getting track info dialog - start background task to get info
                AudioItem item = gettingTrackInfo;
                // Runs on every show of dialog 3, starting the lookup for the item
                // onContextItemSelected stored.
                if (item != null) {
                    // Live items query the remote stream unless the URI equals lastBadHtml, in
                    // which case the info dialog opens without stream info.
                    if (item.type.isLive()) {
                        // Only load if the URI is different from the last bad one
                        if (hasChanged(item.uri)) {
                            gettingTrackInfo = item;
                            RemoteInfoCallback remoteInfoCallback = new RemoteInfoCallback(this, item);
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteInfoCallback);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        } else {
                            // Same uri; show no stream info for this item
                            showTrackInfo(item, ShoutcastInfo.none());
                        }
                    } else {
                        gettingTrackInfo = item;
                        LocalInfoCallback localInfoCallback = new LocalInfoCallback(this, item);
                        // Local items use AssetInfoTask for assets and LocalInfoTask otherwise;
                        // both report through LocalInfoCallback.
                        if (item.isAsset()) {
                            // Asset URIs must be opened here
                            AssetInfoTask assetInfoTask = new AssetInfoTask(localInfoCallback);
                            infoTask = assetInfoTask;
                            try {
                                String assetName = item.uri;
                                String folder = (currentPlaylist != null) ? currentPlaylist.folder : "Audio620782/playlist_2";
                                if ((folder != null) && (!"".equals(folder))) {
                                    assetName = folder + "/" + assetName;
                                }
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                                // openFd also throws for an asset stored compressed, which ends in
                                // the catch below like a missing file. Until a restored screen's
                                // list is back, the folder is the one its list is built with.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                // The asset file did NOT exist!
                                e.printStackTrace();
                                // After a failed open the in-flight markers are cleared and
                                // MissingAssetCallback is posted for the item.
                                infoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new MissingAssetCallback(this, item));
                                }
                            }
                        } else {
                            // Any other URI is (attempted) local
                            LocalInfoTask localInfoTask = new LocalInfoTask(localInfoCallback);
                            infoTask = localInfoTask;
                            localInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // No request is recorded, so MissingItemCallback is posted instead.
                        handler.post(new MissingItemCallback(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Request 50 is the return from the write-settings screen: if the permission is now held, the
     * saved request continues with the storage check, otherwise it is dropped. Every code then
     * reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returned from permission:settings
            if (canWriteSettings()) {
                // Okay; try set sound again
                if ((pendingRequest != -1) && (pendingPosition != -1)) {
                    setSoundWithPermission(pendingRequest, pendingPosition);
                }
            } else {
                // Give up - cannot get permission
                pendingRequest = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE does.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Last checks before the background work: external storage mounted, position valid, item not a
     * live stream, and a ringtone only on a phone. SetRingtoneService then gets the item, its
     * playlist folder and the RingtoneManager type.
     */
    private void applySound(int clickedItem, int ringtoneType) {
        if (isStorageMounted()) {
            // Get clicked item and set ringtone
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(clickedItem) ? currentPlaylist.getItem(clickedItem) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            // Warn against setting ringtone on WiFi device, it won't be used!
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Start service to set ringtone in background
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev661033.app1068312.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev661033.app1068312.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.mivorio.dev661033.app1068312.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    // Unable to get selected item!
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have labels; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundLabel(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: { return getString(R.string.ringtone); }
            case RingtoneManager.TYPE_NOTIFICATION: { return getString(R.string.notification_sound); }
            case RingtoneManager.TYPE_ALARM: { return getString(R.string.alarm_sound); }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Appends album, artist and year in that order inside parentheses, comma separated, then the
     * URI when the item allows sharing; an untitled item uses its URI. Example: title Song, album
     * Live, artist Band, no year gives Song (Live, Band). The result is always wrapped in the
     * listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                // Build up now playing string from song details
                boolean hasAlbum, hasArtist, hasYear;
                String albumText = audioItem.album;
                String artistText = audioItem.artist;
                String yearText = audioItem.year;
                hasAlbum = ((albumText != null) && (albumText.length() > 0));
                hasArtist = ((artistText != null) && (artistText.length() > 0));
                hasYear = ((yearText != null) && (yearText.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += albumText;
                        if (hasArtist) {
                            title += ", " + artistText;
                        }
                        if (hasYear) {
                            title += ", " + yearText;
                        }
                    } else if (hasArtist) {
                        title += artistText;
                        if (hasYear) {
                            title += ", " + yearText;
                        }
                    } else if (hasYear) {
                        title += yearText;
                    }
                    title += ")";
                }

                nowPlaying = title;
                if (audioItem.shouldShareUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                String audioUri = audioItem.uri;
                if ((audioUri != null) && (audioUri.length() > 0)) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current position where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service list is not isEqualTo currentPlaylist, it must be isSameAs the new list,
        // or the method returns without handing anything over. In that case the service's current
        // item is located in the new list, and its index plus the service state are copied across
        // before setPlaylist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (!oldPlaylist.isEqualTo(currentPlaylist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        // The old playlist no longer matches the new playlist
                        return;
                    }
                    // Sync the position by looking up the service's current item in the new playlist.
                    int oldPosition = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if its item is still the service's current
                    // item; otherwise that item is looked up, first by item and then by URI.
                    // Example: old index 4, but the service's item sits at 2 in the new list,
                    // gives 2.
                    if ((oldPosition == -1) || !AudioItem.areSame(oldPlaylist.getItem(oldPosition), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            oldPosition = newPlaylist.indexOf(serviceItem);
                            if (oldPosition == -1) {
                                oldPosition = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            oldPosition = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's cursor as it
                    // was.
                    if (newPlaylist.isValidIndex(oldPosition)) {
                        newPlaylist.setCurrentIndex(oldPosition);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // had a list, even when isEqualTo skipped the index search.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Takes the AudioService out of the LocalBinder, redraws the controls, adopts the service's
     * list when it isSameAs ours or hands ours to a service without one, then runs any pending
     * auto-play and updates both mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();

            // Set connected flag
            serviceBound = true;

            // Set UI state (show play/pause buttons, set control values, set seek position)
            refreshPlayerUi();
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                blinkHandler.start();
            }

            // Sync the playlist with the one in the service
            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist newPlaylist = audioService.getPlaylist();
                if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
                    // Adopting the service's object keeps its order and cursor, and the screen and
                    // service then share one Playlist; a different list on the service is left
                    // alone.
                    boolean keepShuffle = currentPlaylist.isSameAs(newPlaylist);
                    if (keepShuffle) {
                        currentPlaylist = newPlaylist;
                        audioService.playerType = 0;
                        audioService.setActive(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // Service does not have a playlist; give it ours
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 0;
                    audioService.setActive(false);
                }
                // Auto-play happens here when the service connects after the playlist exists.
                // As in updatePlaylistView, it plays only when the service is stopped, or paused
                // on another list.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * On connect it selects audio_cache.dat, then calls mergeFile with Audio620782_cache.dat; on
     * disconnect it also drops cacheController.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();

            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeFile("Audio620782_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Shows the progress action view on refreshItem, or records startProgressWhenReady so
     * onCreateOptionsMenu does it once the menu exists.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.action_refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels a deferred start.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar afresh and mirrors the service: when it plays this list, range,
     * position, times, title and buttons come from the service and a seek listener is attached;
     * otherwise everything resets to zero and No Track, and blinking stops.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // playing here means the service is on this list, in any state.
            boolean playing = audioService != null && isPlayingCurrentPlaylist();
            if (playing) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Only a missing or No Track title is overwritten; playTrack nulls titleView
                    // to force the new track's title here.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the one-second position updates; progressRunnable reposts itself
                        // while the service plays.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this list;
                        // the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // Pause shows while the service is playing, play otherwise.
                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to read Audio620782_playlist.json with the given age limit; results arrive
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent managerIntent = new Intent("com.mivorio.dev661033.app1068312.Audio620782.PlaylistManager.action.LOAD", null, this, Audio620782_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME", "Audio620782_playlist.json");
        managerIntent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * The list travels through setLastPlaylist rather than the intent, so the slot is filled
     * before the service is started.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev661033.app1068312.Audio620782.PlaylistManager.action.SAVE", null, this, Audio620782_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME", "Audio620782_playlist.json");
        Audio620782_PlaylistManager.setLastPlaylist(currentPlaylist);
        startService(managerIntent);
    }

    /**
     * Exactly one of play and pause is visible: pause only when showPause is true and the service
     * plays this list. Example: showPause true while the service plays another list shows play.
     */
    private void setPlayButtonsVisible(boolean showPause) {
        final boolean isCurrent = showPause && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL resets the drawable and
     * tints it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF both use the plain repeat
     * drawable and differ only in active or inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    button.setColorFilter(colorPrimary);
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Reuses one Toast object and replaces its text for each message.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up lazily and caches it; a missing view ignores the text.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the current time display value.
     *
     * @param text Text to show.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so title checks and saved
     * state still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Each tick flips the elapsed time between visible and invisible; tick timing belongs to
     * BlinkHandler. With blinkOn false the first tick hides the time.
     */
    private final BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Does nothing while currentTimeView has not been looked up; otherwise stops the ticks and
     * leaves the time visible, keeping blinkOn as it is.
     */
    private void stopBlink() {
        if ((blinkHandler != null) && (currentTimeView != null)) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the service position into the seek bar and label and reposts itself after 1000 ms
     * while the service reports playing; once it stops playing, the chain ends.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio620782.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Empty override, so the superclass version is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
