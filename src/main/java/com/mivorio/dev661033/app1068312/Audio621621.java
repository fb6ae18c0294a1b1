/*
 * Drives a music player screen. It shows one playlist in a RecyclerView, binds to AudioService to
 * play it, and mirrors the service's state, position and now-playing text through local
 * broadcasts. The playlist is either built at once from four string-array resources or, when
 * Playlist.isExpandable says so, loaded, expanded and saved as a JSON file by
 * Audio621621_PlaylistManager; the manager's results come back as broadcasts that replace the
 * playlist field. onStart binds the player and registers three receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so code that needs the service must cope with a null
 * audioService. Per-track context actions can set a track as ringtone, notification or alarm sound
 * (after a write-settings and then a storage permission step), share it, drive cache downloads, or
 * open a track-info dialog that background tag readers fill.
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
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The screen is its own click, context-menu, result and lifecycle listener: updateAdapter passes
 * this object to the PlaylistAdapter it creates, so onItemClick and onCreateContextMenu receive
 * adapter positions. Most methods work through two fields. playlist is the list the screen shows.
 * audioService is the bound player, null until playerConnection connects and again after
 * onDestroy.
 */
public class Audio621621 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        ActivityCallbacks.ResultListener,
        ActivityCallbacks.StateListener {
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable is the only
     * member here that uses it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Local in-process broadcast manager, obtained in onCreate. onStart registers the receivers
     * with it and onStop unregisters them, so it must be set before the first onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers a receiver only when its field is null, and onStop unregisters it and nulls
     * the field, so an extra onStart never registers a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Inflated anew each time onCreateDialog builds dialog 2; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset. Null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is saved across recreation and reset to 0
     * whenever a new fetch result arrives, so a fresh dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The five track strings are what dialog 2 shows. The info callbacks set them before
     * showDialog(2), and onSaveInstanceState stores them so a recreated dialog can be refilled. A
     * null or empty value hides its section in onPrepareDialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackGenre;
    /** The stream's server status; blank for files. */
    String trackComment;
    String trackDescription;

    /**
     * Track whose info is being fetched. It is saved as a parcelable, and a non-null value after
     * recreation makes onCreate request the playlist file with a maximum age of 0.
     * stopGetTrackInfoWorker, the progress dialog's cancel and onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * The running tag or stream-info fetch, or null. Kept so that the progress dialog's cancel and
     * onDestroy can cancel it.
     */
    InfoLoadTask infoTask;
    /** The last stream address whose server sent no status page; it isn't asked again. */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the track resources need expanding. In that
     * case the playlist goes through Audio621621_PlaylistManager (load, expand, save), and
     * onRestart and onStop talk to the manager. When false, onCreate builds the playlist itself.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a launch without saved state that did not come from the notification. The first
     * place that finds both playlist and audioService (updateAdapter or onServiceConnected) uses
     * it and clears it, so this autoplay happens at most once per launch.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance during recreation and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu is created or when needRefresh made
     * onCreateOptionsMenu remove it. showRefreshProgress and hideRefreshProgress swap its action
     * view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made while refreshItem was still null; onCreateOptionsMenu shows
     * the spinner once the item exists. Saved with the instance state.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh item stays in the options menu. It follows playlistExpandable and is
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is meant to be showing. onPrepareDialog fills the view only
     * while it is true, and the dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * -1 means the label has not been looked up yet. onCreate fills it with the application
     * label's resource id (0 when the label is not a resource), and the share texts use that name
     * when nothing better is known.
     */
    int defaultTitleRes = -1;
    /**
     * A context-menu type (1 ringtone, 2 notification, 3 alarm) and a track position, kept while a
     * permission flow runs; -1 means nothing is pending. The type doubles as the
     * runtime-permission request code, so onRequestPermissionsResult can map it back to a sound
     * type.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * The bound player, taken from the binder in playerConnection. It is null before the first
     * connection and after onDestroy, so its uses sit behind a null check or behind
     * isPlayingPlaylist, which checks it.
     */
    private AudioService audioService;
    /**
     * The playlist this screen shows. When the service already holds a playlist that isSameAs this
     * one, onServiceConnected replaces this field with the service's instance, so screen and
     * player share a single current index.
     */
    private Playlist playlist;
    private CacheController cacheController;
    /**
     * Set only by cacheConnection. While it is null, the cache actions in onContextItemSelected
     * start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Reused by showToast, so repeated taps on the shuffle or repeat button update one toast
     * rather than creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Tint of play, pause, prev, next, the title and the time texts; applyToolbarColors sets it
     * from the toolbar theme or from the toolbar color.
     */
    private int primaryColor = -536870913;
    /**
     * Tint of the shuffle and repeat indicators in their off state. It is taken from the toolbar
     * theme with primaryColor passed as the fallback, and equals primaryColor when there is no
     * toolbar theme.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onStop or onServiceDisconnected;
     * bindRequested is true from each bindService call until onStop unbinds. onStart binds only
     * when both are false, which keeps a single binding per start.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context-menu and share-menu entries. All start true and nothing in this
     * screen changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, saved across recreation. Code compares it with the
     * no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    private boolean blinkOn = false;
    private SeekBar seekBar;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the
     * track-info result and the error tasks, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It takes
     * precedence over autoPlayPending and is reset to -1 once it has been used.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The type and the title reported for this screen in analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621621_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up. The
     * recycler and layoutManager exist before updateAdapter can run. Saved state is restored
     * before the playlist branch reads showingTrackInfo and pendingItem. The screen then either
     * starts a manager load, leaves a running load or expansion alone, or builds the playlist
     * synchronously, and finally tints the controls from the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showingDelay = false;
        setToolbarTitle(R.string.Audio621621_activity_title);

        // The music controls live in a ViewStub. After inflate, the stub is replaced in the
        // hierarchy and findViewById finds the inflated buttons. If inflation gives no view, the
        // stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if( stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if( inflated == null ) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is optional: a missing button is simply not wired. setPlayButtonsVisible
        // repeats the lookup for play and pause while those fields are still null.
        if( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if( pauseButton == null )  {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if( prevButton != null ) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if( nextButton != null ) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if( shuffleButton != null ) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if( repeatButton != null ) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, because later code (playIndex, updateControls, the
        // receivers) uses it without a null check. A fixed size tells RecyclerView that changes to
        // the adapter's contents do not change its own size.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if( defaultTitleRes == -1 ) {
            defaultTitleRes = AppResources.getDefaultResId(this);
        }

        // Keys here must match onSaveInstanceState exactly, including the spelling LastBad7Html. A
        // missing key reads as null, false or 0.
        boolean restoreFromInstance = savedInstanceState != null;
        if( restoreFromInstance ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch was in flight when the state was saved; showingDelay makes the playlist load
            // below use a maximum age of 0.
            if( pendingItem != null ) {
                showingDelay = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackGenre = savedInstanceState.getString("TrackInfoGenre");
            trackComment = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before the service reconnects and updateControls
            // runs.
            statusText = savedInstanceState.getString("StatusText");
            if( statusText != null ) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if( intent != null ) {
            // Reads the launch extras. AutoPlayTrack picks a track to start. A launch with
            // fromNotification true never sets autoPlayPending.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch without extras (no saved state, fromNotification false) gives
        // true; a rotation (saved state present) or a launch with fromNotification true gives
        // false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Only one manager operation runs at a time. When the manager is already loading or
        // expanding, this branch starts nothing and waits for the manager's broadcast.
        if( !Audio621621_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621621_track_types, R.array.Audio621621_track_files);
            if( playlistExpandable ) {
                needRefresh = true;
                // 24 hours in milliseconds, 1000 × 60 × 60 × 24 = 86,400,000, passed as the saved
                // file's maximum age. It drops to 0 while the info dialog is showing or a fetch
                // was pending.
                long ageMilliseconds = 1000L * 60L * 60L * 24L;
                if( showingTrackInfo || showingDelay ) {
                    ageMilliseconds = 0;
                }
                loadPlaylistFile(ageMilliseconds);
            } else {
                // Tracks that need no expanding: the playlist is built here from the files,
                // titles, descriptions and types arrays, with the shuffle and repeat modes from
                // preferences, and shown at once without a round trip to the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio621621/playlist_1";
                Playlist.PlaylistExpander trackExpander = expander.withTracks(this,
                                               R.array.Audio621621_track_files,
                                               R.array.Audio621621_track_titles,
                                               R.array.Audio621621_track_descriptions,
                                               R.array.Audio621621_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = currentPlayMode();
                trackExpander.repeatMode = currentRepeatMode();
                trackExpander.activityClassName = getClass().getName();
                playlist = trackExpander.build();
                updateAdapter();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation the saved
            // PlaylistIsExpandable and NeedRefreshAction values stand.
            if( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio621621_track_types, R.array.Audio621621_track_files);
                needRefresh = playlistExpandable;
            }

            // While an expansion is running the spinner is requested. If refreshItem is still
            // null, showRefreshProgress only sets startProgressPending, and onCreateOptionsMenu
            // shows the spinner later.
            if( Audio621621_PlaylistManager.isExpanding(this) ) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if( display != null ) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE tells applyToolbarColors to take the tints from the toolbar theme.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Color.WHITE is a marker, not a tint: it means "use the toolbar theme's primary text color",
     * and if the theme attribute is missing, primaryColor keeps its previous value. Any other
     * color becomes primaryColor directly. secondaryColor starts equal to primaryColor and is
     * replaced by ThemeUtils.getSecondaryTextColor when a toolbar theme exists. Example: a black
     * toolbar color gives black play, pause, skip and time tints, and the indicators get the
     * theme's secondary color computed with black as the primary.
     */
    private void applyToolbarColors(int color) {
        if( color == Color.WHITE ) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if( themeRes != 0 ) {
                int styleRes = ThemeUtils.obtainThemeAttributes(this, themeRes);
                primaryColor = ThemeUtils.getPrimaryTextColor(styleRes);
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if( themeRes != 0 ) {
            int styleRes = ThemeUtils.obtainThemeAttributes(this, themeRes);
            secondaryColor = ThemeUtils.getSecondaryTextColor(styleRes, primaryColor);
        }

        // Playback controls and texts get primaryColor, while the shuffle and repeat indicators
        // get secondaryColor. updateShuffleIndicator and updateRepeatIndicator later switch an
        // indicator to primaryColor when its mode is on.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if( imageView != null ) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if( imageView != null ) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if( textView != null ) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if( textView != null ) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if( imageView != null ) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if( imageView != null ) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if( imageView != null ) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if( imageView != null ) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if( textView != null ) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A white swatch is not painted, so the controls keep their layout background; any other
     * swatch is stored and painted behind the controls. The toolbar color is applied either way,
     * with white again meaning the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if( swatchColor != Color.WHITE ) {
            this.swatchColor = swatchColor;

            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if( controlsView != null ) {
                controlsView.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColors(toolbarColor);
    }

    private int swatchColor;

    /**
     * Builds the analytics event name, "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase()) + "_event";
    }

    /**
     * Binding uses BIND_AUTO_CREATE, so the service is created if it is not running, and the
     * connection arrives asynchronously in playerConnection. updateControls at the end works with
     * whatever audioService holds at this moment; playerConnection calls it again once the binding
     * completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        if( !serviceBound && !bindRequested ) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev661033.app1068312.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if( audioServiceReceiver == null ) {
            // Actions the player broadcasts. AudioServiceReceiver acts on all of them except
            // TRACK_CHANGED, which it receives and passes over.
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app1068312.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app1068312.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app1068312.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app1068312.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app1068312.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if( ringtoneReceiver == null ) {
            // Results of SetRingtoneService, which setAsSound starts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app1068312.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app1068312.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if( playlistReceiver == null ) {
            // Broadcasts of Audio621621_PlaylistManager. PlaylistManagerReceiver acts on loaded,
            // not loaded, expanded and error, and passes over saved.
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app1068312.Audio621621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app1068312.Audio621621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app1068312.Audio621621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app1068312.Audio621621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app1068312.Audio621621.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null ) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Runs only when the screen comes back from the stopped state. For an expandable playlist it
     * looks at the manager's last status: EXPANDED starts a new expansion, SAVED reloads the file
     * with the 24-hour age, and any other status starts nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if( playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Audio621621_PlaylistManager.getStatus(this);
            if( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if( status == PlaylistStatus.SAVED ) {
                long ageMilliseconds = 1000L * 60L * 60L * 24L;
                loadPlaylistFile(ageMilliseconds);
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
     * The first fully visible row is stored here, so a later updateAdapter scrolls back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Order: save the playlist, cancel the cache sync, unbind, unregister, then drop the cached
     * views. serviceBound is cleared by hand because an explicit unbindService does not trigger
     * onServiceDisconnected. audioService keeps its reference until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        if( playlistExpandable && !Audio621621_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylistFile();
        }

        if( syncTask != null ) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if( bindRequested ) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the cached title view and seekBar makes the next updateControls and
        // setTrackTitle look them up again, and ends progressUpdater, which reposts itself only
        // while seekBar is non-null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * The fetch is cancelled and forgotten, the blink is stopped and the player reference dropped,
     * all before the superclass destroys the activity.
     */
    @Override
    public void onDestroy() {
        if( infoTask != null ) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        stopBlink();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that a non-configuration instance is being handed over for recreation; onPause clears
     * the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate restores. The scroll offset is read from the live dialog view
     * only while the track info is showing; otherwise TrackInfoScrollY is not written and onCreate
     * reads 0. The pending item is written only when non-null, so a missing key means no fetch was
     * running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if( pendingItem != null ) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if( showingTrackInfo ) {
            if( trackInfoView != null ) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if( scrollView != null ) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoGenre", trackGenre);
        outState.putString("TrackInfoShoutcast", trackComment);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * The manager gets the playlist skeleton (id, modes, activity class) through the static
     * setCurrentPlaylist and the track data through the intent's resource ids. setCurrentPlaylist
     * is called before startService so the playlist is in place when the intent is handled. The
     * outcome comes back as PLAYLIST_EXPANDED or as an ERROR broadcast with ERROR_EXPANDING, and
     * both handlers hide the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app1068312.Audio621621.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621621_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio621621/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentPlayMode();
        expander.repeatMode = currentRepeatMode();
        expander.activityClassName = getClass().getName();
        Playlist playlist = expander.build();
        Audio621621_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621621_track_files);
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621621_track_titles);
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621621_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621621_track_types);
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME", "Audio621621_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the PlaylistAdapter on first use and afterwards swaps in the current playlist, then
     * scrolls to the saved row. Autoplay needs both the playlist and the bound service, and
     * whichever of updateAdapter and onServiceConnected finds both first performs it. A track
     * starts when the player is stopped, or paused on another playlist. Example: autoPlayTrack 3
     * with the player paused on this same playlist starts nothing, but autoPlayTrack and
     * autoPlayPending are still cleared.
     */
    private void updateAdapter() {
        if( recycler == null ) {
            return;
        }

        RecyclerView.Adapter adapter = recycler.getAdapter();
        if( adapter == null ) {
            recycler.setAdapter(new PlaylistAdapter(this,
                                                    this,
                                                    this,
                                                    playlist,
                                                    R.layout.audio_list_row_audio621621));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
            if( playlistAdapter != null ) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if( playlist != null && audioService != null ) {
            if( autoPlayTrack >= 0 ) {
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                if( audioService.isStopped() || (audioService.isPaused() && !match) ) {
                    playIndex(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if( autoPlayPending ) {
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                if( audioService.isStopped() || (audioService.isPaused() && !match) ) {
                    playIndex(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if( position < 0 ) {
            return;
        }
        playIndex(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor. Then, only when the adapter has an item at the position and the
     * service is bound, it hands the playlist to the service and starts the service's play action
     * with the index. Nulling trackTitleView makes the next updateControls rewrite the title. When
     * the service is no longer bound, the same play intent is used to bind again, and
     * updateControls waits for the connection.
     */
    private void playIndex(int position) {
        if( playlist != null ) {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter audioAdapter = recycler.getAdapter();
        AudioItem item = null;
        if( audioAdapter != null ) {
            item = ((PlaylistAdapter)audioAdapter).getItem(position);
        }

        if( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setActive(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app1068312.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if( !serviceBound ) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Mode preferences live in a named file that any component opening the same name shares; the
     * list position uses this activity's own getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app1068312.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the shown playlist, updates the indicator, and stores
     * the enum name under REPEAT_MODE with commit, which writes synchronously. Menu items pass
     * null and get no toast; the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if( audioService != null ) {
            audioService.setRepeatMode(mode);
        }
        if( playlist != null ) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if( toastMessage != null && toastMessage.length() > 0 ) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffling is applied to the local playlist and, separately, to the service's playlist. The
     * service's list is reshuffled only when hasSameOrder reports no match with the local one.
     * Turning shuffle off changes only the mode fields and does not reorder anything. The choice
     * is stored under PLAYLIST_MODE.
     */
    private void setPlayMode(Playlist.ShuffleMode mode, String toastMessage) {
        if( playlist != null ) {
            playlist.shuffleMode = mode;
            if( mode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        }
        if( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
            if( mode == Playlist.ShuffleMode.SHUFFLE ) {
                boolean same;
                if( playlist != null ) {
                    same = servicePlaylist.hasSameOrder(playlist);
                } else {
                    same = false;
                }
                if( !same ) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if( toastMessage != null && toastMessage.length() > 0 ) {
            showToast(toastMessage);
        }
    }

    /**
     * Precedence: the stored preference, then the playlist, then the service, then OFF. Because
     * savedRepeatMode reads a missing key as OFF, the later fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if( mode == null ) {
            if( playlist != null ) {
                mode = playlist.repeatMode;
            } else {
                if( audioService != null ) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same precedence as currentRepeatMode, ending in SEQUENTIAL; the later fallbacks apply only
     * when no preferences object is returned.
     */
    private Playlist.ShuffleMode currentPlayMode() {
        Playlist.ShuffleMode mode = savedPlayMode();
        if( mode == null ) {
            if( playlist != null ) {
                mode = playlist.shuffleMode;
            } else {
                if( audioService != null ) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
     * name; setRepeatMode stores only mode.name().
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode mode = null;
        if( prefs != null ) {
            String repeatSetting = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatSetting);
        }
        return mode;
    }

    /**
     * Mirrors savedRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the value for a
     * missing key.
     */
    private Playlist.ShuffleMode savedPlayMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode mode = null;
        if( prefs != null ){
            String shuffleSetting = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleSetting);
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if( prefs != null ) {
            int listIndex = prefs.getInt("listIndex", 0);
            if( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * in an empty list, and that is stored as 0. The playlist's state name and current track are
     * stored next to the row.
     */
    private void saveListPosition() {
        LinearLayoutManager layoutManager = this.layoutManager;
        if( layoutManager != null ) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( listIndex == -1 ) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null ) {
                    editor.putInt("listIndex", listIndex);
                    if( playlist != null ) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * When sharing is enabled, the share item is forced into the toolbar with its icon. The
     * refresh item is kept only when needRefresh; keeping it also stores it in refreshItem and
     * shows any spinner requested while the menu did not exist yet.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if( shareMenuEnabled ) {
            MenuItem item = menu.findItem(R.id.share);
            if( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                MenuItem target = item;
                if( target != null ) {
                    target.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    target.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if( needRefresh ) {
            refreshItem = menu.findItem(R.id.refresh);
            if( startProgressPending ) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries for the current modes each time the menu opens: shuffle off for
     * SEQUENTIAL and on for any other mode; repeat single for ONE_TRACK, all for ALL_TRACKS, and
     * off for anything else.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if( item != null ) {
            SubMenu shuffleMenu = item.getSubMenu();
            if( shuffleMenu != null ) {
                Playlist.ShuffleMode mode = currentPlayMode();
                int modeItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(modeItemId);
                if( item != null ) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if( item != null ) {
            SubMenu repeatMenu = item.getSubMenu();
            if( repeatMenu != null ) {
                Playlist.RepeatMode mode = currentRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch( mode ) {
                    case ONE_TRACK: {
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                item = repeatMenu.findItem(modeItemId);
                if( item != null ) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ids that are not handled here go to the superclass. The repeat items count as handled only
     * when a playlist exists. Refresh saves the row position and starts an expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch( item.getItemId() ) {
            // Always answers with the no_current_track toast; nothing is scrolled.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                handled = true;
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_off: {
                if( playlist != null ) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if( playlist != null ) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if( playlist != null ) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            // Share text, first choice: the service's now-playing text unless it is the no_track
            // placeholder, followed by the item's uri when shouldShareUrl. Second choice, when the
            // service has no track: describeItem of the playlist's current item. Last choice:
            // listening_to with the app name. Example: now playing "Song" on a shareable item
            // gives listening_to("Song"), a space, then the uri.
            case R.id.share: {
                handled = true;
                String message = "";

                if( audioService != null && audioService.hasTrack() ) {
                    String itemTitle = audioService.getNowPlayingText();
                    if( itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track)) ) {
                        message = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if( currentItem != null && currentItem.shouldShareUrl() ) {
                        if( message.length() > 0 ) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if( message.length() == 0 ) {
                    message = getString(R.string.listening_to, AppResources.getAppName(this, defaultTitleRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Stops through the service's own stop action. With no service bound nothing is sent,
            // but the item still counts as handled.
            case R.id.stop: {
                if( audioService != null ) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the bound service plays this screen's playlist, judged by isSameAs. Prev,
     * next, seeking, the play/pause buttons and every player broadcast depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each entry carries the track position as its item id and the action as its group id, which
     * onContextItemSelected decodes. Without a playlist, or for an invalid position, no entries
     * are added. The ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if( playlist == null || !playlist.isValidIndex(position) ) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if( item != null ) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if( ringtoneEnabled && hasTelephony() ) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if( notificationEnabled ) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if( alarmEnabled ) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if( shareEnabled ) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position added in onCreateContextMenu; -1 goes to the
        // superclass. For the sound groups 1 to 3 the chain is: the write-settings step
        // (requestWriteSettingsThenSet, request code 50, onActivityResult), then the storage
        // permission (checkStoragePermissionThenSet, onRequestPermissionsResult), then setAsSound.
        // Every handled group returns true, even when its guard lets nothing happen.
        int position = menuItem.getItemId();
        if( position == -1 ) {
            return super.onContextItemSelected(menuItem);
        }

        RecyclerView.Adapter adapter = null;
        AudioItem item = null;

        // Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info; 11 to 19 are the
        // cache and playback actions below.
        int groupId = menuItem.getGroupId();
        switch( groupId ) {
            case 1: {
                if( ringtoneEnabled ) {
                    if( canWriteSettings() ) {
                        checkStoragePermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                }
                break;
            }
            case 2: {
                if( notificationEnabled ) {
                    if( canWriteSettings() ) {
                        checkStoragePermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
                break;
            }
            case 3: {
                if( alarmEnabled ) {
                    if( canWriteSettings() ) {
                        checkStoragePermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
                break;
            }
            // Shares one track. describeItem builds the text; a missing playlist or item shows a
            // toast and sends nothing.
            case 4: {
                if( shareEnabled ) {
                    Intent intent = null;
                    if( playlist != null ) {
                        item = playlist.getItem(position);
                        if( item != null ) {
                            String message = describeItem(item);
                            if( message.length() == 0 ) {
                                message = getString(R.string.listening_to,AppResources.getAppName(this, defaultTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if( intent != null ) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Download, then play: a remote, non-live item goes to the cache together with a
            // PendingIntent for AudioService's play action at this position and playlist. That
            // play intent also carries a PendingIntent for the manager's load intent for the saved
            // playlist file.
            case 11: {
                if( playlist != null ) {
                    item = playlist.getItem(position);
                    if( item != null && item.isRemote() && !item.type.isLive() ) {
                        // Each PendingIntent gets a fresh request code; Android reuses an existing
                        // PendingIntent whose request code and intent match, which would carry an
                        // older track index.
                        int actionCode = IdGenerator.next();
                        Playlist thePlaylist = playlist;
                        String title = item.title;

                        Intent intent = new Intent("com.mivorio.dev661033.app1068312.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev661033.app1068312.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 0);
                        if( thePlaylist != null ) {
                            intent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYLIST_ID", thePlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYLIST_MANAGER_PREFIX", Audio621621_PlaylistManager.getActionPrefix());
                        if( title != null && !title.isEmpty() ) {
                            intent.putExtra("com.mivorio.dev661033.app1068312.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio621621_PlaylistManager.createLoadIntent(this, "Audio621621_playlist.json");
                        intent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, actionCode, intent, 0);
                        // With the cache service bound, the download is requested directly;
                        // otherwise AudioCacheService is started with the same PendingIntent as
                        // its AUTOPLAY_INTENT extra.
                        if( pendingIntent != null ) {
                            if( cacheService != null ) {
                                cacheService.downloadFile(item.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app1068312.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app1068312.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app1068312.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, without autoplay. Live streams and local items are skipped.
            case 12: {
                if( playlist != null ) {
                    item = playlist.getItem(position);
                    if( item != null && item.isRemote() ) {
                        if( !item.type.isLive() ) {
                            if( cacheService != null ) {
                                cacheService.download(item.uri, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev661033.app1068312.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev661033.app1068312.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if( playlist != null && cacheService != null ) {
                    item = playlist.getItem(position);
                    if( item != null ) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playIndex(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop (groups 16 and 17) act only when this row is the current item of the
            // playlist the service plays; other rows are ignored.
            case 16: {
                boolean playing = false;
                if( audioService != null && playlist != null ) {
                    if( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                        playing = true;
                    }
                }
                if( playing ) {
                    audioService.playerType = 0;
                    audioService.setActive(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                boolean playing = false;
                if( audioService != null && playlist != null ) {
                    if( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                        playing = true;
                    }
                }
                if( playing ) {
                    audioService.playerType = 0;
                    audioService.setActive(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Restart from the beginning. The playing row is seeked to 0. For any row, the cache
            // service's stored progress is reset to 0 when that service is bound, and the list
            // redraws so the rows reflect it.
            case 18: {
                boolean playing = false;
                boolean updated = false;

                if( audioService != null && playlist != null ) {
                    if( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                        playing = true;
                    }
                    if( playing ) {
                        audioService.playerType = 0;
                        audioService.setActive(false);
                        audioService.seekTo(0);
                        if( cacheService != null ) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        updated = true;
                    } else {
                        if( cacheService != null ) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            updated = true;
                        }
                    }
                    if( updated ) {
                        adapter = recycler.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, either through the bound service or by starting
            // AudioCacheService with a DELETE intent.
            case 19: {
                if( playlist != null ) {
                    item = playlist.getItem(position);
                    if( item != null ) {
                        if( cacheService != null ) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev661033.app1068312.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Track info: pendingItem must be set before showDialog(3), because onPrepareDialog
            // for dialog 3 reads it to start the fetch.
            case 6: {
                if( playlist != null ) {
                    item = playlist.getItem(position);
                    if( item != null ) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Stores the request first. If storage is already granted, it calls setAsSound at once and
     * clears the request. Otherwise it asks for the permission with the type as the request code,
     * after a rationale dialog when the system says one should be shown. Declining or cancelling
     * the rationale clears the request.
     */
    private void checkStoragePermissionThenSet(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if( permission != PackageManager.PERMISSION_GRANTED ) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if( showRationale ) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch( which ) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio621621.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showPermissionRationale(getString(R.string.file_save_permission_request),
                                        listener,
                                        cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // menu types 1-3 map to sound types 1 (ringtone), 2 (notification) and 4 (alarm)
            switch( type ) {
                case 1: {
                    setAsSound(index, 1);
                    break;
                }
                case 2: {
                    setAsSound(index, 2);
                    break;
                }
                case 3: {
                    setAsSound(index, 4);
                    break;
                }
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by which; a dismissal without
     * a button goes to cancelListener.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        android.support.v7.app.AlertDialog dialog = builder.setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create();
        dialog.show();
    }

    /**
     * Request codes 1 to 3 are the menu types set in checkStoragePermissionThenSet, and they map
     * to sound types 1, 2 and 4. An empty grantResults, which the system sends when a request is
     * interrupted, counts as denied. The pending request is cleared whatever the outcome,
     * including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch( requestCode ) {
            case 1: {
                if( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound(pendingIndex, 1);
                }
                break;
            }
            case 2: {
                if( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound(pendingIndex, 2);
                }
                break;
            }
            case 3: {
                if( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound(pendingIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Explains the need first. OK then opens the system write-settings screen for this package
     * with request code 50, and the pending type and index stay stored until onActivityResult
     * picks them up. Cancel or dismissal clears them.
     */
    private void requestWriteSettingsThenSet(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch( which ) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app1068312"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                                listener,
                                cancelListener);
    }

    /**
     * Before Android 6.0 (API 23) the right to write system settings comes with the manifest
     * permission, so only newer versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Clears the worker first, then posts the dialog work to the main-thread handler. For a live
     * stream with info, the title gains the current song after a blank line, and the comment lists
     * status, listeners, peak, maximum and bitrate, one per line. Example: item title "Radio" and
     * song "Tune" give "Radio", two line separators, then "Tune"; an empty song title leaves just
     * "Radio".
     */
    void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info) {
        stopGetTrackInfoWorker();

        if( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // none() is compared by identity: that shared instance, null, or the tags of
                    // a track that is no live stream mean no stream info; the title shows plain.
                    if( info == null || info == ShoutcastInfo.none() || !item.type.isLive() ) {
                        trackTitle = item.title;
                        trackComment = "";
                    } else {
                        String lineEnding = System.getProperty("line.separator");
                        if( info.getSongTitle().length() > 0 ) {
                            trackTitle = item.title
                                    + lineEnding + lineEnding
                                    + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        trackComment = getString(info.streamStatus != 0
                                                           ? R.string.metadata_status_online
                                                           : R.string.metadata_status_offline) +
                                lineEnding +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineEnding +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineEnding +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineEnding +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and genre default to empty strings, so onPrepareDialog hides
                    // those rows when no info arrived.
                    trackArtist = info != null && info.artist != null ? info.artist : "";
                    trackAlbum = info != null && info.album != null ? info.album : "";
                    trackGenre = info != null && info.genre != null ? info.genre : "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the view only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /** The finished (or dropped) fetch is forgotten, so a later saved state doesn't restart it. */
    void stopGetTrackInfoWorker() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * True for a non-null address other than the last one that had no status page; a null address
     * therefore never starts a remote fetch.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is the indeterminate progress shown while
     * fetching; other ids go to the superclass. Both are managed dialogs, created once and reused
     * until removeDialog drops them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch( id ) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                ((TextView)trackInfoView.findViewById(R.id.year_heading)).setText(R.string.Audio621621_track_info_genre);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                            setTitle(R.string.audio_context_menu_track_info).
                            setView(trackInfoView).
                            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                // OK and cancel both clear showingTrackInfo, the flag that
                                // onSaveInstanceState stores and onPrepareDialog checks.
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            }).
                            setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }).create();
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling while a fetch runs stops the task and removes the dialog, so the next
                // showDialog(3) builds a new one. With no task running, cancelling does nothing
                // more.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if( infoTask != null ) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. Dialog 2 shows each of its five sections only when its text is
     * non-empty; genre reuses the year views, which onCreateDialog relabelled. Dialog 3 picks the
     * fetcher by item kind: a remote stream-info request for live items, AssetInfoTask for bundled
     * files, and LocalInfoTask for anything else. With no pending item it posts the error task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        if( id == 2 ) {
            if( showingTrackInfo && trackInfoView != null ) {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if( textView != null ) {
                    if( trackTitle != null && trackTitle.length() > 0 ) {
                        textView.setText(trackTitle);
                    } else {
                        // An empty title still gets a placeholder text instead of a hidden row.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if( trackArtist != null && trackArtist.length() > 0 ) {
                    if( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if( textView != null ) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if( trackAlbum != null && trackAlbum.length() > 0 ) {
                    if( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if( textView != null ) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if( trackGenre != null && trackGenre.length() > 0 ) {
                    if( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if( textView != null ) {
                        textView.setText(trackGenre);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if( trackComment != null && trackComment.length() > 0 ) {
                    if( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if( textView != null ) {
                        textView.setText(trackComment);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if( textView != null ) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if( trackDescription != null && trackDescription.length() > 0 ) {
                    if( descriptionHeading != null ) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if( descriptionLine != null ) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if( descriptionText != null ) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if( scrollView != null ) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if( descriptionHeading != null ) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if( descriptionLine != null ) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if( descriptionText != null ) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if( id == 3  ) {
            final AudioItem item = pendingItem;
            if( item != null ) {
                if( item.type.isLive() ) {
                    // A live URL equal to lastBadHtml skips the remote request and shows the
                    // dialog without stream info.
                    if( isNewBadHtml(item.uri) ) {
                        pendingItem = item;
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new TrackInfoDialogListener(this, item));
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    } else {
                        handler.post(new ShowTrackInfoTask(this, item));
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if( item.isAsset() ) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : "Audio621621/playlist_1";
                            // Asset paths are relative to the playlist folder: folder "audio" and
                            // url "a.mp3" open "audio/a.mp3". A null or empty folder leaves the
                            // url unchanged.
                            if( folder != null && !"".equals(folder) ) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws for a missing asset or one stored compressed; the
                            // catch drops the worker and posts TrackInfoErrorTask instead of
                            // opening the dialog.
                            assetTask.execute(getAssets().openFd(filename));
                        } catch( IOException e ) {
                            e.printStackTrace();
                            stopGetTrackInfoWorker();
                            if( handler != null ) {
                                handler.post(new TrackInfoErrorTask(this));
                            }
                        }
                    } else {
                        // Other items are read by address with LocalInfoTask; both tag readers
                        // report through TrackInfoCallback.
                        LocalInfoTask localInfoTask = new LocalInfoTask(callback);
                        infoTask = localInfoTask;
                        localInfoTask.execute(item.uri);
                    }
                }
            } else {
                if( handler != null ) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsThenSet. Its result
     * code is not used: the permission is checked again, and if it is granted the kept request
     * moves on to the storage step; if not, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == 50 ) {
            if( canWriteSettings() ) {
                if( pendingType != -1 && pendingIndex != -1 ) {
                    checkStoragePermissionThenSet(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE, as on a device
     * without a phone radio, counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean telephony;
        if( manager != null ) {
            telephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            telephony = true;
        }
        return telephony;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone radio; each failure shows its own toast. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the sound type 1, 2 or 4.
     */
    private void setAsSound(int index, int type) {
        if( isExternalStorageMounted() ) {
            AudioItem item = null;
            if( playlist != null ) {
                if( playlist.isValidIndex(index) ) {
                    item = playlist.getItem(index);
                }
                if( item != null ) {
                    if( item.type.isLive() ) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    } else if( !hasTelephony() && type == 1 ) {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev661033.app1068312.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev661033.app1068312.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev661033.app1068312.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the sound types 1, 2 and 4 have names, and setAsSound, the only caller, is called with
     * just those.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch( type ) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text for one item. With a title, any present album, artist and year follow
     * in parentheses, comma separated, and then the uri when shouldShareUrl. Example: title
     * "Song", album "A", artist "B" and no year give "Song (A, B)"; title "Song" with only artist
     * "B" gives "Song (B)". Without a title, the uri or an empty string stands alone. The result
     * is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if( item != null ) {
            title = item.title;
            if( title == null || title.length() <= 0 ) {
                title = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if( hasAlbum || hasArtist || hasYear ) {
                    title += " (";
                    if( hasAlbum ) {
                        title += album;
                        if( hasArtist ) {
                            title += ", " + artist;
                        }
                        if( hasYear ) {
                            title += ", " + year;
                        }
                    } else if( hasArtist ) {
                        title += artist;
                        if( hasYear ) {
                            title += ", " + year;
                        }
                    } else if( hasYear ) {
                        title += year;
                    }
                    title += ")";
                }
                if( item.shouldShareUrl() ) {
                    if( title.length() > 0 ) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Play starts the service at the playlist's current index, or at 0 without a playlist. Prev
     * and next go through the service only when it plays this playlist; otherwise they move the
     * local cursor and redraw the list without starting playback. The repeat button cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if( view == null ) {
            return;
        }

        switch( view.getId() ) {
            case R.id.play: {
                if( audioService != null ) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev661033.app1068312.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if( audioService != null ) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if( audioService != null ) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                if( isPlayingPlaylist() ) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if( playlist != null ) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                if( isPlayingPlaylist() ) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if( playlist != null ) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle: {
                if( currentPlayMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch( repeatMode ) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows the spinner in place of the refresh item; with no item yet it only sets
     * startProgressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.action_refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Puts the plain refresh item back and drops any pending spinner request.
     */
    private void hideRefreshProgress() {
        if( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * Ticks once a second: copies the service position to the seek bar and the time text, then
     * reposts itself only while the service is playing. A null seekBar, as onStop leaves it, or a
     * null service ends the chain. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if( audioService != null && seekBar != null ) {
                int position = audioService.getPosition();
                if( position != -1 ) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }

                if( audioService.isPlaying() ) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks up seekBar again on every call; without it nothing is updated. When no service is
     * bound or the service plays another playlist, the controls go to an idle, disabled state with
     * the no_track title. Otherwise the bar's maximum is the duration, a position or duration of
     * -1 shows as 0:00, the title is replaced only when the view must be looked up again or the
     * current text is null or no_track, and the progress ticker starts while playing.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if( seekBar == null ) {
            return;
        }

        if( audioService == null || !isPlayingPlaylist() ) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if( adapter != null ) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if( audioService.hasTrack() ) {
                seekBar.setMax(audioService.getDuration());

                if( trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if( position != -1 ) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int duration = audioService.getDuration();
                if( duration != -1 ) {
                    setTimeTotal(TimeFormat.format(duration));
                } else {
                    setTimeTotal("0:00");
                }

                if( audioService.isPlaying() ) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A drag by the user updates the time text at once and seeks only when the service
            // plays this playlist; progress changes made by code are ignored here.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if( fromUser && audioService != null ) {
                        if( isPlayingPlaylist() ) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            setPlayButtonsVisible(audioService.isPlaying());
        }
    }

    /**
     * Background reconciliation of the cache records with the files on disk and with the player.
     * For each track with a cache entry, a record flagged downloaded whose file is gone, or whose
     * storage is unavailable, loses the flag; a record in state DOWNLOADED gets the flag when its
     * file exists and drops to NONE otherwise. onPostExecute redraws the list when anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio621621 activity;

        @Override
        protected final Boolean doInBackground(Void[] nothing) {
            boolean updated = false;
            if( activity.playlist != null && activity.cacheService != null ) {
                CacheItem item;
                boolean available;
                boolean useCache = ConnectionPolicy.isStorageAvailable();
                boolean allowDownloads = ConnectionPolicy.isDownloadAllowed();
                // With a player bound, the loop also updates playback states. Queued remote,
                // non-live tracks are downloaded again when downloads are allowed. PLAYING or
                // STREAMING entries that are not the player's current song become STOPPED. The
                // current song is marked STREAMING, PLAYING or PAUSED from the player's state.
                if( activity.audioService != null ) {
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    updated = false;
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // scan early.
                    for( int i = 0; i < size && !isCancelled(); ++i ) {
                        AudioItem songItem = activity.playlist.getItem(i);
                        if( songItem == null ) {
                            continue;
                        }
                        String url = songItem.uri;
                        boolean currentSong = songItem.matches(currentItem);
                        if( activity.cacheService.isCached(url) ) {
                            item = activity.cacheService.getItem(url);
                            if( item.downloaded ) {
                                available = false;
                                if( useCache ) {
                                    if( activity.cacheService != null ) {
                                        String path = item.fileName;
                                        if( path != null && path.length() > 0 ) {
                                            String fullPath = activity.cacheService.getFilePath(item.fileName);
                                            File file = new File(fullPath);
                                            available = file.exists();
                                        }
                                    }
                                }
                                if( !available ) {
                                    activity.cacheService.setEntryFlag(url, false);
                                    updated = true;
                                }
                            } else if( item.state == CacheItem.CacheState.DOWNLOADED ) {
                                available = false;
                                if( useCache ) {
                                    if( activity.cacheService != null ) {
                                        String path = item.fileName;
                                        if( path != null && path.length() > 0 ) {
                                            String fullPath = activity.cacheService.getFilePath(item.fileName);
                                            File file = new File(fullPath);
                                            available = file.exists();
                                        }
                                    }
                                }
                                if( available ) {
                                    activity.cacheService.setEntryFlag(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState state = item.state;
                            if( allowDownloads && state == CacheItem.CacheState.QUEUED ) {
                                if( songItem.isRemote() ) {
                                    if( !songItem.type.isLive() ) {
                                        activity.cacheService.download(songItem.uri, false);
                                    }
                                }
                            } else if( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {
                                if( !currentPlaylist || !currentSong ) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        if( currentPlaylist && currentSong ) {
                            if( activity.audioService.isPlaying() ) {
                                if( activity.audioService.isStreaming() ) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if( activity.audioService.isPaused() ) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the file checks run.
                    int size = activity.playlist.size();
                    updated = false;
                    for( int i = 0; i < size && !isCancelled(); ++i ) {
                        AudioItem songItem = activity.playlist.getItem(i);
                        if( songItem == null ) {
                            continue;
                        }
                        String url = songItem.uri;
                        if( activity.cacheService.isCached(url) ) {
                            item = activity.cacheService.getItem(url);
                            if( item.downloaded ) {
                                available = false;
                                if( useCache ) {
                                    if( activity.cacheService != null ) {
                                        String path = item.fileName;
                                        if( path != null && path.length() > 0 ) {
                                            String fullPath = activity.cacheService.getFilePath(item.fileName);
                                            File file = new File(fullPath);
                                            available = file.exists();
                                        }
                                    }
                                }
                                if( !available ) {
                                    activity.cacheService.setEntryFlag(url, false);
                                    updated = true;
                                }
                            } else if( item.state == CacheItem.CacheState.DOWNLOADED ) {
                                available = false;
                                if( useCache ) {
                                    if( activity.cacheService != null ) {
                                        String path = item.fileName;
                                        if( path != null && path.length() > 0 ) {
                                            String fullPath = activity.cacheService.getFilePath(item.fileName);
                                            File file = new File(fullPath);
                                            available = file.exists();
                                        }
                                    }
                                }
                                if( available ) {
                                    activity.cacheService.setEntryFlag(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if( activity.playlist != null ) {
                AudioCacheService service = activity.cacheService;
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // A cancelled task leaves the list untouched.
            if( !isCancelled() ) {
                if( updated && activity.recycler != null ) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The running cache sync, cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * Settings for the base activity: no custom window color, a toolbar, and not a detail screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private boolean cacheBound = false;

    /**
     * On connect, the service is taken from the binder's reference, the shared cache file is
     * selected, and this screen's own cache file is then merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeFile("Audio621621_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * The runnable given to BlinkHandler flips the elapsed-time text between visible and invisible
     * on each run. Blinking starts on pause, and stopBlink ends it with the text visible.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if( timeCurrentView != null ) {
                if( blinkOn ) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * On connect: take the service, refresh the controls, and start the blink if it is paused on
     * this playlist. If the service holds a non-empty playlist that isSameAs ours, its instance
     * replaces ours and the adapter shows it, so the list follows the player's cursor. If it holds
     * none or an empty one, ours is handed over; another playlist is left in place. Autoplay then
     * follows the same rule as updateAdapter, and the indicators are refreshed from the stored
     * modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateControls();
            if( audioService != null ) {
                if( isPlayingPlaylist() ) {
                    AudioService.PlaybackState state = audioService.getState();
                    if( state == AudioService.PlaybackState.Paused ) {
                        if( blinkHandler != null ) {
                            blinkHandler.start();
                        }
                    }
                }
            }

            if( playlist != null && audioService != null ) {
                Playlist thePlaylist = audioService.getPlaylist();
                if( thePlaylist != null && thePlaylist.size() != 0 ) {
                    boolean samePlaylist = playlist.isSameAs(thePlaylist);
                    if( samePlaylist ) {
                        playlist = thePlaylist;
                        audioService.playerType = 0;
                        audioService.setActive(false);

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if( adapter != null ) {
                            ((PlaylistAdapter)adapter).setPlaylist(thePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setActive(false);
                }
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                if( autoPlayTrack >= 0 ) {
                    if( audioService.isStopped() || (audioService.isPaused() && !match) ) {
                        playIndex(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if( autoPlayPending ) {
                    if( audioService.isStopped() || (audioService.isPaused() && !match) ) {
                        playIndex(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(currentPlayMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * The argument means "playing": true shows pause and hides play, false does the reverse.
     * Playing counts only when the service plays this playlist, so playback of another playlist
     * shows the play button here.
     */
    private void setPlayButtonsVisible(boolean visible) {
        if( visible ) {
            visible = isPlayingPlaylist();
        }

        if( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if( playButton != null ) {
            if( visible ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            if( visible ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to primaryColor and keeps the current drawable; SEQUENTIAL and
     * any other value reset the shuffle icon with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if( shuffleImage != null ) {
            switch( shuffleMode ) {
                case SHUFFLE: {
                    shuffleImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                default: {
                    Resources resources = getResources();
                    shuffleImage.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the repeat icon and differ only
     * by tint, primaryColor against secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if( repeatImage != null ) {
            switch( repeatMode ) {
                case ONE_TRACK: {
                    Resources resources = getResources();
                    repeatImage.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    Resources resources = getResources();
                    repeatImage.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatImage.setColorFilter(color);
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                default: {
                    Resources resources = getResources();
                    repeatImage.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the single cached toast gets the new text and is
     * shown again.
     */
    private void showToast(String toastText) {
        if( toastText != null && toastText.length() > 0 ) {
            if( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if( toast != null ) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The time and title views are found on first use and cached; a missing view makes the setter
     * do nothing.
     */
    private void setTimeTotal(String time) {
        if( timeTotalView == null ) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if( timeTotalView != null ) {
            timeTotalView.setText(time);
        }
    }

    private void setTimeCurrent(String time) {
        if( timeCurrentView == null ) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if( timeCurrentView != null ) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if( trackTitleView != null ) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Does nothing until the elapsed-time view has been found; after that it stops the blink and
     * leaves the text visible.
     */
    private void stopBlink() {
        if( blinkHandler != null && timeCurrentView != null ) {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing what is playing.
     * When the service's playlist differs from the old local one but isSameAs the new one, its
     * current index is kept if it still points at the playing item; otherwise the playing item is
     * looked up in the new list, first as an item, then by uri. A service playlist that is not
     * isSameAs the new one is left untouched. Example: the service's cursor is -1 while it plays
     * item X, which sits at index 2 of the new list, so the new playlist's cursor becomes 2. The
     * playback state is copied over as well.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null ) {
                if( !servicePlaylist.isEqualTo(playlist) ) {
                    if( !servicePlaylist.isSameAs(newPlaylist) ) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if( index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if( currentItem != null ) {
                            index = newPlaylist.indexOf(currentItem);
                            if( index == -1 ) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Every broadcast is dropped unless the service plays this playlist. For STATE_CHANGED,
     * Stopped resets the bar and time and blanks a real title, Playing refreshes everything,
     * Paused shows play and starts the blink, and Preparing shows the new now-playing text; the
     * list then redraws. PlaybackState.valueOf throws when the state extra is missing or is not a
     * state name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( !isPlayingPlaylist() ) {
                return;
            }

            if( "com.mivorio.dev661033.app1068312.broadcast.STATE_CHANGED".equals(action) ) {
                String serviceState = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(serviceState);
                switch( state ) {
                    case Stopped: {
                        if( seekBar == null ) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        setPlayButtonsVisible(false);
                        stopBlink();
                        if( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateControls();
                        setPlayButtonsVisible(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        setPlayButtonsVisible(false);
                        if( blinkHandler != null ) {
                            blinkHandler.start();
                        }
                        break;
                    }
                    case Preparing: {
                        if( audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlink();
                        if( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if( "com.mivorio.dev661033.app1068312.broadcast.POSITION_CHANGED".equals(action) ) {
                // Position updates need a seekBar that has already been looked up; until
                // updateControls has found it, they are dropped.
                if( seekBar != null ) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app1068312.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
            } else if( "com.mivorio.dev661033.app1068312.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                // A missing or empty text shows no_track. When the player is stopped and a real
                // title is showing, the new text is replaced by an empty string, so the title line
                // is blanked.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.NOW_PLAYING_TEXT");

                if( nowPlaying != null && nowPlaying.length() != 0 ) {
                    if( audioService != null ) {
                        AudioService.PlaybackState state = audioService.getState();
                        if( state == AudioService.PlaybackState.Stopped ) {
                            if( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                                nowPlaying = "";
                            }
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if( !"com.mivorio.dev661033.app1068312.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev661033.app1068312.broadcast.ERROR".equals(action) ) {
                // The player's error message replaces the title line; a missing message leaves the
                // title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.ERROR_MESSAGE");
                if( errorMessage != null ) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // neither result needs any action here
            if( "com.mivorio.dev661033.app1068312.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            } else if( "com.mivorio.dev661033.app1068312.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist, keep the stored
     * shuffle and repeat modes, sync the playlist into the service, and refresh the list and the
     * indicators. Only the loaded case also saves the file again and refreshes the controls.
     * PLAYLIST_NOT_LOADED falls back to expanding from resources. Of the error statuses, only
     * ERROR_EXPANDING changes anything, by hiding the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;

            if( "com.mivorio.dev661033.app1068312.Audio621621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Computed before playlist is replaced, so it compares the player's playlist with
                // the one shown until now: the new list is handed over when the player has none or
                // plays the old one.
                boolean autoPlay = audioService != null &&
                            (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlayMode();

                Playlist loadedPlaylist = Audio621621_PlaylistManager.getCurrentPlaylist();
                if( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(currentPlayMode());
                    updateRepeatIndicator(currentRepeatMode());
                    savePlaylistFile();

                    if( autoPlay ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateControls();
                    if( audioService != null ) {
                        if( isPlayingPlaylist() ) {
                            AudioService.PlaybackState playerState = audioService.getState();
                            if( playerState == AudioService.PlaybackState.Paused ) {
                                if( blinkHandler != null ) {
                                    blinkHandler.start();
                                }
                            }
                        }
                    }
                }
            } else if( "com.mivorio.dev661033.app1068312.Audio621621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                expandPlaylist();
            } else if( "com.mivorio.dev661033.app1068312.Audio621621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean playlistsAreSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlayMode();

                Playlist loadedPlaylist = Audio621621_PlaylistManager.getCurrentPlaylist();
                if( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(currentPlayMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if( playlistsAreSame ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                hideRefreshProgress();
            } else if( !"com.mivorio.dev661033.app1068312.Audio621621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev661033.app1068312.Audio621621.PlaylistManager.broadcast.ERROR".equals(action) ) {
                // PlaylistStatus.valueOf throws for a status string that names no PlaylistStatus.
                status = intent.getStringExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.STATUS");
                if( status != null ) {
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch( result ) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing ageInMilliSecs as the file's maximum
     * age. PlaylistManagerReceiver handles the answer: a loaded playlist is adopted, and a
     * not-loaded answer starts an expansion from resources.
     */
    private void loadPlaylistFile(long ageInMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev661033.app1068312.Audio621621.PlaylistManager.action.LOAD", null, this, Audio621621_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME", "Audio621621_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliSecs);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through the static setCurrentPlaylist, not through the
     * intent, so it is set before startService; the intent names only the file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev661033.app1068312.Audio621621.PlaylistManager.action.SAVE", null, this, Audio621621_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME", "Audio621621_playlist.json");
        Audio621621_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Receives results from the asset and local tag readers and fills the owner's track fields for
     * dialog 2. Unlike onTrackInfoReady, it writes the fields directly without posting to the
     * handler.
     */
    static final class TrackInfoCallback implements InfoLoadTask.DialogListener
    {
	final Audio621621 owner;
	final AudioItem audioItem;
	TrackInfoCallback(	final Audio621621 owner,	
						final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	@Override
	public final void onSuccess(ShoutcastInfo info) {
		// Dismisses dialog 3 before dialog 2 is shown with the collected fields.
		owner.removeDialog(3);
		owner.stopGetTrackInfoWorker();
		owner.trackTitle = audioItem.title;
		// Null artist, album or genre values from the tags are copied as null; onPrepareDialog
		// treats null like empty and hides the row.
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album; 	
			owner.trackGenre = info.genre; 	
		}
		else
		{
			owner.trackArtist = ""; 
			owner.trackAlbum = ""; 	
			owner.trackGenre = ""; 			
		}
		// The comment is always reset, whether or not info arrived.
		owner.trackComment = "";
		owner.trackDescription = audioItem.description;	
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	/** Tags that can't be read leave artist, album and genre blank. */
	@Override
	public final void onFailure() {
		onSuccess(null);
	}
	/**
	 * An address error is handled like any failure: the dialog opens with the title and
	 * description only.
	 */
	@Override
	public final void onUpgradeHtmlError(String url) {
		onFailure();
	}
    }
}
