/*
 * Shows one playlist of audio tracks as a list under a playback bar, and drives a bound
 * AudioService from it. onStart binds the service and registers local broadcast receivers, and
 * onStop undoes both. The service reports state, position, now-playing text and errors through
 * AudioServiceReceiver, and Audio621624_PlaylistManager reports load and expand results through
 * PlaylistManagerReceiver. The playlist is built at once from resource arrays, or, when those
 * arrays make it expandable, is loaded from or expanded into a JSON file by the manager service.
 * Shuffle and repeat modes are kept in shared preferences and applied to both the activity's
 * playlist and the service's playlist. A per-row context menu sets a track as a phone sound after
 * a settings and storage permission flow, shares it, or opens a track info dialog filled by a
 * background task.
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
import android.support.v7.app.AlertDialog;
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
import java.util.concurrent.TimeUnit;

/**
 * The list adapter reports row clicks and context-menu requests back through the PlaylistAdapter
 * interfaces. View clicks on the playback bar arrive through onClick and are routed by view id.
 */
public class Audio621624 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener, ActivityCallbacks.ResultListener, ActivityCallbacks.StateListener
{
	private static boolean enabled = true;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" key.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio621624_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Obtained in onCreate, before onStart registers the three receivers with it; onStop
	 * unregisters them through the same instance.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * These views are looked up lazily and cached. playTrack and onStop set titleView to null and
	 * onStop sets seekBar to null, so the next lookup fetches them again from the current layout.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * serviceBound is set only once the connection callback runs. serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind a second time while a bind is pending, and
	 * onStop calls unbindService only when a bind was started.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private AudioService audioService;
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is the service's local binder. Its reference may yield null, which is why
			// every later use of audioService checks for null.
			LocalBinder localBinder = (LocalBinder) binder;
			audioService = (AudioService) localBinder.serviceRef.get();
			serviceBound = true;

