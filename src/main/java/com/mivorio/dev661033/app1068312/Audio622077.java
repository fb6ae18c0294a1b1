/*
 * Shows one playlist of audio tracks with playback controls, binds to AudioService for playback,
 * and listens to local broadcasts from that service, from Audio622077_PlaylistManager and from
 * SetRingtoneService. The playlist is either built at once from resource arrays or loaded and
 * expanded by the playlist manager service, whose reply arrives in PlaylistManagerReceiver and
 * replaces the playlist field. The playlist, audioService and the mode preferences are shared by
 * the receivers, the service connection and the click handlers. The autoPlayTrack and autoStart
 * requests are used by whichever of onServiceConnected or refreshAdapter first sees both a
 * playlist and a service. onStart binds and registers, and onStop saves, unbinds and unregisters.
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
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click listener for the control buttons, as the item click and context menu
 * listener of PlaylistAdapter, and as a result and state listener for ActivityCallbacks.
 */
public class Audio622077 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener, ActivityCallbacks.ResultListener, ActivityCallbacks.StateListener
{
	private static boolean enabled = true;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Static, so a single helper object is shared by every instance of this activity rather than
	 * made per instance.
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
		return getString(R.string.Audio622077_activity_title);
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
	 * The three receivers are created and registered in onStart and unregistered and set to null
	 * in onStop, so a non-null field means the receiver is currently registered.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private TextView titleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * serviceBound turns true only once the connection callback has run, while serviceBinding
	 * turns true as soon as bindService is asked for; onStop unbinds only when serviceBinding is
	 * set.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private AudioService audioService;
	/**
	 * Runs on each connection to AudioService and reconciles this screen's playlist with whatever
	 * playlist the service already holds before starting any requested playback.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// This is called when we have connected to the Audio service.
			LocalBinder localBinder = (LocalBinder) binder;
			// The service comes from a reference held by the binder, so audioService can come back
			// null; the null checks below depend on that.
			audioService = (AudioService) localBinder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					stopBlinking();
				}
			}

			// If the service holds no tracks it takes this playlist. If it holds an equivalent
			// one, this activity adopts the service's object so the list rows show the service's
			// current index and state. If the service holds another playlist, it is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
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
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Computed after the hand-over above, so when the service was empty this is
				// already true and a paused service is not restarted.
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (autoPlayTrack >= 0)
				{
					// && binds tighter than ||, so this reads stopped OR (paused AND a different
					// playlist). A service paused on this same playlist is not restarted, which
					// keeps its resume position.
					if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
					{
						playTrack(autoPlayTrack);
					}
					// Both requests are cleared once acted on, so refreshAdapter and a later
					// reconnect do not start the track again.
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

			updateShuffleButton(getShuffleMode());
			updateRepeatButton(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last value until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// This is called when we have disconnected from the Audio service.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Connection to AudioCacheService; on each connection it calls selectCache before mergeFile.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// This is called when we have connected to the audio cache service.
			LocalBinder localBinder = (LocalBinder) binder;
			cacheService = (AudioCacheService) localBinder.serviceRef.get();
			cacheBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeFile("Audio622077_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// This is called when we have disconnected from the audio cache service.
			cacheBound = false;
			// The controller is dropped together with the cache service it belongs to.
			cacheController = null;
		}
	};

	private CacheController cacheController;

	private Playlist playlist;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppResources, and it is later used to
	 * build share text from the app name.
	 */
	int defaultTitleRes = -1;
	/**
	 * Last text passed to setTrackTitle; it is saved across restarts and compared with the
	 * no_track string to decide whether a real track name may be overwritten.
	 */
	private String statusText;

	/**
	 * Request code and list position kept while the settings screen or permission prompt is open,
	 * so the chosen sound can be applied when the result comes back; -1 means nothing pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayMode playMode = PlayMode.STREAM;

	private Toast toast = null;
	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as pendingRequestCode
	 * values, and each maps to one RingtoneManager sound type in requestSoundPermission and
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_PERMISSION_FOR_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSION_FOR_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * True when the track list has to go through the playlist manager service; it is restored from
	 * saved state and decides whether onRestart and onStop talk to that service.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch not opened from a notification; it asks for track 0 to start
	 * once playlist and service are both ready.
	 */
	private boolean autoStart;
	private boolean retainingInstance;

