/*
 * Drives a music player screen: it lists a playlist in a RecyclerView, mirrors a bound
 * AudioService in a seek bar, time labels and play/pause buttons, and sends play, pause, stop,
 * next and previous commands to that service as intents. The list is either built at once from
 * resource arrays or, when expandable, loaded, expanded and saved through
 * Audio621619_PlaylistManager, whose results return as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers three local receivers, and
 * onStop undoes both, so code that touches the service must cope with audioService being null.
 * Shuffle and repeat modes persist in shared preferences and are written to both this screen's
 * list and the service's list. Context-menu actions set a track as a system sound after permission
 * checks, share it, cache it, or show its details in a dialog filled by background info tasks.
 */
package com.mivorio.dev661033.app1068312;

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
import android.support.v7.app.AlertDialog;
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

import static com.mivorio.dev661033.app1068312.LocalInfoCallback.firstOf;

public class Audio621619 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, ActivityCallbacks.ResultListener, ActivityCallbacks.StateListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it with the key "material"
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new ActivityHelper();
    /**
     * Resource id handed to AppResources.getAppName when nothing better can be shared; -1 means
     * unset until onCreate asks AppResources for the default.
     */
    int defaultTitleRes;
    private int swatchColor;
    /**
     * The sound request that is waiting on a permission: the code is the context-menu group (1
     * ringtone, 2 notification, 3 alarm) and the argument is the playlist index. Both at -1 means
     * nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingRequestArg;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences on each onStart.
     */
    private PlayMode playbackMode;
    /**
     * Last text put in the title label. It is kept even while the label view is null, is saved in
     * the bundle, and is compared with the no_track string to decide whether the service's
     * now-playing text may overwrite it.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast;
    /**
     * activeColor tints controls that are on or always shown; inactiveColor tints shuffle and
     * repeat while they are off. Both are recomputed by applyToolbarColors.
     */
    private int activeColor;
    private int inactiveColor;
    private AudioService audioService;
    /**
     * audioServiceBound is true only after the connection arrives; audioServiceBinding is true
     * from the bindService call until onStop unbinds. onStop keys the unbind on the second flag,
     * so a bind that has not connected yet is still released.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled by cacheConnection and null until it connects. Cache actions fall back to starting
     * AudioCacheService with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache check; onStop cancels it with interruption and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track-info dialog. onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. The info callbacks fill them and the bundle keeps them,
     * so a recreated screen can show the same dialog; a null or empty value hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to start the matching task, cleared when that task ends or is cancelled, and
     * saved in the bundle so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    InfoLoadTask infoTask;
    /**
     * URL of the last stream whose info fetch reported an HTML upgrade error. It is written by a
     * task callback, hence volatile, and hasNewHtml compares against it.
     */
    volatile String lastBadHtml;
    /**
     * All start true; onCreateContextMenu adds an entry only for a set flag and
     * onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * True when the list is fetched through the playlist manager rather than built from the
     * arrays; it selects the load, save and expand paths and keeps the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * Set when a spinner is asked for before the options menu exists; onCreateOptionsMenu starts
     * the spinner then.
     */
    private boolean startProgressPending;
    private boolean refreshNeeded;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * once, by refreshPlaylistAdapter or onServiceConnected, whichever first has both a list and a
     * service.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkHandler titleBlinker;
    private boolean titleBlinkOn;
    /**
     * Polls the service once a second while it plays; see the constructor.
     */
    private Runnable progressUpdater;
    /**
     * Created in the constructor, on the thread that builds the activity, so runnables posted from
     * task callbacks run on the main thread.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * True only for a launch with no saved state and not from the notification; it makes the first
     * moment with both a list and a service start track 0.
     */
    private boolean freshLaunch;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    /**
     * This screen's list. After onServiceConnected finds a matching list in the service, this
     * field holds the service's own object, so both share one current index.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the menu exists or when refresh is removed;
     * startRefreshing and stopRefreshing act on it only when set.
     */
    private MenuItem refreshItem;
    /**
     * Looked up again in refreshPlaybackUi and cleared in onStop, which also stops the one-second
     * polling at its next run.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared in onStop and playTrackAt, so the next refreshPlaybackUi looks it up and takes the
     * service's now-playing text.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheController pendingCacheTask;
    /**
     * True while the track-info dialog should be shown; it is saved, and set false by the dialog's
     * OK button or cancel.
     */
    boolean showingTrackInfo;

    /**
     * Delegates to the shared helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The superclass reads the parent class names from this string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Every -1 value is an unset marker: no default title yet, no pending sound request, unknown
     * rotation, no autoplay track. The connections, blinker and updater are created once per
     * instance and shared by the lifecycle methods.
     */
    public Audio621619() {
        this.defaultTitleRes = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
        this.playbackMode = PlayMode.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.audioServiceBound = false;
        this.audioServiceBinding = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.titleBlinkOn = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // On connect it takes the service from the binder, refreshes the controls, resumes the
        // pause blink if this list is paused, then reconciles lists: a service with no or an empty
        // list gets this screen's list, a service holding a matching list lends its object to this
        // screen, and a service on another list is left alone.
        this.audioConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder carries the service in serviceRef; the null checks below allow get()
                // to yield null.
                Audio621619.this.audioService = (AudioService)((LocalBinder)iBinder).serviceRef.get();
                Audio621619.this.audioServiceBound = true;
                // Runs before the lists are reconciled, so controls reflect whatever the service
                // holds at this moment.
                Audio621619.this.refreshPlaybackUi();
                // A restart while the track is still paused starts the blink again here, since
                // onStop stopped it.
                if (Audio621619.this.audioService != null && Audio621619.this.isCurrentPlaylist() && Audio621619.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Audio621619.this.titleBlinker != null) {
                        Audio621619.this.titleBlinker.start();
                    }
                }
                if (Audio621619.this.playlist != null && Audio621619.this.audioService != null) {
                    Playlist playlist = Audio621619.this.audioService.getPlaylist();
                    // Handing over the list this way does not start playback; the PLAY intent is
                    // sent only by playTrackAt or the play button.
                    if (playlist == null || playlist.size() == 0) {
                        Audio621619.this.audioService.setPlaylist(Audio621619.this.playlist);
                        // Every handoff in this screen sets playerType to 0, the same value sent
                        // as PLAYER_TYPE when binding.
                        Audio621619.this.audioService.playerType = 0;
                        Audio621619.this.audioService.setActive(false);
                    } else if (Audio621619.this.playlist.isSameAs(playlist)) {
                        // Adopting the service's object means index changes made on either side
                        // are seen by the other, and the adapter is pointed at that same object.
                        Audio621619.this.playlist = playlist;
                        Audio621619.this.audioService.playerType = 0;
                        Audio621619.this.audioService.setActive(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio621619.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // An explicit track from the launch intent wins over the fresh-launch default
                    // of track 0. Each is consumed once, and only when both a list and a service
                    // exist. As in refreshPlaylistAdapter, it plays only while the service is
                    // stopped, or is paused on another list.
                    final boolean mayPlay = Audio621619.this.audioService.isStopped() || (Audio621619.this.audioService.isPaused() && !Audio621619.this.isCurrentPlaylist());
                    if (Audio621619.this.autoPlayTrack >= 0) {
                        if (mayPlay) {
                            Audio621619.this.playTrackAt(Audio621619.this.autoPlayTrack);
                        }
                        Audio621619.this.autoPlayTrack = -1;
                        Audio621619.this.freshLaunch = false;
                    } else if (Audio621619.this.freshLaunch) {
                        if (mayPlay) {
                            Audio621619.this.playTrackAt(0);
                        }
                        Audio621619.this.freshLaunch = false;
                    }
                }
                // Icons are redrawn now because getShuffleMode and getRepeatMode can fall back to
                // the service's modes.
                Audio621619.this.updateShuffleIcon(Audio621619.this.getShuffleMode());
                Audio621619.this.updateRepeatIcon(Audio621619.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the bound flag is cleared: audioService keeps its reference and
                // audioServiceBinding stays set, so onStop still calls unbindService.
                Audio621619.this.audioServiceBound = false;
            }
        };
        // Once connected, the cache service is pointed at the shared cache file and this screen's
        // own cache file is merged into it.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
                cacheBound = true;
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeFile("Audio621619_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // A pending cache task has no service to run against after disconnect, so it is
                // dropped.
                pendingCacheTask = null;
            }
        };
        // Blinks the elapsed-time label, not the title. The first tick hides it with INVISIBLE,
        // which keeps its space so the row does not reflow. The next tick shows it with
        // VISIBLE, and so on. It is started on pause and stopped by stopTitleBlink.
        this.titleBlinker = new BlinkHandler(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (titleBlinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });
        // Each run copies the service position into the seek bar and elapsed label, then posts
        // itself again one second later only while the service plays, so polling ends by itself on
        // pause or stop. A position of -1 means unknown and shows 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // An early return also ends the loop, since no repost happens.
                if (Audio621619.this.audioService == null) {
                    return;
                }
                // seekBar is null after onStop, so a run pending at that time does nothing and
                // does not repost.
                if (Audio621619.this.seekBar != null) {
                    int position = Audio621619.this.audioService.getPosition();
                    if (position != -1) {
                        Audio621619.this.seekBar.setProgress(position);
                        Audio621619.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio621619.this.seekBar.setProgress(position);
                        Audio621619.this.setCurrentTime("0:00");
                    }
                    if (Audio621619.this.audioService.isPlaying()) {
                        Audio621619.this.seekBar.postDelayed(Audio621619.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Title reported to analytics; the screen's toolbar uses the same string resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio621619_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The superclass calls this hook to set the layout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list view, restores saved state, reads the launch extras, then gets
     * the playlist in one of three ways: built at once from arrays, loaded through the manager, or
     * awaited from a manager that is already busy. It ends by fixing volume keys to music, loading
     * an ad and coloring the controls.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio621619_activity_title);
        // The control bar comes from a ViewStub switched to the music_controls layout; the stub is
        // hidden if inflating yields no view.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id set in their own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if still null, since updatePlayPauseButtons fills the same
        // fields lazily.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            // Every control click lands in onClick, which switches on the view id.
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 is the constructor's unset marker, so the default is looked up once per instance.
        if (this.defaultTitleRes == -1) {
            this.defaultTitleRes = AppResources.getDefaultResId(this);
        }
        // True when the screen was saved while an info fetch was pending; together with
        // showingTrackInfo it forces a fresh playlist load below.
        boolean restoredTrackInfo = false;
        if (bundle != null) {
            // Bundle keys must match those written in onSaveInstanceState; missing keys give
            // false, null or 0.
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoredTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before the service connects and refreshes it.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent launchIntent = this.getIntent();
        boolean fromNotification;
        if (launchIntent != null) {
            // Both extras default when absent: -1 means no autoplay track, and false means a
            // normal launch.
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a rotation has a bundle, so false; a tap on the notification sets
        // fromNotification, so false; a first launch from elsewhere gives true.
        this.freshLaunch = (bundle == null && !fromNotification);
        // While the manager is idle, a fetched list loads asynchronously and arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A fixed list is built right here from the
        // resource arrays.
        if (!Audio621619_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio621619_track_types, R.array.Audio621619_track_files);
            if (this.playlistExpandable) {
                // Fetched lists keep the refresh menu item.
                this.refreshNeeded = true;
                long maxAge;
                // A saved file up to one day old is accepted. While the info dialog is open or
                // loading, a max age of 0 forces a fresh load.
                if (!this.showingTrackInfo && !restoredTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0L;
                }
                this.loadPlaylist(maxAge);
            } else {
                // The fixed list is built with the same playlist id that expandPlaylist uses and
                // the same string that onPrepareDialog uses as a fallback asset folder.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio621619/playlist_6";
                final Playlist.PlaylistExpander withTracks = expander.withTracks(this, R.array.Audio621619_track_files, R.array.Audio621619_track_titles, R.array.Audio621619_track_descriptions, R.array.Audio621619_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes are read before the list exists, so they come from preferences.
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.activityClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                // The service may not be bound yet; in that case autoplay waits for
                // onServiceConnected.
                this.refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, its broadcast brings the list. Flags are recomputed only on a cold
            // start; after recreation they come from the bundle.
            if (bundle == null) {
                this.refreshNeeded = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio621619_track_types, R.array.Audio621619_track_files));
            }
            if (Audio621619_PlaylistManager.isExpanding(this)) {
                // If the menu is not created yet, startRefreshing only records the request.
                this.startRefreshing();
            }
        }
        // The volume keys adjust media volume on this screen
        // even when nothing plays.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The display rotation at creation is kept in lastRotation.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // A color of Color.WHITE takes the icon colors from the toolbar theme until a swatch arrives.
        this.applyToolbarColors(Color.WHITE);
    }

    /**
     * Color.WHITE derives the active color from the toolbar theme; any other color is used directly. If
     * the theme attribute is missing, the active color keeps its previous value. Inactive is a
     * dimmed active, or equal to active without a toolbar theme. Shuffle and repeat end up in the
     * inactive color whatever their mode.
     */
    private void applyToolbarColors(final int color) {
        // Example: a white argument with a toolbar theme takes the theme's primary text color; a
        // red argument makes red the active color. Inactive then comes from the theme's secondary
        // text color, with activeColor passed as its second argument.
        if (color == Color.WHITE) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeAttributes(this, themeResId));
            }
        }
        else {
            this.activeColor = color;
        }
        // Inactive starts equal to active so, without a toolbar theme, both colors match instead
        // of keeping an older inactive value.
        this.inactiveColor = this.activeColor;
        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainThemeAttributes(this, themeResId), this.activeColor);
        }
        // Each control is tinted only if present in the inflated layout.
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start inactive here; updateShuffleIcon and updateRepeatIcon retint
        // them by mode.
        final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * A white swatch leaves the controls' background alone. Icon colors are reapplied either way.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        // The swatch is stored and painted behind the control bar.
        if (swatchColor != Color.WHITE) {
            this.swatchColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        // Icons are recolored with the text color the toolbar supplies.
        this.applyToolbarColors(textColor);
    }

    /**
     * Lowercases the type name: "Audio" becomes "audio", so the key is "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the play mode, binds the audio service unless bound or already binding, and registers
     * the three local receivers, each guarded by its field so a repeated onStart registers nothing
     * twice. The final refresh shows the service's state if already connected, or the no-track
     * state otherwise.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // The binding flag is set before bindService so that a second onStart before the
        // connection arrives does not bind again.
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            final Intent intent = new Intent("com.mivorio.dev661033.app1068312.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // The service's state, text, position, track and error broadcasts all arrive through
            // this one filter and AudioServiceReceiver.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app1068312.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app1068312.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app1068312.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app1068312.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app1068312.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            // Results of SetRingtoneService, which setSystemSound starts.
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev661033.app1068312.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.mivorio.dev661033.app1068312.SetRingtoneService.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter3);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Answers from the playlist manager to LOAD, SAVE and EXPAND requests.
            final IntentFilter intentFilter4 = new IntentFilter();
            intentFilter4.addAction("com.mivorio.dev661033.app1068312.Audio621619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.mivorio.dev661033.app1068312.Audio621619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.mivorio.dev661033.app1068312.Audio621619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.mivorio.dev661033.app1068312.Audio621619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.mivorio.dev661033.app1068312.Audio621619.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter4);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Only for fetched lists: refreshes ads and re-reads the manager's last saved status. After an
     * expansion the list is expanded again; after a save it is reloaded from a file up to a day
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio621619_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * The scroll position is saved on every pause so refreshPlaylistAdapter can scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retaining = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves a fetched list unless the manager is already saving or expanding, cancels the cache
     * task, unbinds the service, unregisters all three receivers and clears cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The guard keeps a second save from starting while the manager is still busy with the
        // same file.
        if (this.playlistExpandable && !Audio621619_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.audioServiceBinding) {
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cleared so the next refresh after a restart looks both views up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshing();
        // onServiceConnected blinks again after a restart while the track is still paused.
        this.stopTitleBlink();
    }

    /**
     * The info task is cancelled and pendingItem cleared so no callback reopens a dialog for a
     * destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained for a configuration change; onPause clears it.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is written only when set, so a restore reads null otherwise. The scroll offset
     * is read from the live dialog view only while the dialog shows; otherwise the key is absent
     * and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventKey();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Share is pinned to the toolbar (SHOW_AS_ACTION_ALWAYS) or removed. The refresh item
     * exists only for fetched playlists, and a spinner requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            // The item reference is kept so startRefreshing and stopRefreshing can swap its action
            // view later.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                this.startRefreshing();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens, so changes
     * made with the control buttons show up. Any repeat mode other than ALL_TRACKS and ONE_TRACK
     * checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem shuffleChoice = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatSubMenu.findItem(repeatItemId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Choices set handled to 1; shuffle choices leave it at 0, so the superclass supplies
     * the result. Repeat choices count as handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int handled = 0;
        switch (menuItem.getItemId()) {
            // This screen has no current-track view, so the item only shows a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            }
            // Sends the service's stop action through startService; without a service nothing is
            // sent, but the item still counts as handled.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = 1;
                break;
            }
            // Text comes from the service's now-playing text plus the item URI when the item
            // allows it; failing that, from this list's current item; failing that, from the app
            // name. Example: now-playing "Song A" with a shareable URI u gives listening_to("Song
            // A") followed by a space and u.
            case R.id.share: {
                String shareText = "";
                handled = 1;
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string counts as no text.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[] { nowPlayingText });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildListeningText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppResources.getAppName(this, this.defaultTitleRes) });
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                break;
            }
            case R.id.refresh: {
                handled = 1;
                // The position is saved first because the expanded list ends in
                // refreshPlaylistAdapter, which scrolls back to the saved row.
                this.saveListPosition();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
        }
        return handled != 0 || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when both objects exist and the service holds a list that isSameAs this one; most
     * UI updates and every AudioServiceReceiver broadcast are gated on it.
     */
    private boolean isCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The group id encodes the action and the item id the playlist index; onContextItemSelected
     * switches on the group and uses the id as the index. The track-info entry is added only when
     * the item exists, and the ringtone entry only on a device with telephony.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the item id as the playlist index. Every recognised group
     * returns true, even when its checks made it do nothing; unknown groups and id -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: {
                // Setting a sound first needs write access to system settings; without it the
                // request is parked and the settings screen is offered.
                if (this.ringtoneMenuEnabled) {
                    if (this.hasWriteSettingsPermission()) {
                        this.setSoundWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.hasWriteSettingsPermission()) {
                        this.setSoundWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.hasWriteSettingsPermission()) {
                        this.setSoundWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                // A missing list or item gives a toast instead of a share intent.
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = this.buildListeningText(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[] { AppResources.getAppName(this, this.defaultTitleRes) });
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // The item is parked for onPrepareDialog, which starts the fetch when
                        // dialog 3 shows.
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Download then autoplay: a PLAY intent for the service and a pending LOAD intent for
            // the manager are wrapped in PendingIntents and handed to the cache service, directly
            // if bound, otherwise through a DOWNLOAD intent. Local, missing and live items are
            // skipped.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item == null || !item.isRemote() || item.type.isLive()) {
                        break;
                    }
                    // Each PendingIntent gets a fresh request code from IdGenerator, so the system
                    // does not treat PendingIntents for different tracks as the same one.
                    final int requestCode = IdGenerator.next();
                    final Playlist playlist = this.playlist;
                    final String title = item.title;
                    PendingIntent pendingIntent = null;
                    final Intent playIntent = new Intent("com.mivorio.dev661033.app1068312.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYLIST_MANAGER_PREFIX", Audio621619_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.TITLE", title);
                    }
                    final Intent loadIntent = Audio621619_PlaylistManager.createLoadIntent(this, "Audio621619_playlist.json");
                    // The load intent lets the service reload this list from its file when
                    // playback starts later.
                    playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item.uri, false, true, pendingIntent);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev661033.app1068312.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev661033.app1068312.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev661033.app1068312.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(downloadIntent);
                        }
                        getEventKey();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            }
            // Download without autoplay; the same skip rules as above apply.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item == null || !item.isRemote() || item.type.isLive()) {
                        break;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(item.uri, false);
                    }
                    else {
                        final Intent downloadIntent = new Intent("com.mivorio.dev661033.app1068312.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev661033.app1068312.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                    break;
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; otherwise nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 18: {
                boolean progressReset = false;
                if (this.audioService != null && this.playlist != null) {
                    // When the service plays this list and the track is its current one, the service's
                    // current track is rewound to 0 and the stored progress is reset. Otherwise
                    // only the stored progress is reset, which needs the cache service.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setActive(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        progressReset = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        progressReset = true;
                    }
                    // Rows are redrawn so they show the reset progress.
                    if (progressReset) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                break;
            }
            // Deletes the cached copy, directly if bound or through a DELETE intent otherwise.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.mivorio.dev661033.app1068312.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case 14: {
                this.playTrackAt(itemId);
                getEventKey();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                this.playTrackAt(itemId);
                getEventKey();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 17: {
                // Stop and pause act only when the service plays this list and the index is
                // the current one.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setActive(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setActive(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    break;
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
     * Records the request, then checks storage permission. If granted, the sound is set at once
     * and the request cleared. Otherwise a rationale dialog or a direct request follows, using the
     * menu code as the permission request code so onRequestPermissionsResult can map it back.
     */
    private void setSoundWithPermission(final int pendingRequestCode, final int pendingRequestArg) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestArg = pendingRequestArg;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Any answer but positive drops the request. On positive, it stays
                            // pending until the permission result arrives.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio621619.this.pendingRequestCode = -1;
                                Audio621619.this.pendingRequestArg = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio621619.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio621619.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio621619.this.pendingRequestCode = -1;
                                Audio621619.this.pendingRequestArg = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio621619.this.pendingRequestCode = -1;
                        Audio621619.this.pendingRequestArg = -1;
                    }
                });
            }
            else {
                // Request codes 1 to 3 match the cases in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            // Menu codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
            switch (pendingRequestCode) {
                case 1: {
                    this.setSystemSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setSystemSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setSystemSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Codes 1 to 3 are the sound types recorded by setSoundWithPermission; a denial or an empty
     * result, which the platform gives when the request is interrupted, sets nothing. The pending
     * request is cleared for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Parks the request and shows a rationale; OK opens the system screen for this package's
     * write-settings access with request code 50, and onActivityResult resumes the request from
     * there.
     */
    private void requestWriteSettings(final int pendingRequestCode, final int pendingRequestArg) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestArg = pendingRequestArg;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio621619.this.pendingRequestCode = -1;
                        Audio621619.this.pendingRequestArg = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + "com.mivorio.dev661033.app1068312"));
                        Audio621619.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio621619.this.pendingRequestCode = -1;
                        Audio621619.this.pendingRequestArg = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio621619.this.pendingRequestCode = -1;
                Audio621619.this.pendingRequestArg = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on older releases access counts as granted.
     */
    private boolean hasWriteSettingsPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Called by StreamInfoCallback and by onPrepareDialog for a stream that failed before. Task
     * state is cleared at once; on the main thread the progress dialog is closed and the info
     * dialog filled. With stream info, the title gains the song title and five status lines are
     * built; without it, only the item title is used. Artist, album and year are always blank
     * here.
     */
    void onTrackInfoLoaded(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio621619.this.removeDialog(3);
                    // ShoutcastInfo.none() marks no info and is compared by identity.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.none()) {
                        final String property = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // Example: item "Radio X" with song "Tune" gives "Radio X", two line
                            // separators, then "Tune".
                            Audio621619.this.trackInfoTitle = audioItem.title + property + property + shoutcastInfo.getSongTitle();
                        }
                        else {
                            Audio621619.this.trackInfoTitle = audioItem.title;
                        }
                        // A nonzero streamStatus selects the online text; listener counts and
                        // bitrate follow, one per line.
                        Audio621619.this.trackInfoShoutcast = new StringBuilder()
                                .append(Audio621619.this.getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                                .append(Audio621619.this.getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(property)
                                .append(Audio621619.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(property)
                                .append(Audio621619.this.getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(property)
                                .append(Audio621619.this.getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate))).toString();
                    }
                    else {
                        Audio621619.this.trackInfoTitle = audioItem.title;
                        Audio621619.this.trackInfoShoutcast = "";
                    }
                    Audio621619.this.trackInfoArtist = "";
                    Audio621619.this.trackInfoAlbum = "";
                    Audio621619.this.trackInfoYear = "";
                    Audio621619.this.trackInfoDescription = audioItem.description;
                    // A new result always opens at the top; only a restored dialog scrolls to a
                    // saved offset.
                    Audio621619.this.trackInfoScrollY = 0;
                    Audio621619.this.showingTrackInfo = true;
                    Audio621619.this.showDialog(2);
                    Audio621619.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True when url is non-null and differs from the URL that last failed with an HTML error; a
     * null lastBadHtml makes any non-null url new.
     */
    private boolean hasNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Id 2 is the track-info dialog and id 3 the progress dialog shown while info loads. Dialog
     * 2's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Both closing paths clear the flag, so a later save does not reopen the
                        // dialog.
                        Audio621619.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio621619.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so the next showDialog(3)
                // creates a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio621619.this.infoTask != null) {
                            Audio621619.this.infoTask.cancel(true);
                            Audio621619.this.infoTask = null;
                            Audio621619.this.pendingItem = null;
                            Audio621619.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the track-info dialog. Each section's heading, divider and text are set to GONE
        // when the value is null or empty and shown again otherwise, because the same dialog
        // instance is reused.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    }
                    else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, after layout has given
                        // the scroll view its content height; this happens only when a description
                        // is shown.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio621619.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Starts the task that fits pendingItem: live streams query the stream URL unless it
            // failed before, assets open a descriptor under the playlist folder, and other items
            // read the file at the item's uri. With no pending item the dialog is removed on the
            // next loop pass.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLive()) {
                    if (this.hasNewHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final LocalInfoCallback callback = new StreamInfoCallback(pendingItem);
                        final RemoteInfoTask streamInfoTask = new RemoteInfoTask(callback);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { pendingItem.uri });
                    }
                    else {
                        // A stream that already failed goes straight to the no-info path, so the
                        // dialog shows only title and description.
                        this.onTrackInfoLoaded(pendingItem, ShoutcastInfo.none());
                    }
                    return;
                }
                this.pendingItem = pendingItem;
                final LocalInfoCallback callback2 = new FileInfoCallback(pendingItem);
                if (pendingItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(callback2);
                    this.infoTask = assetInfoTask;
                    try {
                        String assetPath = pendingItem.uri;
                        // Asset paths are relative to the playlist folder. Example: folder "music"
                        // with url "a.mp3" opens "music/a.mp3". A null or empty folder uses the
                        // url as is. Until a restored screen's list is back, the folder is the one
                        // its list is built with.
                        final String folder = (this.playlist != null) ? this.playlist.folder : "Audio621619/playlist_6";
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor, which ends in the catch below.
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                    }
                    catch (IOException ex) {
                        // The fetch is abandoned: task state is cleared, and the dialog removal
                        // and toast are posted to the main thread.
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio621619.this.removeDialog(3);
                                    Toast.makeText(Audio621619.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    return;
                }
                final LocalInfoTask localInfoTask = new LocalInfoTask(callback2);
                this.infoTask = localInfoTask;
                localInfoTask.execute(new String[] { pendingItem.uri });
                return;
            }
            // Removal is posted because this runs while the dialog is being prepared for showing.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio621619.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Request 50 comes from requestWriteSettings. Access is rechecked rather than read from
     * resultCode; if granted and a request is pending, setSoundWithPermission resumes it and then
     * checks storage permission. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.hasWriteSettingsPermission()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True unless the device reports PHONE_TYPE_NONE. A missing TelephonyManager counts as a
     * phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * index is a playlist position and ringtoneType a RingtoneManager type. The checks run in
     * order: storage mounted, playlist present, valid index, not a live stream, and a phone for
     * ringtones. Each failure ends in a toast. The service reports back by broadcast.
     */
    private void setSystemSound(final int index, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                // An index outside the list leaves item null and ends in the could-not-get-item
                // toast.
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the ringtone type,
                    // and answers with RINGTONE_SET or ERROR.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev661033.app1068312.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev661033.app1068312.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev661033.app1068312.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the ringtone, notification and alarm types; any other value throws.
     */
    private String getSoundTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
    }

    /**
     * Compares with the value of Environment.MEDIA_MOUNTED; read-only media counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Formats "title (artist, album, year)" with only the parts present, appends the URI when the
     * item allows sharing it, and wraps the result in listening_to. Example: title "Song", artist
     * "Band", no album, year "1999" gives "Song (Band, 1999)". Without a title the text is the URI
     * alone, or empty.
     */
    private String buildListeningText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String label = audioItem.title;
            if (label != null && label.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }
                if (audioItem.shouldShareUrl()) {
                    text = label;
                    if (label.length() > 0) {
                        text = label + " ";
                    }
                    text += audioItem.uri;
                }
                else {
                    text = label;
                }
            }
            else {
                final String url = audioItem.uri;
                text = "";
                if (url != null) {
                    text = "";
                    if (url.length() > 0) {
                        text = audioItem.uri;
                    }
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { text });
    }

    /**
     * play hands this list to the service starting at its current index, or 0 without a list;
     * pause and stop send the service's actions; prev and next go to the service while it plays
     * this list, and otherwise only move this list's index and redraw rows. The last two buttons
     * toggle shuffle and cycle repeat OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for
     * each step.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev661033.app1068312.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                }
            }
            else {
                if (id == R.id.pause) {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                else if (id == R.id.stop) {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                else if (id == R.id.prev) {
                    if (this.isCurrentPlaylist()) {
                        // isCurrentPlaylist being true guarantees audioService is non-null here.
                        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    }
                    else if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else if (id == R.id.next) {
                    if (this.isCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    }
                    else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else if (id == R.id.indicator_shuffle) {
                    // Any mode other than SEQUENTIAL counts as on, so the tap turns it off.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                }
                else if (id == R.id.indicator_repeat) {
                    final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Swaps the refresh item for a progress view; before the menu exists it only records the
     * request, which onCreateOptionsMenu carries out.
     */
    private void startRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.action_refresh_progress);
            this.startProgressPending = false;
        }
        else {
            this.startProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared either way, so a later menu creation does not restart a finished
     * spinner.
     */
    private void stopRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressPending = false;
    }

    /**
     * Re-reads the seek bar and mirrors the service. If this list is the service's, it sets range,
     * position, labels and the drag listener, and starts polling while playing; otherwise it
     * disables the bar, resets both labels to 0:00, shows no_track and stops the blink.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is overwritten only when the label was not looked up yet, there is
                    // no text, or it shows no_track, so an error message or stream text already
                    // shown is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown and is shown as 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it plays this list; the elapsed label
                // follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio621619.this.audioService != null) {
                            if (Audio621619.this.isCurrentPlaylist()) {
                                Audio621619.this.audioService.seekTo(progress);
                            }
                            Audio621619.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                // Rows are redrawn so they reflect that the service is not playing this list.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its list, scrolls to the saved row, then
     * handles autoplay when both a list and a service exist. Without either, autoPlayTrack and
     * freshLaunch stay set for onServiceConnected; with no autoplay and no fresh launch it returns
     * without further change.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // This activity is passed in three argument positions; it implements the adapter's
            // click and context-menu listener interfaces.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio621619));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Autoplay fires only while the service is stopped, or is paused on another
                // list. A service paused on this list is left as is. autoPlayTrack is cleared
                // either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if (this.freshLaunch) {
                final boolean sameAs2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs2)) {
                    this.playTrackAt(0);
                }
            }
            else {
                return;
            }
            // Reached only after an autoplay or fresh-launch decision, so each happens at most
            // once.
            this.freshLaunch = false;
        }
    }

    /**
     * maxAge is the maximum age in milliseconds of a saved file to accept; 0 accepts none.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev661033.app1068312.Audio621619.PlaylistManager.action.LOAD", null, this, Audio621619_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME", "Audio621619_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * The list travels in the manager's static slot, since the SAVE intent names only the file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev661033.app1068312.Audio621619.PlaylistManager.action.SAVE", null, this, Audio621619_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME", "Audio621619_playlist.json");
        Audio621619_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Publishes a list built from ids and modes without the withTracks step, passes the resource
     * array ids so the manager can build the tracks, asks it to save afterwards, and shows the
     * spinner. The manager answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev661033.app1068312.Audio621619.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio621619_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio621619/playlist_6";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio621619_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621619_track_files);
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621619_track_titles);
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621619_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621619_track_types);
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME", "Audio621619_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshing();
    }

    /**
     * The list index moves first, even when no item is found. Only if the adapter has an item at
     * that position and the service exists is the list handed over and PLAY sent with the index.
     * If the service is not bound yet it is bound with the same intent; otherwise the controls are
     * refreshed.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(currentIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setActive(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app1068312.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Cleared so refreshPlaybackUi, directly or after connecting, takes the service's
            // now-playing text.
            this.trackTitleView = null;
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE as enum constant names.
     */
    private SharedPreferences getPlayerPrefs() {
        return this.getSharedPreferences("com.mivorio.dev661033.app1068312.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, this list, the icon and preferences, in that order; commit
     * writes synchronously. A null or empty message, as passed by the options menu, shows no
     * toast.
     */
    private void applyRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences playerPrefs = this.getPlayerPrefs();
        if (playerPrefs != null) {
            final SharedPreferences.Editor edit = playerPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Shuffles this list when shuffle is turned on, then shuffles the service's list only if its
     * order differs from this one's. When both fields hold the same object the orders match, so
     * the shared list is not shuffled twice.
     */
    private void applyShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                if (this.playlist != null) {
                    reshuffle = !playlist.hasSameOrder(this.playlist);
                }
                if (reshuffle) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences playerPrefs = this.getPlayerPrefs();
        if (playerPrefs != null) {
            final SharedPreferences.Editor edit = playerPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * getSavedRepeatMode yields OFF when nothing is saved, so the list and service fallbacks run
     * only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preferences first, with SEQUENTIAL as the saved default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences playerPrefs = this.getPlayerPrefs();
        Playlist.RepeatMode off = null;
        if (playerPrefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a constant of the
            // enum.
            off = Playlist.RepeatMode.valueOf(playerPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return off;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences playerPrefs = this.getPlayerPrefs();
        Playlist.ShuffleMode sequential = null;
        if (playerPrefs != null) {
            sequential = Playlist.ShuffleMode.valueOf(playerPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return sequential;
    }

    /**
     * Scrolls to the first row saved by saveListPosition, or row 0 when nothing is saved.
     */
    private void restoreListPosition() {
        int index = 0;
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row together with the list state and current index.
     * NO_POSITION (-1), as when no row is fully visible, is stored as 0.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                // Created once with empty text; later calls only change the text and show it
                // again.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Each label setter looks its view up lazily, so it also works before or after the view fields
     * are cleared.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the label is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Stops the blinker and forces the label visible, so a blink stopped in its hidden phase does
     * not leave the label invisible. Nothing happens until currentTimeView has been looked up.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pause shows only while this list is playing; otherwise play shows. The other button is GONE.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = false;
        if (playing && this.isCurrentPlaylist()) {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; every other mode sets the shuffle
     * drawable and tints it inactive.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
     * tinted active; OFF and any other mode show the plain drawable tinted inactive.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * False without a cache service or a file name; otherwise checks on disk that the path the
     * service gives for the name exists. CacheSyncTask calls it from its worker thread.
     */
    private boolean hasCachedFile(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the service, carrying over the service's current track and state when it plays the same list.
    private void syncServicePlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                // When the service's list isEqualTo this screen's list, the index is left alone
                // and only the state is copied. Otherwise the service's list must be isSameAs the
                // incoming one, or nothing is handed over.
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSameAs(playlist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current; otherwise that item is searched in the new list, first
                    // as an item and then by URI. Example: index 2 holds A and the current item is
                    // A, so 2 is used; if the current item is B, indexOf(B) is used instead.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list leaves the new list's own index in
                    // place.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Drops every broadcast unless the service plays this list. STATE_CHANGED updates buttons,
     * blink and seek bar by state and then redraws the rows; POSITION_CHANGED moves the bar;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio621619.this.isCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev661033.app1068312.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing: {
                        // A full refresh sets the duration and restarts the one-second polling.
                        Audio621619.this.refreshPlaybackUi();
                        Audio621619.this.updatePlayPauseButtons(true);
                        Audio621619.this.stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        Audio621619.this.updatePlayPauseButtons(false);
                        if (Audio621619.this.titleBlinker != null) {
                            // Paused blinks the elapsed label until playback resumes or stops.
                            Audio621619.this.titleBlinker.start();
                            break;
                        }
                        break;
                    }
                    case Stopped: {
                        if (Audio621619.this.seekBar == null) {
                            Audio621619.this.seekBar = (SeekBar)Audio621619.this.findViewById(R.id.seekbar);
                        }
                        if (Audio621619.this.seekBar != null) {
                            Audio621619.this.seekBar.setProgress(0);
                        }
                        Audio621619.this.setCurrentTime("0:00");
                        Audio621619.this.updatePlayPauseButtons(false);
                        Audio621619.this.stopTitleBlink();
                        // A real title is blanked on stop, but the no_track text is left as it is.
                        if (Audio621619.this.statusText != null && !Audio621619.this.statusText.equals(Audio621619.this.getString(R.string.no_track))) {
                            Audio621619.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    case Preparing: {
                        if (Audio621619.this.audioService != null) {
                            Audio621619.this.setTrackTitle(Audio621619.this.audioService.getNowPlayingText());
                        }
                        Audio621619.this.updatePlayPauseButtons(true);
                        Audio621619.this.stopTitleBlink();
                        if (Audio621619.this.seekBar != null) {
                            Audio621619.this.seekBar.setProgress(0);
                        }
                        Audio621619.this.setCurrentTime("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio621619.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev661033.app1068312.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio621619.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev661033.app1068312.extra.SEEK_POSITION", 0);
                    Audio621619.this.seekBar.setProgress(position);
                    Audio621619.this.setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev661033.app1068312.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio621619.this.getString(R.string.no_track);
                }
                else if (Audio621619.this.audioService != null && Audio621619.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio621619.this.statusText != null && !Audio621619.this.statusText.equals(Audio621619.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio621619.this.setTrackTitle(nowPlayingText);
            }
            else {
                if ("com.mivorio.dev661033.app1068312.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                if ("com.mivorio.dev661033.app1068312.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio621619.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app1068312.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else {
                "com.mivorio.dev661033.app1068312.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED take the manager's static playlist, keep this screen's modes, sync it
     * with the service and redraw; LOADED also saves the list back and refreshes playback.
     * NOT_LOADED falls back to expanding, and an ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev661033.app1068312.Audio621619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced, so the comparison uses the old list.
                // Example: a service holding another screen's list gives false and keeps its list;
                // a service with no list gives true.
                if (Audio621619.this.audioService == null
                        || Audio621619.this.audioService.getPlaylist() != null && !Audio621619.this.audioService.getPlaylist().isSameAs(Audio621619.this.playlist)) {
                    updateService = false;
                }
                // Modes are read before the swap and written onto the new list, so a loaded file
                // does not change the user's choice.
                final Playlist.RepeatMode repeatMode = Audio621619.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio621619.this.getShuffleMode();
                final Playlist loaded = Audio621619_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio621619.this.playlist = loaded;
                    Audio621619.this.playlist.repeatMode = repeatMode;
                    Audio621619.this.playlist.shuffleMode = shuffleMode;
                    Audio621619.this.syncServicePlaylist(Audio621619.this.playlist);
                    Audio621619.this.refreshPlaylistAdapter();
                    Audio621619.this.updateShuffleIcon(Audio621619.this.getShuffleMode());
                    Audio621619.this.updateRepeatIcon(Audio621619.this.getRepeatMode());
                    Audio621619.this.savePlaylist();
                    if (updateService) {
                        Audio621619.this.audioService.setPlaylist(Audio621619.this.playlist);
                        Audio621619.this.audioService.playerType = 0;
                    }
                    Audio621619.this.refreshPlaybackUi();
                    // A paused track that belongs to the new list resumes blinking.
                    if (Audio621619.this.audioService != null && Audio621619.this.isCurrentPlaylist()
                            && Audio621619.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio621619.this.titleBlinker != null) {
                            Audio621619.this.titleBlinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev661033.app1068312.Audio621619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file the list is rebuilt by expanding.
                Audio621619.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev661033.app1068312.Audio621619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio621619.this.audioService == null
                        || Audio621619.this.audioService.getPlaylist() != null && !Audio621619.this.audioService.getPlaylist().isSameAs(Audio621619.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio621619.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio621619.this.getShuffleMode();
                final Playlist expanded = Audio621619_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio621619.this.playlist = expanded;
                    Audio621619.this.playlist.repeatMode = repeatMode;
                    Audio621619.this.playlist.shuffleMode = shuffleMode;
                    Audio621619.this.syncServicePlaylist(Audio621619.this.playlist);
                    Audio621619.this.refreshPlaylistAdapter();
                    Audio621619.this.updateShuffleIcon(Audio621619.this.getShuffleMode());
                    Audio621619.this.updateRepeatIcon(Audio621619.this.getRepeatMode());
                    if (updateService) {
                        Audio621619.this.audioService.setPlaylist(Audio621619.this.playlist);
                        Audio621619.this.audioService.playerType = 0;
                    }
                }
                // The spinner stops even when the manager supplied no list.
                Audio621619.this.stopRefreshing();
                return;
            }
            if (!"com.mivorio.dev661033.app1068312.Audio621619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev661033.app1068312.Audio621619.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the STATUS extra names no PlaylistStatus.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio621619.this.stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Bridges info tasks to this screen; each instance holds the item it was made for. An HTML
     * upgrade error records the URL in lastBadHtml, so later requests for that stream skip the
     * fetch, and then runs onFailure.
     */
    abstract class LocalInfoCallback implements InfoLoadTask.DialogListener {

        protected final AudioItem item;

        public LocalInfoCallback(AudioItem audioItem) {
            this.item = audioItem;
        }

        @Override
        public abstract void onFailure();

        @Override
        public abstract void onSuccess(ShoutcastInfo shoutcastInfo);

        @Override
        public void onUpgradeHtmlError(String url) {
            Audio621619.this.lastBadHtml = url;
            onFailure();
        }
    }

    /**
     * Both outcomes show the info dialog; a failure shows only the item's title and description.
     */
    class StreamInfoCallback extends LocalInfoCallback {
        public StreamInfoCallback(AudioItem audioItem) {
            super(audioItem);
        }

        @Override
        public void onFailure() {
            onTrackInfoLoaded(this.item, ShoutcastInfo.none());
        }

        @Override
        public void onSuccess(ShoutcastInfo shoutcastInfo) {
            onTrackInfoLoaded(this.item, shoutcastInfo);
        }
    }

    /**
     * A failure only closes the progress dialog, with no info dialog or toast; a success fills the
     * dialog from the tags that were read.
     */
    class FileInfoCallback extends LocalInfoCallback {
        public FileInfoCallback(AudioItem audioItem) {
            super(audioItem);
        }

        @Override
        public void onFailure() {
            Audio621619.this.infoTask = null;
            Audio621619.this.pendingItem = null;
            if (Audio621619.this.handler != null) {
                Audio621619.this.handler.post(new Runnable(){
                    @Override
                    public final void run() {
                        Audio621619.this.removeDialog(3);
                    }
                });
            }
        }

        @Override
        public void onSuccess(ShoutcastInfo shoutcastInfo) {
            Audio621619.this.infoTask = null;
            Audio621619.this.pendingItem = null;
            if (Audio621619.this.handler != null) {
                Audio621619.this.handler.post(new Runnable(){
                    @Override
                    public final void run() {
                        Audio621619.this.removeDialog(3);
                        // Artist, album and year are the tags that were read; an empty tag falls
                        // back to the item this callback holds, as do the title and description.
                        Audio621619.this.trackInfoTitle = FileInfoCallback.this.item.title;
                        Audio621619.this.trackInfoArtist = firstOf(shoutcastInfo.artist, FileInfoCallback.this.item.artist);
                        Audio621619.this.trackInfoAlbum = firstOf(shoutcastInfo.album, FileInfoCallback.this.item.album);
                        Audio621619.this.trackInfoYear = firstOf(shoutcastInfo.year, FileInfoCallback.this.item.year);
                        Audio621619.this.trackInfoShoutcast = "";
                        Audio621619.this.trackInfoDescription = FileInfoCallback.this.item.description;
                        Audio621619.this.trackInfoScrollY = 0;
                        Audio621619.this.showingTrackInfo = true;
                        Audio621619.this.showDialog(2);
                    }
                });
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player's state.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be set before execute; doInBackground reads the activity's fields from the worker
         * thread.
         */
        Audio621619 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // The storage and download policies are read once per run.
                boolean storageAvailable = ConnectionPolicy.isStorageAvailable();
                boolean downloadAllowed = ConnectionPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands as the current
                    // item, so no item is treated as the one playing.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so onStop's cancel(true) ends it
                    // between items.
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A set downloaded flag whose file is gone, or whose storage is
                                // unavailable, is cleared. A clear flag with state DOWNLOADED is
                                // set when the file exists, and otherwise the state goes back to
                                // NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setEntryFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setEntryFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when allowed, but only remote,
                                // non-live ones.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets its state from the player: STREAMING
                            // or PLAYING while playing, PAUSED while paused; in any other player
                            // state the item is left unchanged.
                            if (isCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setEntryFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setEntryFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boolean is boxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only when the run was not cancelled and changed a cache entry.
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