			// The bar is refreshed before any auto-play, so it first shows what the service is
			// already doing.
			updatePlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				// A paused service keeps the position label steady instead of blinking.
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					stopBlinking();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist gets this one without starting playback. A service
				// already on the same playlist has its instance adopted here, so the current index
				// and state live in one object shared by the service and the list.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setActive(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 0;
					audioService.setActive(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						// The adapter must point at the adopted instance, or the rows would read
						// the index from the old object.
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// This is computed after the possible swap above, so it is true whenever the
				// service now holds this playlist.
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// A track index from the launching intent wins over autoStart. Either is tried
				// only when the service is stopped, or paused on a different playlist. For
				// example, paused on this playlist means nothing is played, while paused on
				// another playlist means this track starts. Both flags are cleared, so a later
				// reconnect does not replay.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStart = false;
				}
				else if (autoStart)
				{
					if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
					{
						playTrack(0);
					}
					autoStart = false;
				}
			}

			// The indicators are redrawn after the service is known, because getShuffleMode and
			// getRepeatMode can fall back to it.
			updateShuffleButton(getShuffleMode());
			updateRepeatButton(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			LocalBinder localBinder = (LocalBinder) binder;
			// The cache service hands itself over the same way as the audio service, through a
			// LocalBinder reference.
			cacheService = (AudioCacheService) localBinder.serviceRef.get();
			cacheBound = true;

			// The shared cache file is selected first, then this screen's own cache file is merged
			// into it.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeFile("Audio621624_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheController = null;
		}
	};

	private CacheController cacheController;

	/**
	 * The playlist on screen. It can be replaced by the service's instance in onServiceConnected,
	 * or by the manager's loaded or expanded playlist in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * Resolved once in onCreate. The share actions use it to name the app when no track text is
	 * available.
	 */
	int defaultTitleRes = -1;
	/**
	 * The last text written to the title label, even when the label was missing. It is saved
	 * across recreation and compared with the no_track string to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;

	/**
	 * The pending sound request code and row index survive the permission dialogs and the settings
	 * screen round trip; -1 means nothing is pending. Every exit path of the flow resets both to
	 * -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * A single Toast is kept and its text replaced, so rapid shuffle or repeat toggles update one
	 * message instead of queuing several.
	 */
	private Toast toast = null;
	/**
	 * Codes 1 to 3 serve both as runtime-permission request codes and as the pendingRequestCode
	 * selecting the sound type. Code 50 marks the return from the system write-settings screen in
	 * onActivityResult.
	 */
	private static final int REQUEST_PERMISSION_FOR_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSION_FOR_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * True when the track arrays need the playlist manager. It decides whether a refresh action is
	 * shown, whether onStop saves the playlist, and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification. It is cleared after the
	 * first playback attempt, so rotating the screen or returning from the notification never
	 * restarts playback.
	 */
	private boolean autoStart;
	/**
	 * Set when the framework asks for a non-configuration instance, and cleared again in onPause.
	 */
	private boolean retainingInstance;

	private int toolbarColor;

	/**
	 * Defaults only until applyToolbarColors, called at the end of onCreate, replaces them from
	 * the toolbar theme.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio621624_activity_title);
		// The playback bar is a ViewStub that is filled with music_controls. With NO_ID, the
		// inflated root keeps the id its own layout gives it instead of taking one from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			// If inflation yields nothing, the stub is hidden so it takes no space.
			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayButtons toggles their
		// visibility on every state change.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// The prev, next, shuffle and repeat buttons are not cached. They share this activity as
		// click listener, and onClick tells them apart by view id.
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The rows never change the list's size, which allows the RecyclerView to skip
		// re-measuring itself on adapter updates.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleRes == -1)
		{
			defaultTitleRes = AppResources.getDefaultResId(this);
		}

		if (savedInstanceState != null)
		{
			// This restores the track info dialog's fields, so a dialog that was open or being
			// fetched can be rebuilt after recreation.
			infoLoaded = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			itemTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackTitle = savedInstanceState.getString("TrackInfoSong");
			trackExtra = savedInstanceState.getString("TrackInfoShoutcast");
			itemUrl = savedInstanceState.getString("TrackInfoUrl");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// The restored title is shown at once, before the service connects and may replace
				// it.
				setTrackTitle(statusText);
			}

			// These flags restore a refresh spinner that was requested before the options menu
			// existed.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no track was requested. refreshAdapter and onServiceConnected both try the
			// requested track once and then reset this to -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoStart = savedInstanceState == null && !fromNotification;

		// While the manager is already loading or expanding, the playlist is not built here; it
		// arrives later through PlaylistManagerReceiver.
		if (!Audio621624_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Audio621624_track_types, R.array.Audio621624_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// An expandable playlist is loaded from the JSON file if it is at most one day old
				// (86,400,000 ms). With track info shown or pending, maxAge becomes 0 instead.
				long maxAge = TimeUnit.DAYS.toMillis(1);
				if (infoLoaded || pendingItem != null)
				{
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// A plain playlist is built synchronously from the four resource arrays. It
				// carries the current shuffle and repeat modes and this class's name, then goes
				// straight to the adapter.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio621624/playlist_5";
				Playlist.PlaylistExpander resourceExpander = expander.withTracks(this,
						R.array.Audio621624_track_files,
						R.array.Audio621624_track_titles,
						R.array.Audio621624_track_descriptions,
						R.array.Audio621624_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		}
		else
		{
			// On a fresh launch, expandability is worked out here. After recreation, the value
			// restored from the saved state is kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio621624_track_types, R.array.Audio621624_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio621624_PlaylistManager.isExpanding(this))
			{
				// If the options menu does not exist yet, startRefresh only records that a spinner
				// is wanted; onCreateOptionsMenu shows it later.
				startRefresh();
			}
		}

		// The hardware volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			// The current screen rotation is recorded here; it stays -1 when no display is
			// available.
			rotation = display.getRotation();
		}

		// WHITE means no swatch colour yet, so the text and icon colours are taken from the
		// toolbar theme.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Derives primaryColor and secondaryColor, then tints the playback bar with them. Play, pause,
	 * prev, next, the title and both time labels use primary. The shuffle and repeat indicators
	 * use secondary, their look when off. A WHITE argument takes primary from the toolbar theme's
	 * text colour; any other colour becomes primary itself.
	 */
	private void applyToolbarColors(int currentToolbarColor)
	{
		if (currentToolbarColor == Color.WHITE)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeAttributes(this, themeId));
			}
		}
		else
		{
			primaryColor = currentToolbarColor;
		}

		secondaryColor = primaryColor;
		// Secondary is derived from the theme relative to primary. Without a toolbar theme it
		// simply equals primary.
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainThemeAttributes(this, themeId), primaryColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(primaryColor);
		}

		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setTextColor(primaryColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
		{
			timeTotalView.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int currentToolbarColor)
	{
		// Only a real swatch colour (not WHITE) repaints the playback bar's background. Text
		// colours are then derived from the current toolbar colour in either case.
		if (swatchColor != Color.WHITE)
		{
			toolbarColor = swatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(currentToolbarColor);
	}

	private static String getEventName()
	{
		// This returns "audio_event", the lower-cased activity type plus a suffix.
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Handles the audio service's local broadcasts. Every broadcast is ignored while the service
	 * holds a different playlist, so playback started from another screen never changes this bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("com.mivorio.dev661033.app1068312.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; valueOf throws otherwise.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					case Stopped:
					{
						// A Stopped state can arrive before updatePlaybackUi has looked up the
						// seek bar, so the lookup is done here too.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						startBlinking();
						// The title is cleared after a stop unless it already shows the no-track
						// message, which is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Preparing:
					{
						// While preparing, the pause button and the now-playing text are shown at
						// once, and the position is held at 0:00 until playback starts.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						startBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						break;
					}
					case Playing:
					{
						// updatePlaybackUi also sets the bar's maximum and starts the one-second
						// progress updates.
						updatePlaybackUi();
						updatePlayButtons(true);
						startBlinking();
						break;
					}
					case Paused:
					{
						updatePlayButtons(false);
						// When paused, blinking stops so the frozen position stays readable.
						stopBlinking();
						break;
					}
					default:
						break;
				}
				// Each row shows its track's playback state, so the whole list is redrawn after
				// every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev661033.app1068312.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped until the seek bar has been looked up.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app1068312.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev661033.app1068312.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no-track message. A non-empty text
				// sent while the service is stopped blanks the title instead, unless the title
				// already reads no-track. For example, "Song" arriving after a stop turns a title
				// of "Old song" into an empty title.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev661033.app1068312.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app1068312.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a broadcast without a message leaves the
				// title unchanged.
				String message = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's set and error actions, and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev661033.app1068312.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev661033.app1068312.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private CacheSyncTask saveTask;

	/**
	 * Reconciles the cache service's entries for each row with the files on disk and with what the
	 * audio service is playing, off the UI thread. It returns whether any row changed;
	 * onPostExecute then redraws the list on the UI thread unless the task was cancelled. onStop
	 * cancels the task held in saveTask.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, because doInBackground dereferences it straight away.
		 */
		Audio621624 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean refreshAdapter = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Storage availability and download permission are read once per run, so every row
				// is judged by the same policy.
				boolean keepCached = ConnectionPolicy.isStorageAvailable();
				boolean allowDownloads = ConnectionPolicy.isDownloadAllowed();
				if (activity.audioService != null)
				{
					// When the service is on another playlist, rows are compared with
					// AudioItem.empty() instead of the service's current item.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// The loop checks isCancelled on each row, so a cancel from onStop ends it
					// between rows.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
						{
							continue;
						}
						String audioUri = audioItem.uri;
						boolean isCurrentTrack = audioItem.matches(currentItem);
						if (activity.cacheService.isCached(audioUri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(audioUri);
							if (cacheItem.downloaded)
							{
								// An entry flagged as downloaded stays flagged only while storage
								// is available and a non-empty file name points at an existing
								// file. Otherwise the flag is cleared and the list is marked for
								// redraw.
								boolean cacheMatches = keepCached
										&& activity.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
								if (!cacheMatches)
								{
									activity.cacheService.setEntryFlag(audioUri, false);
									refreshAdapter = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// An entry in the DOWNLOADED state without the flag gets the flag
								// when its file is present, or is reset to NONE when it is not.
								boolean cacheMatches = keepCached
										&& activity.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
								if (cacheMatches)
								{
									activity.cacheService.setEntryFlag(audioUri, true);
								}
								else
								{
									activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
								}
								refreshAdapter = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries start downloading only when downloads are allowed,
							// and only for remote, non-live items.
							if (allowDownloads && state == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isRemote() && !audioItem.type.isLive())
								{
									activity.cacheService.download(audioItem.uri, false);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentTrack))
							{
								activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
								refreshAdapter = true;
							}
						}
						// The service's current track mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. In any other service state the row
						// is skipped and does not mark a redraw.
						if (isCurrentPlaylist && isCurrentTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
							}
							else
							{
								continue;
							}
							refreshAdapter = true;
						}
					}
				}
				else
				{
					// Without the audio service, only file presence is reconciled. Rows whose
					// state needs no change continue without marking a redraw.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String audioUri = item.uri;
						if (activity.cacheService.isCached(audioUri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(audioUri);
							if (cacheItem.downloaded)
							{
								boolean cacheMatches = keepCached
										&& activity.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
								if (cacheMatches)
								{
									continue;
								}
								activity.cacheService.setEntryFlag(audioUri, false);
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean cacheMatches = keepCached
										&& activity.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
								if (cacheMatches)
								{
									activity.cacheService.setEntryFlag(audioUri, true);
								}
								else
								{
									activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
								}
							}
							else
							{
								continue;
							}
							refreshAdapter = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return refreshAdapter;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The background result is always a Boolean, so this cast holds.
			boolean refreshAdapter = (Boolean) result;
			if (!isCancelled())
			{
				if (refreshAdapter && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Handles the playlist manager's local broadcasts: a load or expand result replaces the shown
	 * playlist, a failed load starts an expansion, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String statusString;
			if ("com.mivorio.dev661033.app1068312.Audio621624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced, so the comparison is made against the
				// old playlist. A service with no playlist also counts as a match.
				boolean currentPlaylistMatches = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				// The shuffle and repeat modes in force before the reload are reapplied, so a
				// loaded file never overrides the user's current choice.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio621624_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// syncPlaylist runs before refreshAdapter, so the rows are drawn with the
					// current index taken from the service.
					syncPlaylist(playlist);
					refreshAdapter();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());

					// The loaded playlist is written back with the reapplied modes.
					savePlaylistState();

					if (currentPlaylistMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							stopBlinking();
						}
					}
				}
			}
			else if ("com.mivorio.dev661033.app1068312.Audio621624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The manager found nothing to load, so the playlist is rebuilt from the track
				// arrays instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app1068312.Audio621624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the load case, but without savePlaylistState, because the expand request
				// already asks the manager to save. The spinner stops even if no playlist came
				// back.
				boolean currentPlaylistMatches = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio621624_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncPlaylist(playlist);
					refreshAdapter();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());

					if (currentPlaylistMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefresh();
			}
			else if ("com.mivorio.dev661033.app1068312.Audio621624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app1068312.Audio621624.PlaylistManager.broadcast.ERROR".equals(action))
			{
				statusString = intent.getStringExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws if the status string names no PlaylistStatus constant. Only
					// an expansion error stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefresh();
							break;
						}
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_SAVING:
						{
							break;
						}
						default:
							break;
					}
				}
			}
		}

		/**
		 * Hands newPlaylist to the service while carrying over the service's current track. If the
		 * service holds a playlist that is neither equal to nor the same as the new one, nothing
		 * changes. Otherwise the service playlist's index is used when it still points at the
		 * service's current item; failing that, the new list is searched for that item, first by
		 * item and then by URI. For example, an index of -1 with the current URI at position 2 of
		 * the new list gives index 2.
		 */
		private void syncPlaylist(Playlist newPlaylist)
		{
			if (audioService == null || newPlaylist == null)
			{
				return;
			}
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				// playlist already is newPlaylist here: a service holding that very instance needs no
				// index carried over.
				if (!currentPlaylist.isEqualTo(playlist))
				{
					if (!currentPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int currentIndex = currentPlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index that is invalid, such as -1 after both searches fail, leaves the
					// new playlist's own current index in place.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes the service's playback state whenever the service held
				// any playlist, so the rows show the right state.
				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Seeds the manager with a playlist that holds only its id, modes and class name, then asks it
	 * to expand the four resource arrays and save the result to the JSON file. The answer arrives
	 * as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both stop the spinner started
	 * here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev661033.app1068312.Audio621624.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio621624_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio621624/playlist_5";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		// The seed playlist travels through the manager's static slot, because the intent carries
		// only resource ids and the file name.
		Audio621624_PlaylistManager.setLastPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio621624_track_files);
		intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio621624_track_titles);
		intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio621624_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio621624_track_types);
		intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME", "Audio621624_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefresh();
	}

	/**
	 * Puts the current playlist into the list, creating the adapter the first time, and scrolls to
	 * the saved position. It then makes the one auto-play attempt if the service is already bound;
	 * when it is not bound yet, onServiceConnected makes the attempt instead.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio621624));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// isStopped() || (isPaused() && !isServicePlaylist): autoplay never interrupts a playing track.
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				// After an autoPlayTrack attempt, both autoPlayTrack and autoStart are cleared,
				// whether or not the track played.
				autoPlayTrack = -1;
			}
			else
			{
				// Without autoStart the method returns here and leaves the flags as they are.
				if (!autoStart)
				{
					return;
				}
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
				{
					playTrack(0);
				}
			}
			autoStart = false;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated with a retained instance; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", infoLoaded);
		// The scroll offset is read only while the info dialog's view exists. Otherwise the last
		// stored offset is saved.
		if (infoLoaded && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", itemTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoSong", trackTitle);
		outState.putString("TrackInfoShoutcast", trackExtra);
		outState.putString("TrackInfoUrl", itemUrl);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// BIND_AUTO_CREATE creates the service if needed. The START action and player type 0
		// travel in the bind intent.
		if (serviceBound == false && serviceBinding == false)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev661033.app1068312.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop nulls the fields after
		// unregistering, which keeps registrations paired with unregistrations.
		if (serviceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app1068312.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app1068312.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app1068312.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app1068312.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app1068312.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
			{
				broadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app1068312.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app1068312.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app1068312.Audio621624.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app1068312.Audio621624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app1068312.Audio621624.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app1068312.Audio621624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app1068312.Audio621624.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Until the connection arrives, audioService may be null, and the bar then shows the
		// no-track state.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on restart. If the manager last reported
		// EXPANDED, expansion runs again; if it reported SAVED, the file is reloaded when it is at
		// most a day old.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio621624_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}
		}
	}

	/**
	 * True whenever the service holds this same playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row the adapter can no longer locate, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Selects trackIndex in the shown playlist even when the service is absent, so the highlighted
	 * row moves. Playback itself starts only when the adapter has an item at that index and the
	 * service is bound.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item == null || audioService == null)
		{
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 0;
		audioService.setActive(false);
		// The index travels in a start intent. The service receives this playlist first, so the
		// index refers to the right list.
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev661033.app1068312.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		// Clearing titleView makes updatePlaybackUi look the label up again and rewrite it with
		// the now-playing text.
		titleView = null;
		if (serviceBound == false)
		{
			serviceBinding = true;
			// If not yet bound, the play intent doubles as the bind intent, and onServiceConnected
			// refreshes the bar.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updatePlaybackUi();
		}
	}

	private SharedPreferences getPrefs()
	{
		// An app-wide preferences file holds REPEAT_MODE and PLAYLIST_MODE. List position uses the
		// per-activity getPreferences file instead.
		return getSharedPreferences("com.mivorio.dev661033.app1068312.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the shown playlist, the indicator and the saved
	 * preference, in that order. commit writes synchronously. A toast appears only for a non-empty
	 * message, which means a tap on the indicator and not a menu choice.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatButton(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Applies a shuffle mode to the shown playlist and to the service's playlist, then to the
	 * indicator and the saved preference. Choosing SHUFFLE reshuffles every time, even when
	 * shuffle was already on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist may be the instance shuffled just above; it is not shuffled twice.
				boolean sameOrder = playlist != null && servicePlaylist.hasSameOrder(playlist);
				if (!sameOrder)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleButton(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The saved preference wins. Because it defaults to OFF when nothing was saved, the playlist
	 * and service fallbacks are reached only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: the saved preference, which defaults to SEQUENTIAL, comes
	 * first, and the playlist and service fallbacks apply only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode readSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf throws if the stored name is not a RepeatMode constant.
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf throws if the stored name is not a ShuffleMode constant.
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Without a saved position, the list starts at row 0.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// This is -1 when no row is fully visible, which is saved as 0. The playlist's state
			// and current index are stored alongside the position.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Set only while the refresh action is in the menu. startProgressWhenReady records a spinner
	 * requested before the menu existed.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the info dialog shows loaded track details. It is saved across recreation and
	 * cleared when the dialog is dismissed.
	 */
	boolean infoLoaded;
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is always shown as a toolbar action with its own icon, because showShareAction is
		// initialised to true and never changed.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh action exists only for expandable playlists. A spinner requested earlier is
		// started now that the item exists.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefresh();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean processed = false;

		switch (id)
		{
			case R.id.shuffle_mode_on:
			{
				// For the shuffle items, processed stays false, so the selection is also passed to
				// super.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;
			}
			// The repeat items are handled here only with a playlist; without one they fall
			// through to super.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			}
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopAction = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopAction);
				}
				processed = true;
				break;
			case R.id.goto_current_track:
				// This always reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.share:
			{
				// With a track in the service, the text is "listening to" the now-playing text,
				// followed by the item's URI when the item may share it. For example, now-playing
				// "Song" with a shareable URI u gives listening_to("Song") + " " + u. Otherwise
				// the shown playlist's current item is used, and if all that is empty the app name
				// is used.
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null
							&& nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlayingText);
					}
					String url = "";
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.shouldShareUrl())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						url = audioItem.uri;
						text += url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					text = getListeningText(audioItem);
				}

				if (text.length() == 0)
				{
					text = AppResources.getAppName(this, defaultTitleRes);
					text = getString(R.string.listening_to, text);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				processed = true;
				break;
			}
			case R.id.refresh:
				// The list position is saved before the playlist is rebuilt, so
				// restoreListPosition can return to it when the adapter is refreshed.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			default:
				break;
		}

		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The submenu radio items are checked from the current modes each time the menu opens.
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null)
		{
			SubMenu subMenu = shuffle.getSubMenu();
			if (subMenu != null)
			{
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null)
		{
			SubMenu subMenu = repeat.getSubMenu();
			if (subMenu != null)
			{
				int id;
				switch (getRepeatMode())
				{
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds the row's context menu. The group id picks the action and the item id carries the row
	 * position, which onContextItemSelected reads back. An invalid position adds nothing.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		int gid = 0;
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			int order = 0;
			// The track info entry uses group 6 (0 | 6) and is added only when the row has an
			// item.
			menu.add(gid | 6, position, order++, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		gid = 1;
		int order = 0;
		// The ringtone entry appears only on devices with telephony.
		if (showRingtoneOption && hasPhone())
		{
			menu.add(gid, position, order++, R.string.audio_context_menu_ringtone);
		}

		gid = 2;
		order = 0;
		if (showNotificationOption)
		{
			menu.add(gid, position, order++, R.string.audio_context_menu_notification_sound);
		}

		gid = 3;
		order = 0;
		if (showAlarmOption)
		{
			menu.add(gid, position, order++, R.string.audio_context_menu_alarm_sound);
		}

		gid = 4;
		order = 0;
		if (showShareOption)
		{
			menu.add(gid, position, order++, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position; -1 belongs to no row here, so it goes to super.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId)
		{
			// Groups 1 to 3 first make sure system settings may be written, then ask for storage
			// permission, then set the sound. Each step keeps the request code and position in the
			// pending fields.
			case 1:
				if (showRingtoneOption)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(REQUEST_PERMISSION_FOR_RINGTONE, position);
					}
					else
					{
						requestWriteSettings(REQUEST_PERMISSION_FOR_RINGTONE, position);
					}
				}
				break;
			case 2:
				if (showNotificationOption)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND, position);
					}
					else
					{
						requestWriteSettings(REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case 3:
				if (showAlarmOption)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(REQUEST_PERMISSION_FOR_ALARM_SOUND, position);
					}
					else
					{
						requestWriteSettings(REQUEST_PERMISSION_FOR_ALARM_SOUND, position);
					}
				}
				break;
			case 4:
				if (showShareOption)
				{
					// The shared text is built by getListeningText; an empty result falls back to
					// the app name.
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String listeningToText = getListeningText(audioItem);
							if (listeningToText.length() == 0)
							{
								listeningToText = AppResources.getAppName(this, defaultTitleRes);
								listeningToText = getString(R.string.listening_to, listeningToText);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
						}
						else
						{
							Toast.makeText(
									this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// The item is kept in pendingItem, so onPrepareDialog knows which track to
						// fetch when the progress dialog is shown.
						pendingItem = audioItem;
						showDialog(DIALOG_TRACK_INFO);
					}
				}
				break;
			case 11:
			{
				// Downloads a remote, non-live track and plays it when the download completes. The
				// play PendingIntent carries the index, player type, playlist id, manager prefix,
				// title and a pending load intent for the saved playlist. The download goes
				// through the bound cache service when available, and otherwise through a DOWNLOAD
				// start intent with AUTOPLAY set.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive())
					{
						// Each PendingIntent gets its own request code, or intents that differ only in their
						// extras would share one.
						int requestCode = IdGenerator.next();
						Playlist targetPlaylist = playlist;
						String resumeTitle = audioItem.title;
						Intent playIntent = new Intent(
								"com.mivorio.dev661033.app1068312.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 0);
						if (targetPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYLIST_ID", targetPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYLIST_MANAGER_PREFIX",
								Audio621624_PlaylistManager.getActionPrefix());
						if (resumeTitle != null && !resumeTitle.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.TITLE", resumeTitle);
						}

						String fileName = "Audio621624_playlist.json";
						Intent playlistLoadIntent = Audio621624_PlaylistManager.createLoadIntent(
								this, fileName);
						playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(),
										playlistLoadIntent, 0));

						final PendingIntent playPendingIntent = PendingIntent.getService(
								this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.downloadFile(audioItem.uri, false, true,
										playPendingIntent);
							}
							else
							{
								Intent downloadFileIntent = new Intent(
										"com.mivorio.dev661033.app1068312.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadFileIntent.putExtra(
										"com.mivorio.dev661033.app1068312.extra.FROM_URI", audioItem.uri);
								downloadFileIntent.putExtra("com.mivorio.dev661033.app1068312.extra.AUTOPLAY", true);
								downloadFileIntent.putExtra(
										"com.mivorio.dev661033.app1068312.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(downloadFileIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					// A download without autoplay, for remote, non-live tracks only.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive())
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false);
						}
						else
						{
							Intent downloadAction = new Intent(
									"com.mivorio.dev661033.app1068312.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadAction.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", audioItem.uri);
							downloadAction.putExtra("com.mivorio.dev661033.app1068312.extra.AUTOPLAY", false);
							startService(downloadAction);
						}
					}
				}
				break;
			}
			case 13:
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			{
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 15:
			{
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:
			{
				// Pause, stop and reset act on the service only when this row is the current track
				// of the service's playlist.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))
				{
					audioService.playerType = 0;
					audioService.setActive(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17:
			{
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))
				{
					audioService.playerType = 0;
					audioService.setActive(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean showOption = false;
					int resetIndex = position;
					// Resetting the current track seeks the service to 0 and clears its saved
					// progress. Any other row only has its saved progress cleared, which needs the
					// cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(resetIndex))
					{
						audioService.playerType = 0;
						audioService.setActive(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUri(resetIndex), 0);
						}
						showOption = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getItemUri(resetIndex), 0);
						showOption = true;
					}
					if (showOption)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							// Without the bound cache service, the delete request is sent as a
							// start intent.
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent deleteAction = new Intent(
									"com.mivorio.dev661033.app1068312.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteAction.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", audioItem.uri);
							startService(deleteAction);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Records the sound request, then makes sure storage may be written. If permission is missing,
	 * a rationale dialog or the system request follows, and the answer arrives in
	 * onRequestPermissionsResult. If permission is already granted, the sound is set immediately
	 * from the pending fields just recorded, and those fields are reset.
	 */
	private void requestSoundPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
							{
								// pendingRequestCode still holds the code recorded above, so the
								// permission result is routed to the right sound type.
								ActivityCompat.requestPermissions(
										Audio621624.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							}
							case Dialog.BUTTON_NEGATIVE:
							default:
							{
								// Declining, or any other button, abandons the request.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			switch (pendingRequestCode)
			{
				case REQUEST_PERMISSION_FOR_RINGTONE:
				{
					setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND:
				{
					setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_PERMISSION_FOR_ALARM_SOUND:
				{
					setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which value. Cancelling
		// the dialog calls cancelListener instead.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_PERMISSION_FOR_RINGTONE:
			{
				// A single permission is requested, so only the first result is checked. An empty
				// array means the request was interrupted and nothing is set.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_PERMISSION_FOR_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is dropped after every result, including results handed to super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettings(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
					{
						// Opens the system screen that lets this package write settings.
						// onActivityResult continues the flow with REQUEST_WRITE_SETTINGS.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev661033.app1068312"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					case Dialog.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private boolean canWriteSettings()
	{
		// Below API 23 (M), writing system settings needs no runtime grant, so this is always true
		// there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * Dialog 3 is the progress dialog shown while fetching; dialog 2 displays the loaded info.
	 */
	final static int DIALOG_TRACK_INFO = 3;
	final static int DIALOG_TRACK_INFO_DISPLAY = 2;
	/**
	 * Kept so onSaveInstanceState can read the info dialog's scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String itemTitle;
	String trackAlbum;
	String trackArtist;
	String trackTitle;
	String trackExtra;
	String itemUrl;
	AudioItem pendingItem;
	InfoLoadTask infoTask;
	/**
	 * volatile, so isNewHtml on the UI thread sees the latest value written from any thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Created with the activity, so runnables posted to it run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * The stream's server info, from its AudioDialogListener; none() means there is none. The
	 * fields are filled on the thread that created uiHandler, whatever thread the task reports from.
	 */
	void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		// The task is forgotten before the post, so a cancel arriving in between finds no task to
		// stop.
		stopGetTrackInfoWorker();
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_TRACK_INFO);
					itemTitle = item.title;
					// The server status block is built only for live items with real server info.
					// For example, it shows online or offline, then current and unique listeners,
					// peak, maximum and bitrate, one per line.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.none() && item.type.isLive())
					{
						String lineSeparator = System.getProperty("line.separator");
						StringBuilder sb = new StringBuilder();
						sb.append(getString(shoutcastInfo.streamStatus != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
								shoutcastInfo.uniqueListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
						trackExtra = sb.toString();
					}
					else
					{
						trackExtra = "";
					}
					trackTitle = shoutcastInfo != null ? shoutcastInfo.getSongTitle() : "";
					trackArtist = shoutcastInfo != null && shoutcastInfo.artist != null ? shoutcastInfo.artist : "";
					trackAlbum = shoutcastInfo != null && shoutcastInfo.album != null ? shoutcastInfo.album : "";
					itemUrl = item.uri;
					resetTrackInfoScroll();
					// infoLoaded must be set before showDialog: onPrepareDialog fills the view only then.
					infoLoaded = true;
					showDialog(DIALOG_TRACK_INFO_DISPLAY);
				}
			});
		}
	}

	/** The finished (or dropped) fetch is forgotten, so a later saved state does not restart it. */
	void stopGetTrackInfoWorker()
	{
		infoTask = null;
		pendingItem = null;
	}

	/** New info opens scrolled to the top. */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * True for a non-null URL that differs from the last one recorded as bad. For example, "u1"
	 * after a bad "u1" is false, and "u2" is true.
	 */
	private boolean isNewHtml(String htmlFromUri)
	{
		return htmlFromUri != null && !htmlFromUri.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops and forgets the fetch and removes
						// the dialog, so the next request builds a fresh one.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							stopGetTrackInfoWorker();
							removeDialog(DIALOG_TRACK_INFO);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO_DISPLAY:
			{
				// The view is inflated once per dialog creation and reused each time the dialog is
				// shown; updatePropertiesTable fills it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// This screen shows a track's title tag where the others show its year, and its
				// address where they show its description.
				((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.Audio621624_track_info_song);
				((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.Audio621624_track_info_address);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Clearing infoLoaded keeps a dismissed dialog from being restored
								// after recreation.
								infoLoaded = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								infoLoaded = false;
							}
						})
						.create();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/** Fills the info dialog's views from the fields; each empty section is hidden. */
	void updatePropertiesTable()
	{
		if (infoLoaded && trackInfoView != null)
		{
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				// A missing or empty title shows a placeholder instead of leaving the line blank.
				if (itemTitle != null && itemTitle.length() > 0)
				{
					titleText.setText(itemTitle);
				}
				else
				{
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}

			TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			if (trackArtist != null && trackArtist.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistView != null)
				{
					artistView.setText(trackArtist);
					artistView.setVisibility(TextView.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artistView != null)
				{
					artistView.setVisibility(TextView.GONE);
				}
			}

			TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			if (trackAlbum != null && trackAlbum.length() > 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumView != null)
				{
					albumView.setText(trackAlbum);
					albumView.setVisibility(TextView.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (albumView != null)
				{
					albumView.setVisibility(TextView.GONE);
				}
			}

			TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			if (trackTitle != null && trackTitle.length() > 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearView != null)
				{
					yearView.setText(trackTitle);
					yearView.setVisibility(TextView.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (yearView != null)
				{
					yearView.setVisibility(TextView.GONE);
				}
			}

			TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			if (trackExtra != null && trackExtra.length() > 0)
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastView != null)
				{
					shoutcastView.setText(trackExtra);
					shoutcastView.setVisibility(TextView.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastView != null)
				{
					shoutcastView.setVisibility(TextView.GONE);
				}
			}

			TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			if (itemUrl != null && itemUrl.length() > 0)
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionView != null)
				{
					descriptionView.setText(itemUrl);
					descriptionView.setVisibility(TextView.VISIBLE);
					// The scroll offset is restored by a post, so it applies after the dialog is
					// laid out. This happens only when an address is present.
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null)
					{
						scroll.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionView != null)
				{
					descriptionView.setVisibility(TextView.GONE);
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO_DISPLAY:
			{
				// The display dialog is refilled from the fields each time it is shown.
				updatePropertiesTable();
				break;
			}
			case DIALOG_TRACK_INFO:
			{
				// Showing the progress dialog starts the fetch for pendingItem. A live item asks
				// its server, an asset is opened from the app's assets, and any other item is read
				// as a local file.
				if (pendingItem != null)
				{
					final AudioItem item = pendingItem;
					if (item.type.isLive())
					{
						String url = item.uri;
						if (isNewHtml(url))
						{
							pendingItem = item;
							RemoteInfoTask task = new RemoteInfoTask(new AudioDialogListener(this, item));
							infoTask = task;
							task.execute(new String[]{url});
						}
						else if (uiHandler != null)
						{
							// A server that sent no status page is not asked again.
							uiHandler.post(new ResetTrackInfoTask(this, item));
						}
					}
					else
					{
						// For non-live items, a TrackInfoCallback collects the result and shows
						// the display dialog.
						pendingItem = item;
						TrackInfoCallback callback = new TrackInfoCallback(this, item);
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							infoTask = task;
							try
							{
								String assetName = item.uri;
								// Asset names are relative to the playlist folder: "music" and "a.mp3"
								// open "music/a.mp3".
								String folder = playlist != null ? playlist.folder : "Audio621624/playlist_5";
								if (folder != null && !"".equals(folder))
								{
									assetName = folder + "/" + assetName;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetName);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the fetch is dropped and a posted
								// task reports that no info could be read.
								e.printStackTrace();
								stopGetTrackInfoWorker();
								if (uiHandler != null)
								{
									uiHandler.post(new UnableToGetInfoTask(this));
								}
							}
						}
						else
						{
							LocalInfoTask task = new LocalInfoTask(callback);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no pending item, for example after recreation without one, the same
					// "unable" task is posted.
					if (uiHandler != null)
					{
						uiHandler.post(new UnableToGetInfoTask(this));
					}
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
			{
				// On return from the settings screen, the flow continues to the storage permission
				// only if writing is now allowed and a request is still pending; otherwise it is
				// abandoned.
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						requestSoundPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhone()
	{
		// Without a telephony manager, the device is assumed to have a phone.
		boolean hasPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int type = telephonyManager.getPhoneType();
			hasPhone = type != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasPhone;
	}

	/**
	 * Sends the row's track to SetRingtoneService as the given sound type after a chain of checks,
	 * each ending with a toast. The checks are: external storage mounted, playlist present, valid
	 * row with an item, item not live, and a phone when the type is ringtone. The service's answer
	 * arrives through SetRingtoneReceiver.
	 */
	private void setSound(int position, int type)
	{
		boolean storageWritable = isStorageMounted();
		if (storageWritable)
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.type.isLive())
					{
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev661033.app1068312.SetRingtoneService.AUDIO_ITEM", item);
					// The playlist folder travels with the item, so the service can resolve its
					// file.
					intent.putExtra("com.mivorio.dev661033.app1068312.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev661033.app1068312.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other type throws.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds the share text "title (artist, album, year)", leaving out empty parts, and adds the
	 * URI when the item allows it. For example, title "Song", artist "A" and album "B" give "Song
	 * (A, B)". Without a title, the URI alone is used. The result is always wrapped in the
	 * listening_to string.
	 */
	private String getListeningText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			final String title = item.title;
			if (title != null && title.length() > 0)
			{
				text = title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
						{
							text += ", " + album;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						text += album;
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}
					text += ")";
				}
				if (item.shouldShareUrl())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				text = item.uri;
			}
		}

		text = getString(R.string.listening_to, text);
		return text;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play resumes at the playlist's current index, or at 0 without a playlist.
				intent.putExtra("com.mivorio.dev661033.app1068312.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseAction = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseAction);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopAction = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopAction);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is on this playlist, prev and next are sent to it. Otherwise only
			// the shown playlist's index moves and the rows are redrawn, and nothing plays.
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else // Playlist.ShuffleMode.SHUFFLE
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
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
	 * Puts a progress view in place of the refresh icon. Without the menu item yet, it records the
	 * request, and onCreateOptionsMenu acts on it.
	 */
	private void startRefresh()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.action_refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the plain refresh icon and drops any spinner request still waiting for the menu.
	 */
	private void stopRefresh()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the playback bar from the service. It does nothing without a seek bar. While the
	 * service holds this playlist, it shows that track's duration, position and title and wires
	 * the seek bar for dragging. Otherwise it resets the bar to a disabled no-track state.
	 */
	private void updatePlaybackUi()
	{
		int position;
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when the label was just cleared or shows nothing
					// useful, so an error message from the service stays visible.
					if (titleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					position = audioService.getPosition();
					// A position or duration of -1 (unknown) shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int total = audioService.getDuration();
					if (total != -1)
					{
						setTotalTime(TimeFormat.format(total));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// progressRunnable then reposts itself every 1000 ms while the service
						// keeps playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service is on this playlist;
						// progress set by code is ignored.
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the JSON file if it is no older than maxAgeInMillis. The answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeInMillis)
	{
		Intent intent = new Intent("com.mivorio.dev661033.app1068312.Audio621624.PlaylistManager.action.LOAD",
				null, this, Audio621624_PlaylistManager.class);
		String fileName = "Audio621624_playlist.json";
		intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	private void savePlaylistState()
	{
		Intent intent = new Intent("com.mivorio.dev661033.app1068312.Audio621624.PlaylistManager.action.SAVE",
				null, this, Audio621624_PlaylistManager.class);
		String fileName = "Audio621624_playlist.json";
		intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME", fileName);
		// The playlist goes through the manager's static slot, because the intent carries only the
		// file name.
		Audio621624_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayButtons(boolean isPlaying)
	{
		// Exactly one of play and pause is visible. Pause shows only while playing and while the
		// service holds this playlist.
		boolean showPause = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			// SHUFFLE keeps the current icon and takes primaryColor. Every other mode resets the
			// icon and uses the dimmer secondaryColor.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatButton(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			// ONE_TRACK gets its own icon. ALL_TRACKS uses the plain icon but ends tinted with
			// primaryColor, which tells it apart from OFF.
			switch (repeatMode)
			{
				case OFF:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeatButton.setColorFilter(color);
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the label is missing, because it is saved and compared
		// elsewhere.
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void startBlinking()
	{
		// Blinking needs the current-time label to be looked up already; until then nothing
		// happens.
		if (blinkHandler != null && timeCurrentView != null)
		{
			blinkHandler.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking()
	{
		// The label is left visible as blinking stops, so a paused position shows.
		if (blinkHandler != null)
		{
			blinkHandler.stop();
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved on every pause, so refreshAdapter can restore it later.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio621624_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistState();
		}

		if (saveTask != null)
		{
			saveTask.cancel(true);
			saveTask = null;
		}

		if (serviceBinding)
		{
			// Unbinding happens only when a bind was started, and both flags are reset so onStart
			// binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (serviceReceiver != null)
		{
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped; the next lookup fetches them again.
		titleView = null;
		seekBar = null;

		stopRefresh();
	}

	@Override
	public void onDestroy()
	{
		// Cancelling and forgetting the info fetch keeps a late result from touching this
		// destroyed activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;
		stopBlinking();

		super.onDestroy();
	}

	/**
	 * Each run flips the current-time label between visible and invisible, which makes it blink.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time label, then reposts itself after 1000 ms while the service
	 * plays. It stops when the service is gone or not playing. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				final int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * -1 means no track requested. The launching intent may set it, and it is cleared after one
	 * attempt.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The display rotation read in onCreate, or -1 if no display was available.
	 */
	private int rotation = -1;

	private boolean blinkVisible = false;

	/**
	 * Fills the activity's track fields from the loaded info, uses empty strings when info is null,
	 * then shows dialog 2.
	 */
	static final class TrackInfoCallback implements InfoLoadTask.DialogListener {
  /**
   * The activity whose fields are filled and whose dialogs are shown.
   */
  final Audio621624 outer;
  final AudioItem item;

  TrackInfoCallback(Audio621624 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onSuccess(ShoutcastInfo info) {
    // Dismiss the progress dialog
    outer.removeDialog(DIALOG_TRACK_INFO);

    // The fetch is forgotten first, so a saved state taken later does not restart it.
    outer.stopGetTrackInfoWorker();
    outer.itemTitle = item.title;
    // Unlike onTrackInfoLoaded, a null artist or album is stored as null here;
    // updatePropertiesTable hides such sections just like empty ones.
    if (info != null) {
      outer.trackTitle = info.getSongTitle();
      outer.trackArtist = info.artist;
      outer.trackAlbum = info.album;
    }
    else {
      outer.trackTitle = "";
      outer.trackArtist = "";
      outer.trackAlbum = "";
    }
    // Local and asset files have no server status, so that section stays hidden.
    outer.trackExtra = "";
    outer.itemUrl = item.uri;
    outer.resetTrackInfoScroll();
    outer.infoLoaded = true;
    // Fields are pushed into an already created view first; showDialog then refills it through
    // onPrepareDialog.
    outer.updatePropertiesTable();
    // Show the track info dialog
    outer.showDialog(DIALOG_TRACK_INFO_DISPLAY);
  }

  /** Tags that can't be read leave title, artist and album blank. */
  @Override
  public final void onFailure() {
    onSuccess(null);
  }

  @Override
  public final void onUpgradeHtmlError(String url) {
    // The URL is ignored and the case is treated as an unreadable file.
    onFailure();
  }
	}
}