	private int toolbarColor;

	/**
	 * Translucent white (alpha 0xDF) until applyToolbarColors replaces it; primaryColor tints the
	 * main controls and secondaryColor the inactive mode indicators.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio622077_activity_title);
		// The playback controls come from a ViewStub. With the inflated id set to NO_ID, the
		// inflated root keeps the id from its own layout instead of taking the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// These lookups run after the stub is inflated so views from the controls layout can be
		// found; a missing button is simply left without a listener.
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

		// Not checked for null, so the layout must contain the recycler view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleRes == -1)
		{
			defaultTitleRes = AppResources.getDefaultResId(this);
		}

		// The keys read here must match those written in onSaveInstanceState, including the
		// "LastBad7Html" key spelling.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means the launching intent did not ask for a specific track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A restored instance or a launch from the notification does not auto-start, so rotating
		// the screen or returning from the notification does not restart playback.
		autoStart = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable playlist is loaded from its saved file,
		// accepting a copy up to one day old; the age limit drops to zero while track info is
		// shown or pending.
		if (!Audio622077_PlaylistManager.isBusy(this))
		{
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Audio622077_track_types, R.array.Audio622077_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = TimeUnit.DAYS.toMillis(1);
				if (showingTrackInfo || pendingItem != null)
				{
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// Playlists that need no expansion are built here on the main thread from the
				// track resource arrays, and the adapter is filled at once without the manager
				// service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio622077/playlist_4";
				Playlist.PlaylistExpander resourceExpander = expander.withTracks(this,
						R.array.Audio622077_track_files,
						R.array.Audio622077_track_titles,
						R.array.Audio622077_track_descriptions,
						R.array.Audio622077_track_types);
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
			// While the manager is busy, a restored instance keeps the flags from the bundle; a
			// fresh instance recomputes them. If an expansion is under way, the refresh spinner is
			// shown.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio622077_track_types, R.array.Audio622077_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio622077_PlaylistManager.isExpanding(this))
			{
				startRefresh();
			}
		}

		// The hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// White means no toolbar swatch is known yet, so applyToolbarColors takes the text colours
		// from the toolbar theme.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Picks primary and secondary tints and applies them to the control views; Color.WHITE is
	 * treated as "use the theme", and any other colour is used as the primary directly.
	 */
	private void applyToolbarColors(int currentToolbarColor)
	{
		if (currentToolbarColor == Color.WHITE)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				// If the theme attribute is missing, primaryColor keeps its previous value, at
				// first the translucent white default.
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeAttributes(this, themeId));
			}
		}
		else
		{
			primaryColor = currentToolbarColor;
		}

		// The secondary colour starts as the primary and is replaced by the theme's secondary text
		// colour when the toolbar theme resolves; it is passed the primary colour as well.
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainThemeAttributes(this, themeId), primaryColor);
		}

		// Play, pause, prev, next, the title and both time labels take the primary colour; the
		// shuffle and repeat indicators take the secondary one until updateShuffleButton or
		// updateRepeatButton marks them active.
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

	/**
	 * A white swatch leaves the control bar background unchanged, but the text colours are still
	 * re-derived from currentToolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int currentToolbarColor)
	{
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

	/**
	 * Returns "audio_event", built by lowering "Audio" and adding a suffix.
	 */
	private static String getEventName()
	{
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Mirrors AudioService broadcasts onto the control bar and list, but only while the service
	 * holds this activity's playlist; other playlists' events are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
			{
				// This is not our playlist, so ignore it.
				return;
			}

			if ("com.mivorio.dev661033.app1068312.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the extra is missing or is not a PlaybackState name, so
				// the service must always send a valid state.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					case Stopped:
					{
						// The seek bar is looked up again here because onStop sets the field to
						// null.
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
						// On stop, a real track name is blanked, but the no_track text is left in
						// place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Preparing:
					{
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
						updatePlaybackUi();
						updatePlayButtons(true);
						startBlinking();
						break;
					}
					case Paused:
					{
						updatePlayButtons(false);
						stopBlinking();
						break;
					}
					default:
						break;
				}
				// Every state change redraws the list so the row markers for playing, paused and
				// stopped follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev661033.app1068312.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped until updatePlaybackUi has found the seek bar; a
				// missing extra is treated as position 0.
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
				// An empty text becomes the no_track label. A non-empty text is blanked when the
				// service is stopped and a real title is showing; for example, a stopped service
				// that still reports its last track name leaves the title empty.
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
				String message = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the current title as it is.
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
	 * Reconciles each playlist row's cache entry with the files on disk and with the service's
	 * playback state in the background, returning whether the list must be redrawn. The activity
	 * field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio622077 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean refreshAdapter = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// When storage is unavailable, keepCached is false and every downloaded entry
				// fails the file check below.
				boolean keepCached = ConnectionPolicy.isStorageAvailable();
				boolean allowDownloads = ConnectionPolicy.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, the empty item is compared against
					// each row instead of the service's current item.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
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
							// An entry marked downloaded whose file name is empty or whose file is
							// gone loses its downloaded flag.
							if (cacheItem.downloaded)
							{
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
							// and only for remote tracks that are not live streams.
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
						// This runs whether or not the track is cached. A current track that is
						// neither playing nor paused is skipped without a redraw.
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
									// A downloaded entry whose file is still present needs no
									// change and does not trigger a redraw.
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
			// The Boolean returned by doInBackground; the list is redrawn only if the task was not
			// cancelled and a change was made.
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
	 * Applies results from Audio622077_PlaylistManager: a loaded or expanded playlist replaces the
	 * current one, a missing saved file starts an expansion, and expansion errors stop the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String statusString;
			if ("com.mivorio.dev661033.app1068312.Audio622077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, so it tells whether the
				// service held the old playlist or none at all.
				boolean currentPlaylistMatches = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				// The modes are read before the swap and copied onto the loaded playlist, so the
				// user's shuffle and repeat settings survive a reload.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio622077_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// syncPlaylist runs before refreshAdapter, so the adapter receives a playlist
					// that already carries the service's current index and state.
					syncPlaylist(playlist);
					refreshAdapter();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());

					// A playlist loaded from file is saved back with the current modes; the
					// expanded case does not do this here because expandPlaylist asks the manager
					// to save after expanding.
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
			else if ("com.mivorio.dev661033.app1068312.Audio622077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app1068312.Audio622077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean currentPlaylistMatches = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio622077_PlaylistManager.getCurrentPlaylist();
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
				// The spinner stops after an expansion even if the manager has no playlist to hand
				// back.
				stopRefresh();
			}
			else if ("com.mivorio.dev661033.app1068312.Audio622077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app1068312.Audio622077.PlaylistManager.broadcast.ERROR".equals(action))
			{
				statusString = intent.getStringExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws if the status extra is not a PlaylistStatus name.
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
		 * Gives the service the new playlist while keeping its place in it. For example, if the
		 * service's index is -1 but it is playing item B, which sits at index 5 in the new list,
		 * the new list's current index becomes 5.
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
				// When the service's playlist equals the new one, no index is searched; only the
				// state is copied.
				if (!currentPlaylist.isEqualTo(playlist))
				{
					// A playlist that is not the same as the service's is not handed over at all.
					if (!currentPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// Keep the current index if it still points at the track being played.
					int currentIndex = currentPlaylist.getCurrentIndex();
					// The service's own index is kept when it still points at the item being
					// played. Otherwise the item is searched for in the new list, first by item
					// and then by URI.
					if (currentIndex == -1
							|| !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						// Locate the index in the new playlist by finding the current item.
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
					// The index is applied only when isValidIndex accepts it; otherwise the new
					// playlist keeps its own index.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Starts an expansion by giving the manager a playlist that carries only id, mode and class
	 * settings, plus the resource ids of the track arrays, and asks it to save the result to the
	 * JSON file. The PLAYLIST_EXPANDED broadcast finishes the job.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev661033.app1068312.Audio622077.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio622077_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio622077/playlist_4";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio622077_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio622077_track_files);
		intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio622077_track_titles);
		intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio622077_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio622077_track_types);
		intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME", "Audio622077_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefresh();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position and handles any pending auto-play request.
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
					R.layout.audio_list_row_audio622077));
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
			// Uses the same rule as onServiceConnected: a specific requested track wins over
			// autoStart, and a service paused on this same playlist is not restarted.
			if (autoPlayTrack >= 0)
			{
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// With no pending request there is nothing to start, so autoStart stays as it is.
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
		// Marks that the instance is being kept for a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info dialog state and playlist flags under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view only while the dialog is showing;
		// otherwise the last stored value is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The default play mode is read again on each start, so a change made in preferences
		// applies when the user returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Both flags are checked so a bind already in progress is not requested twice; binding
		// with BIND_AUTO_CREATE creates the service if needed.
		if (serviceBound == false && serviceBinding == false)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev661033.app1068312.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when onStop has cleared it, so repeated starts do not
		// register the same receiver twice.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app1068312.Audio622077.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app1068312.Audio622077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app1068312.Audio622077.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app1068312.Audio622077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app1068312.Audio622077.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Draws the control bar from whatever service is already known; it is drawn again once the
		// connection callback runs.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return. A status of EXPANDED triggers a new
		// expansion, SAVED triggers a load accepting a one-day-old file, and any other status does
		// nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio622077_PlaylistManager.readStatus(this);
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
	 * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as -1 for a row that is no longer bound, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local current index, then, if both the adapter item and the service exist, hands
	 * the playlist to the service and starts its play action with the track index.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			// The index is set even when the method returns early below, so the list highlights
			// the chosen row without a service.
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
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev661033.app1068312.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		// Clearing titleView makes updatePlaybackUi write the new now-playing text, since it
		// rewrites the title whenever titleView is null.
		titleView = null;
		// If the service is not bound yet, it is bound with the same intent and onServiceConnected
		// refreshes the display.
		if (serviceBound == false)
		{
			serviceBinding = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updatePlaybackUi();
		}
	}

	/**
	 * One named preference file holds the shuffle and repeat modes; the scroll position is kept
	 * separately in this activity's own preferences from getPreferences.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev661033.app1068312.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the local playlist, the indicator and the stored
	 * preference, then shows the message if one is given.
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
				// commit writes synchronously, so getRepeatMode reads the new value straight
				// after.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Applies a shuffle mode to both the local and the service playlist, reshuffling when SHUFFLE
	 * is chosen.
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
				// The service copy is shuffled only when hasSameOrder reports a different order
				// from the local playlist, so lists that already match are not shuffled a second
				// time.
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
	 * readSavedRepeatMode returns OFF when nothing is stored, so the playlist and the service are
	 * asked only when the preferences object itself is null.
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

	private Playlist.ShuffleMode getShuffleMode()
	{
		// As with repeat, the stored value, with SEQUENTIAL as its default, wins whenever the
		// preference file can be opened.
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
		// valueOf throws if the stored text is not a RepeatMode name.
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Scrolls to the first row that was fully visible when saveListPosition last ran, or to row 0
	 * if none was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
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
			// -1 means no row is fully visible, for example in an empty list, and is stored as 0.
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
						// Also records the playlist's state name and current index alongside the
						// scroll position.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Set while the menu holds a refresh item; startRefresh and stopRefresh swap its action view
	 * for the progress layout.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that a refresh started before the menu existed, so onCreateOptionsMenu can show the
	 * spinner once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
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
		// The share item is pinned to the toolbar with a share icon when showShareAction is set;
		// otherwise it is removed from the menu.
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
		// The refresh item is kept only for expandable playlists, and a spinner asked for before
		// the menu existed is started now.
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

		// The shuffle items leave processed false, so the base class also sees them; the repeat
		// items count as handled only when a playlist exists.
		switch (id)
		{
			case R.id.shuffle_mode_on:
			{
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
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			// Share text comes from the service's now-playing text plus the track URL when the
			// item allows sharing, then from the playlist's current item, and finally from the app
			// name.
			case R.id.share:
			{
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
			// The scroll position is saved before expanding, so refreshAdapter can restore it when
			// the new list arrives.
			case R.id.refresh:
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

	/**
	 * Ticks the submenu entry that matches the current shuffle mode and the one that matches the
	 * current repeat mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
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
	 * Each menu item's id is the row position and its group id selects the action: 6 for track
	 * info, 1 to 3 for the three sound types and 4 for share.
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
			// With gid still 0 here, gid | 6 equals 6, the track-info group that
			// onContextItemSelected handles.
			menu.add(gid | 6, position, order++, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		gid = 1;
		int order = 0;
		// The ringtone entry appears only on devices that report a phone type.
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

	/**
	 * Reads the row position from the item id and chooses the action from the group id; any
	 * handled group returns true even if its checks end up doing nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId)
		{
			// For the three sound types, the write-settings permission is checked first; without
			// it the user is sent to the system settings screen, and onActivityResult continues
			// from there.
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
						pendingItem = audioItem;
						showDialog(DIALOG_TRACK_INFO);
					}
				}
				break;
			// Builds a play request that the cache service fires once the download completes. Each
			// PendingIntent gets a fresh request code from IdGenerator.next(), so one does not
			// match and replace another for the same service.
			case 11:
			{
				// Download the track into the cache and play it once it is there.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive())
					{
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
								Audio622077_PlaylistManager.getActionPrefix());
						if (resumeTitle != null && !resumeTitle.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.TITLE", resumeTitle);
						}

						String fileName = "Audio622077_playlist.json";
						Intent playlistLoadIntent = Audio622077_PlaylistManager.createLoadIntent(
								this, fileName);
						playIntent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(),
										playlistLoadIntent, 0));

						final PendingIntent playPendingIntent = PendingIntent.getService(
								this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// A bound cache service is called directly; otherwise the cache
							// service is started with a DOWNLOAD action carrying the autoplay
							// intent.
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
			// Plays the row at once through playTrack, as group 15 also does.
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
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
			// Pause and stop are sent only when the row is the current track of the service's
			// playlist.
			case 16:
			{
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
			// Resets a track's saved progress to zero, seeking the service to 0 first when the row
			// is the track being played.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean showOption = false;
					int resetIndex = position;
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
			// Deletes the cached copy directly through the bound cache service, or by starting
			// that service with a DELETE action.
			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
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
	 * Records the pending request, then asks for storage permission if it is missing, showing the
	 * rationale dialog when the system advises it. When the permission is already granted, the
	 * sound is set at once using the request code just stored.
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
								// The answer arrives in onRequestPermissionsResult with
								// pendingRequestCode as its request code.
								ActivityCompat.requestPermissions(
										Audio622077.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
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
			// The pending values are cleared once used, so a later result cannot apply the same
			// sound again.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * grantResults is empty when the request was interrupted, and then nothing is set. The pending
	 * values are cleared for every request code, including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_PERMISSION_FOR_RINGTONE:
			{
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
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains the write-settings permission and on OK opens the system screen for this package;
	 * declining or cancelling clears the pending request.
	 */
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

	/**
	 * Below API 23 (M) no runtime check exists, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * Managed dialog ids: DIALOG_TRACK_INFO is the progress dialog that starts the info load, and
	 * DIALOG_TRACK_INFO_DISPLAY shows the result.
	 */
	final static int DIALOG_TRACK_INFO = 3;
	final static int DIALOG_TRACK_INFO_DISPLAY = 2;
	/**
	 * The inflated info layout; onPrepareDialog fills it and onSaveInstanceState reads its scroll
	 * position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it survives restarts through the bundle and tells
	 * onPrepareDialog what to load.
	 */
	AudioItem pendingItem;
	InfoLoadTask infoTask;
	/**
	 * Declared volatile, so a value written on one thread is visible to reads on others.
	 */
	volatile String lastBadHtml;
	/**
	 * Created when the activity is constructed, so posted runnables run on that thread's looper.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Receives the result of a live-stream info fetch and holds the activity only weakly, so a
	 * pending task does not keep a finished activity alive.
	 */
	private static class RemoteInfoCallback implements InfoLoadTask.DialogListener
	{
		WeakReference<Audio622077> weakActivity;
		AudioItem item;

		RemoteInfoCallback(Audio622077 activity, AudioItem item)
		{
			weakActivity = new WeakReference<>(activity);
			this.item = item;
		}

		@Override
		public void onSuccess(ShoutcastInfo shoutcastInfo)
		{
			Audio622077 activity = weakActivity != null ? weakActivity.get() : null;
			if (activity != null)
			{
				activity.onTrackInfoLoaded(item, shoutcastInfo);
			}
		}

		@Override
		public void onFailure()
		{
			// A failure is shown as empty station info rather than an error.
			onSuccess(ShoutcastInfo.none());
		}

		@Override
		public void onUpgradeHtmlError(String url)
		{
			Audio622077 activity = weakActivity != null ? weakActivity.get() : null;
			if (activity != null)
			{
				// The server sent no status page, so isNewHtml skips this address from now on.
				activity.lastBadHtml = url;
			}
			onFailure();
		}
	}

	/**
	 * Posted when an asset cannot be opened; it fills the info fields with an error message naming
	 * the URI and playlist folder and opens the display dialog.
	 */
	private static class AssetErrorRunnable implements Runnable
	{
		WeakReference<Audio622077> weakActivity;
		AudioItem item;

		AssetErrorRunnable(Audio622077 activity, AudioItem item)
		{
			weakActivity = new WeakReference<>(activity);
			this.item = item;
		}

		@Override
		public void run()
		{
			Audio622077 activity = weakActivity.get();
			if (activity != null)
			{
				String lineSeparator = System.getProperty("line.separator");
				StringBuilder sb = new StringBuilder();
				sb.append(activity.getString(R.string.error_loading_audio_file_details, item.uri));
				sb.append(lineSeparator);
				sb.append(activity.playlist.folder);
				sb.append(lineSeparator);
				activity.trackInfoTitle = sb.toString();
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoShoutcast = "";
				activity.pendingItem = null;
				activity.showingTrackInfo = true;
				activity.showDialog(Audio622077.DIALOG_TRACK_INFO_DISPLAY);
			}
		}
	}

	/**
	 * Posted when the progress dialog is prepared without an item; it removes that dialog on a
	 * later pass of the handler.
	 */
	private class NoItemRunnable implements Runnable
	{
		WeakReference<Audio622077> weakActivity;

		NoItemRunnable(Audio622077 activity)
		{
			weakActivity = new WeakReference<>(activity);
		}

		@Override
		public void run()
		{
			Audio622077 activity = weakActivity != null ? weakActivity.get() : null;
			if (activity != null)
			{
				activity.removeDialog(DIALOG_TRACK_INFO);
			}
		}
	}

	/**
	 * Receives info for a file or asset track; unlike RemoteInfoCallback it does not record a
	 * failing address.
	 */
	private static class InfoCallback implements InfoLoadTask.DialogListener
	{
		WeakReference<Audio622077> weakActivity;
		AudioItem item;

		InfoCallback(Audio622077 activity, AudioItem item)
		{
			weakActivity = new WeakReference<>(activity);
			this.item = item;
		}

		@Override
		public void onSuccess(ShoutcastInfo shoutcastInfo)
		{
			Audio622077 activity = weakActivity != null ? weakActivity.get() : null;
			if (activity != null)
			{
				activity.onTrackInfoLoaded(item, shoutcastInfo);
			}
		}

		@Override
		public void onFailure()
		{
			onSuccess(ShoutcastInfo.none());
		}

		@Override
		public void onUpgradeHtmlError(String url)
		{
			onFailure();
		}
	}

	/**
	 * Called when an info load finishes; the task and pending item are cleared at once, while the
	 * dialog swap runs later on the UI handler.
	 */
	void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		infoTask = null;
		pendingItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_TRACK_INFO);
					// This compares by reference with the shared none() instance, which is what the
					// not-new path below passes in. A file's info carries tags, not station details.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.none() && item.type.isLive())
					{
						String lineSeparator = System.getProperty("line.separator");
						// For a live stream with a current song, the title becomes the station
						// title, a blank line and the song; for example "Radio" and "Song" give
						// "Radio", an empty line, then "Song".
						if (shoutcastInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						StringBuilder sb = new StringBuilder();
						// A nonzero streamStatus shows as online, followed by listener counts,
						// peak, maximum and bitrate, one per line.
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
						trackInfoShoutcast = sb.toString();
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Missing artist, album and year become empty strings, which onPrepareDialog
					// hides.
					trackInfoArtist = shoutcastInfo != null && shoutcastInfo.artist != null ? shoutcastInfo.artist : "";
					trackInfoAlbum = shoutcastInfo != null && shoutcastInfo.album != null ? shoutcastInfo.album : "";
					trackInfoYear = shoutcastInfo != null && shoutcastInfo.year != null ? shoutcastInfo.year : "";
					trackInfoDescription = item.description;
					// A new result always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_DISPLAY);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URL that differs from the last one recorded as bad. For example, after
	 * lastBadHtml is set to a stream URL, that URL returns false and only others return true.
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
				// Cancelling the progress dialog cancels the running info task and drops the
				// pending item.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO_DISPLAY:
			{
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Both OK and cancel clear the flag, so a restart does not reopen
								// the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO_DISPLAY:
			{
				// Each section's heading, divider and text are shown only when its field is
				// non-empty, and all three are hidden otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty title falls back to the track_has_no_title string.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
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
							artistView.setText(trackInfoArtist);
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
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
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
							albumView.setText(trackInfoAlbum);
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
					if (trackInfoYear != null && trackInfoYear.length() > 0)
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
							yearView.setText(trackInfoYear);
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
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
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
							shoutcastView.setText(trackInfoShoutcast);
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
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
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
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(TextView.VISIBLE);
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null)
							{
								// The scroll is posted so it runs after the dialog has been laid
								// out; it restores the position saved across a restart.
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
				break;
			}
			// Runs each time the progress dialog is shown, including after a restart, so a
			// restored pendingItem starts a new load.
			case DIALOG_TRACK_INFO:
			{
				if (pendingItem != null)
				{
					final AudioItem item = pendingItem;
					if (item.type.isLive())
					{
						String url = item.uri;
						// A URL recorded as bad skips the network fetch and goes straight to an
						// empty result.
						if (isNewHtml(url))
						{
							pendingItem = item;
							RemoteInfoCallback callback = new RemoteInfoCallback(this, item);
							RemoteInfoTask task = new RemoteInfoTask(callback);
							infoTask = task;
							task.execute(new String[]{url});
						}
						else
						{
							onTrackInfoLoaded(item, ShoutcastInfo.none());
						}
					}
					else
					{
						pendingItem = item;
						InfoCallback callback = new InfoCallback(this, item);
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							infoTask = task;
							try
							{
								String assetName = item.uri;
								// Assets are opened under the playlist folder, or under a fixed
								// folder name when there is no playlist; an empty folder uses the
								// bare URI.
								String folder = playlist != null ? playlist.folder : "Audio622077/playlist_4";
								if (folder != null && !"".equals(folder))
								{
									assetName = folder + "/" + assetName;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetName);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (uiHandler != null)
								{
									uiHandler.post(new AssetErrorRunnable(this, item));
								}
							}
						}
						else
						{
							// Tracks that are neither live nor assets are read from their URI by a
							// local task.
							LocalInfoTask task = new LocalInfoTask(callback);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					if (uiHandler != null)
					{
						uiHandler.post(new NoItemRunnable(this));
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * After the write-settings screen, the pending request continues to the storage permission
	 * step only if settings can now be written; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
			{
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

	/**
	 * Reports a phone when no TelephonyManager is available, and otherwise when the phone type is
	 * anything but NONE.
	 */
	private boolean hasPhone()
	{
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
	 * Checks that external storage is mounted, that the row exists, that the track is not a live
	 * stream and, for ringtones, that the device has a phone, then passes item, folder and sound
	 * type to SetRingtoneService.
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
	 * Only the three RingtoneManager types used in this class are accepted; any other value
	 * throws.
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
	 * Builds the share line from the title and any artist, album and year in brackets, plus the
	 * URI when the item allows sharing. For example, title "Song", artist "A" and year "2001" give
	 * "Song (A, 2001)", which is then wrapped by the listening_to string. Without a title, the URI
	 * is used.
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

	/**
	 * Handles the control bar buttons; transport actions go to the service as started-service
	 * intents.
	 */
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
				// Plays the playlist's current index, or track 0 when there is no playlist.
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
			// When the service holds this playlist it moves tracks itself; otherwise only the
			// local index moves and the list is redrawn, without starting playback.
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
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
			// each step.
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
	 * Shows the spinner in the refresh item if the menu exists; otherwise it records the request
	 * for onCreateOptionsMenu.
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

	private void stopRefresh()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the control bar from the service. Seeking is enabled only while the service holds
	 * this playlist; otherwise the bar is reset to zero and the no_track text is shown.
	 */
	private void updatePlaybackUi()
	{
		int position;
		// Looked up on every call because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when there is no title view yet, no status, or
					// the no_track text, so an error message or blanked title is not overwritten.
					if (titleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					position = audioService.getPosition();
					// -1 from getPosition or getDuration is shown as 0:00.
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
						// While playing, progressRunnable starts a one-second refresh that reposts
						// itself.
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
						// User drags seek the service only when it holds this playlist; the time
						// label follows the thumb in both cases.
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
	 * Asks the manager to load the saved playlist file, accepting it only if it is younger than
	 * maxAgeInMillis; the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeInMillis)
	{
		Intent intent = new Intent("com.mivorio.dev661033.app1068312.Audio622077.PlaylistManager.action.LOAD",
				null, this, Audio622077_PlaylistManager.class);
		String fileName = "Audio622077_playlist.json";
		intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	private void savePlaylistState()
	{
		Intent intent = new Intent("com.mivorio.dev661033.app1068312.Audio622077.PlaylistManager.action.SAVE",
				null, this, Audio622077_PlaylistManager.class);
		String fileName = "Audio622077_playlist.json";
		intent.putExtra("com.mivorio.dev661033.app1068312.PlaylistManager.extra.FILENAME", fileName);
		// The manager saves whatever playlist is set as current, so it is set before the SAVE
		// intent is sent.
		Audio622077_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayButtons(boolean isPlaying)
	{
		// The pause button shows only when playback is running and on this playlist; otherwise the
		// play button shows.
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
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				// The active shuffle state keeps the current icon and turns it the primary colour;
				// every other case restores the plain icon in the secondary colour.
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
					// The second setColorFilter replaces the first, so the icon ends tinted with
					// primaryColor.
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

	/**
	 * One Toast is reused, so quick taps on the mode buttons replace the text instead of queuing
	 * messages.
	 */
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
		// The text is recorded even when no title view exists, so it is saved and compared later.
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
		// Does nothing until the time label has been looked up by setCurrentTime.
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
		// The scroll position is saved on every pause, so restoreListPosition has a current value.
		super.onPause();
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
		// An expandable playlist is saved only when the manager is not already working.
		if (playlistExpandable && !Audio622077_PlaylistManager.isWorking(this))
		{
			savePlaylistState();
		}

		if (saveTask != null)
		{
			saveTask.cancel(true);
			saveTask = null;
		}

		// The bind is undone once per start; both flags are reset so the next onStart binds again.
		if (serviceBinding)
		{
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

		// Views are dropped so they are looked up fresh after the next start.
		titleView = null;
		seekBar = null;

		stopRefresh();
	}

	@Override
	public void onDestroy()
	{
		// The running info task is cancelled, and the service reference and blinking are cleared
		// before the base class is destroyed.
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
	 * Each tick flips the elapsed time label between visible and invisible, making it blink while
	 * stopped, preparing or playing.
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

	// Updates the seek bar and elapsed time once a second while playing.
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			// Stops the one-second loop once the service reference is gone; a missing seek bar
			// also ends it, since nothing reposts.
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
	 * Track requested through the launching intent; -1 means none. It is used once and reset.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * Visibility the blink runnable applies on its next tick.
	 */
	private boolean blinkVisible = false;
}
