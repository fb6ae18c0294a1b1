/*
 * Shows one episode of the current podcast playlist: its title, date, description, position and
 * cache status. From here the user can play, pause, stream, download, cancel, delete, rewind or
 * share it. onStart binds the audio and cache services and registers three local broadcast
 * receivers, and onStop saves the cache, unbinds both services and unregisters the receivers, so
 * each visible period has its own bindings. Service callbacks and broadcasts drive showTrack,
 * updateSeekBar, refreshPlaybackState and updateMenuItems, which all read the shared playlist,
 * trackIndex and bound-service fields. Playback and cache commands are also sent as service
 * intents, so they work before a binding completes.
 */
package com.mivorio.dev661033.app1068312;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast39866_Episode extends MivorioActivity {
	/**
	 * Static, so shared by every instance of this screen. When false, onPrepareOptionsMenu hides
	 * the download, cancel and delete entries, and the context menu leaves out both download
	 * entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared helper that isParentReachable asks whether the parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Null until onStart, onNewIntent or the audio service connection supplies one, so every
	 * reader checks it first.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown track, or -1 when none is shown. showTrack sets it only when the playlist
	 * has an item at that index, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * The visibility the next blink tick applies to the current-time view; each tick flips it.
	 */
	private boolean blinkVisible;
	/**
	 * Decides in onCreateOptionsMenu whether share is promoted to an always-visible action icon or
	 * removed from the menu.
	 */
	private boolean shareEnabled = true;

	/**
	 * audioServiceBinding is set when bindService is called and audioServiceBound when the
	 * connection delivers a service. Together they keep onStart from binding twice and tell onStop
	 * whether an unbind is needed.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceBinding;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is non-null only between its registration in onStart and its
	 * unregistration in onStop, so the null check in onStart prevents a double registration.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;

	private AudioCacheServiceReceiver audioCacheReceiver;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Null until audioServiceConnection connects, and again after a disconnect or onStop. Most UI
	 * refreshes quietly skip their work while it is null.
	 */
	private AudioService audioService;
	/**
	 * Same pairing as the audio service flags: cacheBinding marks a requested bind and cacheBound
	 * a delivered connection.
	 */
	private boolean cacheBinding;
	private boolean cacheBound;

	/**
	 * Created once in onCreate and reused; updatePlayPauseButtons points buttonsView's click at
	 * one or the other depending on playback.
	 */
	private PlayClickListener playClickListener;
	private PauseClickListener pauseClickListener;

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Container around the play and pause buttons. A click on it plays or pauses, and a long press
	 * opens the context menu.
	 */
	private View buttonsView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Cached lookup that onStop clears, so the next access finds the view again. updateSeekBar
	 * reassigns it on every call.
	 */
	private SeekBar seekBar;
	/**
	 * Found lazily, the first time a download event or hideDownloadProgress needs it.
	 */
	private ProgressBar downloadProgress;
	/**
	 * Found lazily by showStatus and showStatusMessage, and cleared in onStop.
	 */
	private TextView statusText;
	// Toggles the visibility of the current-time view on each tick.
	private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			// The view is only known after setCurrentTime or another lazy lookup has filled
			// currentTimeView; until then a tick does nothing.
			if( currentTimeView != null ) {
				if( blinkVisible ) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Showing first and flipping afterwards means a tick with blinkVisible true shows
				// the time and the following tick hides it.
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Starts as STREAM and is replaced in onStart from the preferences. The play button and the
	 * context-menu play entry use it; the stream entry always forces STREAM.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * These menu item references are filled in onCreateOptionsMenu and stay null until the options
	 * menu exists, so every use checks for null.
	 */
	private MenuItem gotoCurrentTrackItem;

	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private AudioCacheService audioCacheService;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39866_activity_title);
	}

	/**
	 * Position of this screen in the activity_000_classes array, or -1 if it is not listed.
	 * showTrack passes it to ActivityNames.getActivityName.
	 */
	int activityIndex = -1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Created while the activity is constructed, so its delayed runnables run on that thread. Used
	 * to restore the status text after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Inflates the controls stub, wires the play and pause buttons and their context menus, finds
	 * this screen's index in the class list, and restores or reads the track index. It then loads
	 * the content ad and routes the volume keys to the music stream.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast39866_activity_title);

		// The stub exists only until it is inflated, because inflation replaces it in the
		// hierarchy; a later lookup of this id returns null and skips the block.
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		if( vs != null )
		{
			vs.setLayoutResource(R.layout.episode_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of giving it
			// the stub's id.
			vs.setInflatedId(View.NO_ID);
			View inflated = vs.inflate();
			if (inflated == null) {
				vs.setVisibility(View.GONE);
			}
		}
		// Every listener and view is created or looked up only when its field is still null, so
		// repeated calls reuse the same objects.
		if( playClickListener == null ){
			playClickListener = new PlayClickListener();
		}
		if( pauseClickListener == null ){
			pauseClickListener = new PauseClickListener();
		}
		if( playButton == null ){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if( playButton != null ){
			playButton.setOnClickListener(playClickListener);
			// Registering for a context menu makes a long press on play, pause or the button area
			// open the menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if( pauseButton == null ){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if( pauseButton != null ){
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if( buttonsView == null ){
			buttonsView = findViewById(R.id.buttons);
		}
		if( buttonsView != null ) {
			registerForContextMenu(buttonsView);
		}

		if( activityIndex == -1 ) {
			activityIndex = -1;
			// The outer loop covers a single array, with i only ever 0. Each entry is prefixed
			// with the package name and a dot and compared with the full class name. For example,
			// if getPackageName() equals the Java package and the third entry reads Podcast39866,
			// activityIndex becomes 2.
			for (int i = 0; i <= 0; i++) {
				int resId = 0;
				switch (i) {
					case 0:
						resId = R.array.activity_000_classes;
						break;
				}
				String[] items = getResources().getStringArray(resId);
				String toMatch = getPackageName() + ".";
				int resultIndex = -1;
				int itemIndex = 0;
				for (String item : items) {
					if (toMatch.concat(item).equals("com.mivorio.dev661033.app1068312.Podcast39866")) {
						resultIndex = itemIndex;
						break;
					}
					itemIndex++;
				}
				// Stops at the first array that contains a match; otherwise activityIndex stays
				// -1.
				if (resultIndex != -1) {
					activityIndex = resultIndex;
					break;
				}
			}
		}

		if( savedInstanceState != null )
		{
			// The restored index is kept in trackIndex even when no playlist is held yet; onStart
			// shows it once a playlist has been found.
			trackIndex = savedInstanceState.getInt("Track");
			if( playlist != null && trackIndex != -1 )
			{
				showTrack(trackIndex);
			}
		}
		// Runs only when a playlist is already held and no index was restored. It takes the track
		// from the TRACK_INDEX extra and the playlist from Podcast39866_PlaylistManager.
		if( playlist != null && trackIndex == -1 )
		{
			android.content.Intent intent = getIntent();
			if( intent != null )
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39866_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		// While this activity is in front, the hardware volume keys adjust the music stream even
		// when nothing is playing.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		// Passing -1 asks applyToolbarColor to take the tint from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Default tint, kept whenever the theme supplies no toolbar theme; applyToolbarColor replaces
	 * it.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Last bar colour from onToolbarSwatchReady, used for the controls and header backgrounds.
	 */
	private int barColor;
	
	/**
	 * With tint -1 the primary text colour of the toolbar theme is used, and if the theme
	 * attribute is absent (resource id 0) the previous tintColor is kept. Opaque white also has
	 * the int value -1 and therefore takes the theme path. The colour is applied as an SRC_IN
	 * filter to the play and pause icons, which recolours their opaque pixels, and as the text
	 * colour of five text views.
	 */
	private void applyToolbarColor(int tint)
	{
		if( tint == -1 ) {
			int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				int toolbar_theme_resource = ThemeUtils.obtainThemeAttributes(this, toolbar_theme);
				tintColor = ThemeUtils.getPrimaryTextColor(toolbar_theme_resource);
			}
		}
		else{
			tintColor = tint;
		}
		ImageView image;
		image = (ImageView)findViewById(R.id.play);
		if( image != null ) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if( image != null ) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text;
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = (TextView) findViewById(R.id.status_text);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = (TextView) findViewById(R.id.track_text);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = (TextView) findViewById(R.id.date_text);
		if (text != null) {
			text.setTextColor(tintColor);
		}
	}

	/**
	 * Receives the colours picked for the toolbar. It paints the controls and the episode header
	 * with bar_color, then tints icons and text with title_color through applyToolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int bar_color, int title_color)
	{
		// White means there is no bar colour, so only the text and icon tint are applied.
		if( bar_color != Color.WHITE )
		{
			barColor = bar_color;
			LinearLayout layout;
			layout = (LinearLayout) findViewById(R.id.music_controls);
			if( layout != null ) {
				layout.setBackgroundColor(barColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(barColor);
			}
		}
		applyToolbarColor(title_color);
	}

	/**
	 * Re-acquires the playlist and the shown track, reads the play mode, binds both services and
	 * registers the receivers. The guards keep a second onStart without an onStop in between from
	 * binding or registering twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// A playlist already held is kept. Otherwise the manager's current playlist is used, and a
		// null from the manager leaves the field null.
		if( playlist == null )
		{
			Playlist newPlaylist = Podcast39866_PlaylistManager.getCurrentPlaylist();
			if( newPlaylist != null )
			{
				playlist = newPlaylist;
			}
		}
		if( playlist != null )
		{
			// A restored or previously shown index takes priority over the TRACK_INDEX extra of
			// the launching intent.
			if( trackIndex != -1 )
			{
				showTrack(trackIndex);
			}
			else{
				android.content.Intent intent = getIntent();
				if( intent != null )
				{
					final int index = intent.getIntExtra("TRACK_INDEX", -1);
					if( index != -1 )
					{
						showTrack(index);
					}
				}
			}
		}
		// Read on every start, so a change made on the preferences screen applies as soon as the
		// user comes back.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// Bind to the audio service.
		if( !audioServiceBound && !audioServiceBinding ) {
			// The flag is set before bindService so that onStop unbinds even if the connection
			// never arrives.
			audioServiceBinding = true;
			android.content.Intent intent = new android.content.Intent("com.mivorio.dev661033.app1068312.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if( !cacheBound && !cacheBinding )
		{
			cacheBinding = true;
			android.content.Intent intent = new android.content.Intent("com.mivorio.dev661033.app1068312.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after this
			// activity unbinds. BIND_IMPORTANT asks the system to treat the service as important
			// to this client.
			startService(intent);
			bindService(intent, cacheServiceConnection,  Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if( cacheBound )
		{
			if( audioCacheService != null )
			{
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.mergeFile("Podcast39866_cache.dat");
			}
		}
		// Receive broadcasts from the audio service.
		if( audioServiceReceiver == null ) {
			// CATEGORY_DEFAULT is added to each filter. LocalBroadcastManager only delivers an
			// intent whose categories are all in the filter, so the sender's intents may carry
			// this category or none.
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev661033.app1068312.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev661033.app1068312.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev661033.app1068312.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev661033.app1068312.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev661033.app1068312.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if( fileDownloaderReceiver == null ) {
			IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev661033.app1068312.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.mivorio.dev661033.app1068312.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.mivorio.dev661033.app1068312.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.mivorio.dev661033.app1068312.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
			}
		}
		if( audioCacheReceiver == null ) {
			IntentFilter audioCacheServiceFilter = new IntentFilter("com.mivorio.dev661033.app1068312.AudioCache.broadcast.DOWNLOADED");
			audioCacheServiceFilter.addAction("com.mivorio.dev661033.app1068312.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheServiceFilter.addAction("com.mivorio.dev661033.app1068312.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheServiceFilter.addAction("com.mivorio.dev661033.app1068312.AudioCache.broadcast.DELETED");
			audioCacheServiceFilter.addAction("com.mivorio.dev661033.app1068312.AudioCache.broadcast.CANCELLED");
			audioCacheServiceFilter.addAction("com.mivorio.dev661033.app1068312.AudioCache.broadcast.ERROR");
			audioCacheServiceFilter.addAction("com.mivorio.dev661033.app1068312.AudioCache.broadcast.LOADED");
			audioCacheServiceFilter.addAction("com.mivorio.dev661033.app1068312.AudioCache.broadcast.DOWNLOADING");
			audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, audioCacheServiceFilter);
			}
		}
		// Binding is asynchronous, so audioService is usually still null here and updateSeekBar
		// does nothing; onServiceConnected calls it again once the service arrives.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * setIntent makes later getIntent calls see the new extras. The manager's current playlist
	 * replaces the held one when non-null. An extra of -1 leaves the shown track unchanged.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if( intent != null )
		{
			setIntent(intent);
			Playlist currentPlaylist = Podcast39866_PlaylistManager.getCurrentPlaylist();
			if( currentPlaylist != null )
			{
				playlist = currentPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if( index != -1 )
			{
				showTrack(index);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items so their visibility can be
	 * changed later without rebuilding the menu. It finishes through a super overload that also
	 * takes the inflater.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		{
			gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
			downloadItem = menu.findItem(R.id.download);
			cancelDownloadItem = menu.findItem(R.id.cancel_download);
			deleteItem = menu.findItem(R.id.delete);
			if( shareEnabled ) {
				MenuItem shareItem = menu.findItem(R.id.share);
				if( shareItem != null ){
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
			else{
				menu.removeItem(R.id.share);
			}
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			// The goto item is visible only when the service uses this playlist, the playlist has
			// a current index, and that index is not the shown track. For example, when the
			// service is on track 4 and the screen shows track 2, the item is visible.
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int playlistTrackIndex = playlist.getCurrentIndex();
				boolean enabled = samePlaylist && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex;
				gotoCurrentTrackItem.setVisible(enabled);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		if( downloadEnabled && audioCacheService != null && playlist != null ) {
			String fileName = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel apply only to remote items that have no cache entry yet, delete to those with one.
			boolean canDownload = item != null && item.isRemote() && !audioCacheService.hasEntry(fileName);
			if( downloadItem != null ){
				// Download also needs canDownload, meaning the file is not queued, downloading,
				// downloaded or playing. Cancel needs it to be queued or downloading.
				downloadItem.setVisible(canDownload && canDownload(fileName));
			}
			if( cancelDownloadItem != null ){
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fileName));
			}
			if( deleteItem != null ){
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasEntry(getCurrentUri()));
			}
		}
		else {
			// Without downloads enabled, the cache service or a playlist, all three cache entries
			// are hidden.
			if( downloadItem != null ){
				downloadItem.setVisible(false);
			}
			if( cancelDownloadItem != null ){
				cancelDownloadItem.setVisible(false);
			}
			if( deleteItem != null ){
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Every handled id returns true to consume the selection; any other id goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.download:{
				String filename = getCurrentUri();
				// With a bound cache service the download is requested directly. Otherwise a
				// DOWNLOAD intent with AUTOPLAY false starts the service, so the request still
				// goes out before binding completes.
				if( audioCacheService != null ){
					audioCacheService.download(filename, false);
				}
				else {
					android.content.Intent intent = new android.content.Intent("com.mivorio.dev661033.app1068312.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", filename);
					intent.putExtra("com.mivorio.dev661033.app1068312.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download:{
				// Cancel works only through a bound cache service; without one the selection is
				// consumed and nothing happens.
				if( audioCacheService != null ){
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			case R.id.delete:{
				if( audioCacheService != null ){
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else {
					Intent intent = new Intent("com.mivorio.dev661033.app1068312.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}
			// Jumps to the playlist's own current index. A playlist without one, or no playlist at
			// all, shows a toast instead.
			case R.id.goto_current_track:{
				if( playlist != null ) {
					int index = playlist.getCurrentIndex();
					if( index != -1 ) {
						showTrack(index);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case R.id.preferences:{
				android.content.Intent intent = new android.content.Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
			case R.id.rewind: {
				// Works only while the service uses this playlist. It seeks the service to 0 and
				// clears the stored progress of the playlist's current item, but resets the bar
				// and time text only when the service is on the shown track.
				if( isServiceOnPlaylist() )
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if( getSeekBar() != null && isPlayingThisTrack() )
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			// Builds "title (artist, album, date) uri", leaving out empty parts and their
			// separators. For example, with title T, artist A, no album and a date that parses,
			// the text is "T (A, abbreviated date) uri"; a date that fails to parse is dropped,
			// giving "T (A) uri".
			case R.id.share: {
				String text = "";
				// Without a playlist the activity title is shared. With a playlist but no item at
				// trackIndex, the text stays the empty string.
				String shareText = getTitle().toString();
				int index = trackIndex;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.pubDate;
						boolean showArtist = artist != null && artist.length() > 0;
						boolean showAlbum = album != null && album.length() > 0;
						boolean showDate = pubDate != null && pubDate.length() > 0;
						if( showArtist || showAlbum || showDate ) {
							title = title + " (";
							if( showArtist ) {
								title = title + artist;
								if( showAlbum ) {
									title = title + ", " + album;
								}
								if( showDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if( showAlbum ) {
								title = title + album;
								if( showDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (showDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							title = title + ")";
						}
						title = title + " ";
						text = title + audioItem.uri;
					}
					shareText = text;
				}
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				// The built text is placed into the listening_to string before the send intent is
				// started.
				share.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				this.startActivity(share);
				return true;
			}
			case R.id.stop: {
				// Stop is sent as an intent to the audio service, and only while the service uses
				// this playlist.
				if( isServiceOnPlaylist() )
				{
					Intent intent = new Intent("com.mivorio.dev661033.app1068312.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ids for entries added to the context menu at runtime; onContextItemSelected switches on
	 * them.
	 */
	static private final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	static private final int CONTEXT_MENU_DOWNLOAD_FILE  = 12;
	static private final int CONTEXT_MENU_CANCEL_DOWNLOAD_FILE  = 13;
	static private final int CONTEXT_MENU_STREAM_TRACK = 14;
	static private final int CONTEXT_MENU_PLAY_TRACK = 15;
	static private final int CONTEXT_MENU_PAUSE_TRACK = 16;
	static private final int CONTEXT_MENU_STOP_TRACK = 17;
	static private final int CONTEXT_MENU_REWIND = 18;
	static private final int CONTEXT_MENU_DELETE_FILE = 19;

	/**
	 * Skips an id the menu already holds, so building the menu again never duplicates an entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resourceId)
	{
		if( menu.findItem(id) == null) {
			menu.add(0, id, 0, resourceId);
		}
	}

	/**
	 * Entries are added only when both the cache service and a playlist exist; otherwise the menu
	 * has just its header. A remote item that is not cached gets the download, cancel, stream,
	 * pause and stop entries. Any other item gets play, pause and stop from the service state.
	 * Rewind and delete are added in both cases.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, view, menuInfo);
		if( menu == null ){
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if( audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if( item != null && item.isRemote() && !audioCacheService.hasEntry(getCurrentUri())) {
				if( downloadEnabled && canDownload(getCurrentUri()) ) {
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_FILE, R.string.audio_context_menu_download);
				}
				if( isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD_FILE, R.string.audio_context_menu_cancel_download);
				}
				String fileName = getCurrentUri();
				boolean canStream = false;
				if( audioCacheService != null ) {
					CacheItem.CacheState status = audioCacheService.getStatus(fileName);
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused.
					canStream = status != CacheItem.CacheState.STREAMING &&
							status != CacheItem.CacheState.DOWNLOADING &&
							status != CacheItem.CacheState.DOWNLOADED &&
							status != CacheItem.CacheState.PLAYING &&
							status != CacheItem.CacheState.PAUSED;
				}
				if (canStream) {
					addMenuItem(menu, CONTEXT_MENU_STREAM_TRACK, R.string.audio_context_menu_stream);
				}
				// isPlayingThisTrack is true only with a non-null audioService, so the calls after
				// it are reached only when the service is bound.
				if( isPlayingThisTrack() && audioService.isPlaying() ) {
					addMenuItem(menu, CONTEXT_MENU_PAUSE_TRACK, R.string.audio_context_menu_pause);
				}
				if( isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CONTEXT_MENU_STOP_TRACK, R.string.audio_context_menu_stop);
				}
			}
			else if( audioService != null ) {
				if( !isPlayingThisTrack() || !audioService.isPlaying() ) {
					addMenuItem(menu, CONTEXT_MENU_PLAY_TRACK, R.string.audio_context_menu_play);
				}
				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_MENU_PAUSE_TRACK, R.string.audio_context_menu_pause);
				}
				if ( isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CONTEXT_MENU_STOP_TRACK, R.string.audio_context_menu_stop);
				}
			}
			else if( !isPlayingThisTrack() || !audioService.isPlaying() ) {
				addMenuItem(menu, CONTEXT_MENU_PLAY_TRACK, R.string.audio_context_menu_play);
			}
			// Rewind needs a seek bar with a positive position.
			if( seekBar != null && seekBar.getProgress() > 0 ) {
				addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			if( audioCacheService.hasEntry(getCurrentUri())) {
				addMenuItem(menu, CONTEXT_MENU_DELETE_FILE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch( item.getItemId() ) {
			case CONTEXT_MENU_DOWNLOAD_FILE:{
				if( audioCacheService != null ) {
					audioCacheService.download(getCurrentUri(), false);
				}
				else {
					Intent intent = new Intent("com.mivorio.dev661033.app1068312.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev661033.app1068312.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			// The PendingIntent asks this podcast to play the track once its download finishes.
			// IdGenerator supplies a new request code, so earlier pending intents are not
			// replaced. Without a bound cache service the same request goes out as a DOWNLOAD
			// intent with AUTOPLAY true.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:{
				if( playlist != null ) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						int reqCode = IdGenerator.next();
						String notificationTitle = audioItem.title;
						PendingIntent intent = Podcast39866.createPlayPendingIntent(this, playlist, trackIndex, notificationTitle, reqCode);
						if( audioCacheService != null ) {
							audioCacheService.downloadFile(getCurrentUri(), false, true, intent);
						}
						else {
							Intent service = new Intent("com.mivorio.dev661033.app1068312.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", getCurrentUri());
							service.putExtra("com.mivorio.dev661033.app1068312.extra.AUTOPLAY", true);
							service.putExtra("com.mivorio.dev661033.app1068312.extra.AUTOPLAY_INTENT", intent);
							startService(service);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			case CONTEXT_MENU_CANCEL_DOWNLOAD_FILE:{
				if( audioCacheService != null ) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			case CONTEXT_MENU_PLAY_TRACK: {
				// The play entry uses the preferred mode, while the stream entry below forces
				// STREAM whatever the preference is.
				playTrack(playMode);
				getActivityTitleForAnalytics();
				return true;
			}
			case CONTEXT_MENU_STREAM_TRACK: {
				playTrack(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			}
			case CONTEXT_MENU_PAUSE_TRACK:{
				// Pause applies only when the service is on the shown track of this playlist.
				if( isPlayingThisTrack() )
				{
					pauseTrack();
				}
				return true;
			}
			case CONTEXT_MENU_STOP_TRACK:{
				if( isServiceOnPlaylist() )
				{
					Intent intent = new Intent("com.mivorio.dev661033.app1068312.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case CONTEXT_MENU_REWIND: {
				if( isServiceOnPlaylist() )
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if( getSeekBar() != null && isPlayingThisTrack() )
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case CONTEXT_MENU_DELETE_FILE: {
				if( audioCacheService != null ) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else {
					Intent intent = new Intent("com.mivorio.dev661033.app1068312.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Saves the cache first, while audioCacheService is still set, since it is nulled further
	 * down. Each service is unbound only if a bind was requested, and the receivers are
	 * unregistered so no broadcasts reach a stopped activity. The cached status and seek views are
	 * cleared so they are looked up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);

		// Tests the binding flag rather than the bound flag, because a bind that is requested but
		// not yet connected must still be unbound.
		if( audioServiceBinding )
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if( cacheBinding )
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		if( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if( fileDownloaderReceiver != null )
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if( audioCacheReceiver != null )
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		statusText = null;
		seekBar = null;
	}

	/**
	 * Stops the blink timer before the activity is torn down.
	 */
	@Override
	public void onDestroy() {
		stopBlink();
		super.onDestroy();
	}

	/**
	 * Finishes this activity and then lets the superclass handle the back press.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Loads the content ad into the same layout that onCreate filled.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Read back in onCreate from the same "Track" key.
		state.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Plays the shown track in the preferred mode.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override public void onClick( View view ) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the service is on this track; pauseTrack checks that itself.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override public void onClick( View view )
		{
			pauseTrack();
		}
	}

	/**
	 * Return true if the {@link #playlist} object exists and is the
	 * same playlist used by the running {@link #audioService} object.
	 *
	 * @return see description.
	 */
	private boolean isServiceOnPlaylist() {
		boolean bRet = false;
		if (audioService != null && playlist != null) {
			bRet = playlist.isSameAs(audioService.getPlaylist());
		}
		return bRet;
	}

	/**
	 * Return true if {@link #playlist} object exists and the track
	 * index is the current track index of the playlist object.
	 *
	 * @return see description.
	 */
	private boolean isPlaylistCurrentTrack() {
		boolean bRet = false;
		if (playlist != null) {
			bRet = (playlist.getCurrentIndex() == trackIndex);
		}
		return bRet;
	}

	/**
	 * Return true if {@link #audioService} object exists, {@link #playlist} object
	 * exists and is the same playlist used by the running {@link #audioService} object, and
	 * the running {@link #audioService} is playing the current track.
	 *
	 * @return see description.
	 */
	private boolean isPlayingThisTrack() {
		boolean bRet = false;
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
			// Compares only track indexes and does not check the playback state, so it is also
			// true while the service is stopped or paused on this track.
			bRet = audioService.currentTrackIndex == trackIndex;
		}
		return bRet;
	}

	/*
		Return true if audioCacheService exists and the file-status
		is not queued, downloading, downloaded or playing
	 */
	private boolean canDownload(String filename)
	{
		if( audioCacheService == null )
		{
			return false;
		}
		else {
			CacheItem.CacheState status = audioCacheService.getStatus(filename);
			// Any other state allows a download; for example NONE, PAUSED, STREAMING or ERROR
			// returns true.
			return  status != CacheItem.CacheState.QUEUED &&
					status != CacheItem.CacheState.DOWNLOADING &&
					status != CacheItem.CacheState.DOWNLOADED &&
					status != CacheItem.CacheState.PLAYING;
		}
	}

	/*
		Return true if audioCacheService exists and the file-status
		is one where the file is downloading
	 */
	private boolean isDownloading(String filename)
	{
		if( audioCacheService == null )
		{
			return false;
		}
		else {
			CacheItem.CacheState status = audioCacheService.getStatus(filename);
			return  status == CacheItem.CacheState.DOWNLOADING;
		}
	}
	/*
		Return true if audioCacheService exists and the file-status
		is one where the file is queued or downloading
	 */
	private boolean isQueuedOrDownloading(String filename)
	{
		if( audioCacheService == null )
		{
			return false;
		}
		else {
			CacheItem.CacheState status = audioCacheService.getStatus(filename);
			return  status == CacheItem.CacheState.QUEUED ||
					status == CacheItem.CacheState.DOWNLOADING;
		}
	}

	/**
	 * Attempt to pause the currently playing track.
	 */
	private void pauseTrack()
	{
		// PAUSED is stored in the cache before the PAUSE intent is sent. resolveStatus relies on
		// that stored state, and lets a later PLAYING replace it once this track plays again.
		if( audioService != null && playlist != null ) {
			boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
			boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
			if( isSameTrack ) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev661033.app1068312.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Cached seek-bar object for use within this activity instance.
	 *
	 * @return The seek-bar object or null if it cannot be obtained.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns 0 when there is no seek bar. The value is in milliseconds, matching the
	 * setMax(durationSeconds * 1000) call in showTrack.
	 */
	private int getSeekPosition() {
		int pos = 0;
		if (getSeekBar() != null) {
			pos = seekBar.getProgress();
		}
		return pos;
	}

	/**
	 * If {@link #playlist} exists and {@link #trackIndex} is an index
	 * within the playlist then play the track based on the specified
	 * {@link PlayMode} parameter. Prior to playing the track configure
	 * the {@link #audioService} object to use the playlist and store the
	 * current seek position in the {@link #audioCacheService}.
	 *
	 * @param type Player-type to use for playback.
	 * @see #playlist
	 * @see #trackIndex
	 * @see #audioService
	 * @see #startPlayback(Intent)
	 */
	private void playTrack(PlayMode type)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex) ) {
			// The service receives this playlist before the PLAY intent, so the TRACK_INDEX extra
			// refers to this playlist.
			if( audioService != null ){
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if( item != null ) {
				// Local files and assets play at once from the seek-bar position. That position is
				// stored in the cache as well, so the episode can resume from it.
				if( item.isLocalFile() || item.isAsset() ) {
					Intent intent = new Intent("com.mivorio.dev661033.app1068312.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev661033.app1068312.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev661033.app1068312.extra.SEEK_TO", seekTo);
					if( audioCacheService != null ) {
						audioCacheService.setProgress(item.uri, seekTo);
					}
					showStatus(CacheItem.CacheState.PLAYING);
					startPlayback(intent);
				}
				else {
					// Live items, and items that are neither local, asset nor remote, fall through
					// without any action.
					if (!item.type.isLive() && item.isRemote()) {
						if( audioCacheService != null ) {
							if (audioCacheService.hasEntry(item.uri)) {
								Intent intent = new Intent("com.mivorio.dev661033.app1068312.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev661033.app1068312.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								intent.putExtra("com.mivorio.dev661033.app1068312.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(item.uri, seekTo);
								// A cached file shows STREAMING only if the service already
								// streams this same file; otherwise it shows PLAYING.
								if( audioService != null && audioService.getCurrentItem() != null && isCurrentFilename(audioService.getCurrentItem().uri) && audioService.isStreaming() ) {
									showStatus(CacheItem.CacheState.STREAMING);
								}
								else{
									showStatus(CacheItem.CacheState.PLAYING);
								}
								startPlayback(intent);
							}
							else if( type == PlayMode.STREAM ) {
								Intent intent = new Intent("com.mivorio.dev661033.app1068312.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev661033.app1068312.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								intent.putExtra("com.mivorio.dev661033.app1068312.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(item.uri, seekTo);
								// In stream mode PLAYING is shown if the service is already active
								// on this file; otherwise STREAMING is shown until the player
								// reports its state.
								if (audioService != null && audioService.getCurrentItem() != null && isCurrentFilename(audioService.getCurrentItem().uri) && audioService.isPlaybackActive() ) {
									showStatus(CacheItem.CacheState.PLAYING);
								}
								else {
									showStatus(CacheItem.CacheState.STREAMING);
								}
								startPlayback(intent);
							}
							else {
								// In download mode the file is fetched first and played through
								// the pending intent. This needs canDownload, a non-empty uri and
								// available storage, and each failure shows a toast.
								boolean canDownload = canDownload(item.uri);
								if (canDownload) {
									String filename = item.uri;
									if (filename != null && filename.length() > 0) {
										if (ConnectionPolicy.isStorageAvailable()) {
											int seekTo = getSeekPosition();
											audioCacheService.setProgress(item.uri, seekTo);

											boolean success = audioCacheService.downloadFile(filename, false, true, Podcast39866.createPlayPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.next()));
											if (!success) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
						else{
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the empty string when there is no playlist or no item at trackIndex. Callers that
	 * compare broadcast file names require a non-empty name first, so the empty string never
	 * matches.
	 */
	private String getCurrentUri()
	{
		String uri = "";
		if( playlist != null ) {
			AudioItem item = playlist.getItem(trackIndex);
			if( item != null ) {
				uri = item.uri;
			}
		}
		return uri;
	}

	/**
	 * Convenience method for the caller
	 *
	 * @param filename URI to compare.
	 * @return true if the specified URI matches the one for this activity instance.
	 */
	private boolean isCurrentFilename( String filename )
	{
		return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
	}

	/**
	 * Update the 'status-text' view if present to indicate the status
	 * for the specified status-value parameter. Alternatively if the
	 * specified status-value parameter is the 'stopped' or 'ready' status-
	 * value, then simply set an empty string.
	 *
	 * @param status The status value to apply to the status-text view.
	 */
	private void showStatus(CacheItem.CacheState status)
	{
		if( statusText == null ){
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if( statusText != null ){
			if( status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY ) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Convenience method to fetch the status of the
	 * specified file if the {@link #audioCacheService}
	 * object exists.
	 *
	 * @param filename File to query status.
	 * @return Status value for the specified file.
	 * @see #audioCacheService
	 * @see AudioCacheService#getStatus(String)
	 */
	private CacheItem.CacheState getCacheState(String filename) {
		if( audioCacheService != null ) {
			return audioCacheService.getStatus(filename);
		}
		else {
			return CacheItem.CacheState.NONE;
		}
	}

	/**
	 * Worker method to show the specified status-text via
	 * the {@link #statusText} text view object.
	 *
	 * @param value Text to apply to the status-text view.
	 * @see #statusText
	 */
	private void showStatusMessage(String value )
	{
		if( statusText == null ){
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if( statusText != null ) {
			statusText.setText(value);
		}
	}

	/**
	 * Hide the {@link #downloadProgress} view.
	 *
	 * @see #downloadProgress
	 */
	private void hideDownloadProgress()
	{
		if( downloadProgress == null ) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if( downloadProgress != null ) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Update and adjust all the views for the specified track based on the
	 * {@link #playlist} object and cache the specified track index in the
	 * {@link #trackIndex} variable.
	 *
	 * @param track Track index for updating the current view objects.
	 * @see #playlist
	 * @see #trackIndex
	 * @see #getCacheState(String)
	 * @see #hideDownloadProgress()
	 * @see #refreshSeekFromCache(String)
	 * @see #getSeekBar()
	 * @see #updateGotoItemVisibility()
	 * @see #updateMenuItems()
	 * @see #refreshPlaybackState()
	 * @see #setTotalTime(String)
	 */
	private void showTrack(int track)
	{
		// Without a playlist, or with no item at that index, nothing changes and trackIndex keeps
		// its old value.
		if (playlist != null) {
			AudioItem item = playlist.getItem(track);
			if (item != null) {
				// Set before the refresh calls below, because they read it through getCurrentUri
				// and isPlayingThisTrack.
				trackIndex = track;
				int iDurationSeconds = 0;
				String title = item.title;
				String description = item.description;
				String date = "";
				if (item.pubDate != null && item.pubDate.length() > 0) {
					Date d = DateParser.parse(item.pubDate);
					Date today = new Date();
					if (d != null) {
						// The relative span is measured from now with minute resolution and
						// abbreviated, for example an episode published three hours ago reads as
						// an abbreviated "3 hours ago". A date that fails to parse is shown as the
						// raw pubDate text.
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.pubDate;
					}
				}
				String duration = "";

				TextView text;
				text = (TextView) findViewById(R.id.title_text);
				if (text != null) {
					text.setText(title);
				}
				text = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The position is 1-based: trackIndex 0 in a playlist of 12 gives the
					// arguments 1 and 12.
					String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
					if (text != null) {
						text.setText(trackText);
						text.setVisibility(View.VISIBLE);
					}
				}
				else if (text != null) {
					text.setVisibility(View.GONE);
				}
				text = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (text != null) {
						text.setText(date);
						text.setVisibility(View.VISIBLE);
					}
				}
				else if (text != null) {
					text.setVisibility(View.GONE);
				}
				text = (TextView) findViewById(R.id.description_text);
				if (text != null) {
					// A null description shows the no_description string, while an empty string
					// leaves the view blank.
					if (description != null) {
						text.setText(description);
					} else {
						text.setText(getString(R.string.no_description));
					}
				}
				TextView heading = (TextView) findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				String artist = "";
				if (artist.length() > 0) {
					text = (TextView) findViewById(R.id.artist_text);
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(artist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					text = (TextView) findViewById(R.id.artist_text);
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// The cache status is shown first, and the download bar is hidden unless the file
				// is downloading.
				refreshCacheStatus(item.uri);
				CacheItem.CacheState state = getCacheState(item.uri);
				if( state != CacheItem.CacheState.DOWNLOADING )
				{
					hideDownloadProgress();
				}

				refreshSeekFromCache(item.uri);

				// Durations are stored in seconds and the bar works in milliseconds: 125 seconds
				// sets the max to 125000. Without a positive duration the total time and the max
				// are left unchanged.
				if (item.durationSeconds > 0) {
					duration = TimeFormat.format(item.durationSeconds * 1000);
					setTotalTime(duration);
					iDurationSeconds = item.durationSeconds;
					if (getSeekBar() != null) {
						seekBar.setMax(iDurationSeconds * 1000);
					}
				}
				// refreshPlaybackState runs last, so when the service is connected its state
				// overrides the cache status shown above.
				updateGotoItemVisibility();
				updateMenuItems();
				refreshPlaybackState();
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityNames.getActivityName(this, activityIndex)).append(")");
			}
		}
	}

	/**
	 * Update the visibility of the {@link #gotoCurrentTrackItem}: it is shown
	 * when the service plays this playlist but another track than this one.
	 */
	private void updateGotoItemVisibility()
	{
		// Visibility is changed only when it differs, and the menu is then invalidated so
		// onPrepareOptionsMenu runs again.
		if( this.gotoCurrentTrackItem != null ) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean newVisible = false;
			// Hidden when there is no service or no shown track.
			if( this.audioService != null && this.trackIndex != -1 ) {
				newVisible = isServiceOnPlaylist() && !isPlaylistCurrentTrack();
			}
			if( visible != newVisible ) {
				gotoCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Update the visibility of each object property in the active menu
	 * based on the states of the various player and cache services.
	 *
	 * @see #audioCacheService
	 * @see #playlist
	 * @see #getCurrentUri()
	 * @see #downloadItem
	 * @see #canDownload(String)
	 * @see #cancelDownloadItem
	 * @see #isDownloading(String)
	 * @see #deleteItem
	 */
	private void updateMenuItems()
	{
		// changed collects whether any item's visibility actually moved. The menu is invalidated
		// only then, even though download progress broadcasts call this method many times.
		boolean changed = false;
		if( this.audioCacheService  != null && playlist != null ) {
			String fileName = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canCache = item != null && item.isRemote() && !audioCacheService.hasEntry(fileName);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisible = canCache && canDownload(fileName);
				if( visible != newVisible ) {
					downloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// The cancel item is visible only while the file is downloading.
				boolean newVisible = canCache && isDownloading(fileName);
				if( visible != newVisible ) {
					cancelDownloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisible = item != null && item.isRemote() && audioCacheService.hasEntry(getCurrentUri());
				if( visible != newVisible ) {
					deleteItem.setVisible(newVisible);
					changed = true;
				}
			}
		}
		else {
			if (downloadItem != null) {
				if( downloadItem.isVisible() ) {
					downloadItem.setVisible(false);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				if( cancelDownloadItem.isVisible() ) {
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}
			if (deleteItem != null) {
				if( deleteItem.isVisible() ) {
					deleteItem.setVisible(false);
					changed = true;
				}
			}
		}
		if( changed ) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Query and return the status value for the specified file if present
	 * otherwise return the specified default status value.
	 *
	 * @param filename File-ID for the status query.
	 * @param state Default status value to apply.
	 * @return Resolved file-status for the specified file.
	 * @see #audioCacheService
	 */
	private CacheItem.CacheState resolveStatus(String filename, CacheItem.CacheState state)
	{
		CacheItem.CacheState status;
		if( audioCacheService != null ) {
			status = audioCacheService.getStatus(filename);
		}
		else {
			status = CacheItem.CacheState.NONE;
		}
		// A PAUSED stored by pauseTrack gives way to the caller's PLAYING once the player plays this
		// track again. Nothing is stored: the list stores STREAMING or PLAYING by its own rule.
		if( status == CacheItem.CacheState.PAUSED && state == CacheItem.CacheState.PLAYING && isPlayingThisTrack() ) {
			return state;
		}
		// Any stored state other than NONE wins over the caller's state. For example, a stored
		// DOWNLOADED with PLAYING passed in shows DOWNLOADED, and NONE with STOPPED passed in
		// shows STOPPED.
		if( status != CacheItem.CacheState.NONE ) {
			return status;
		}
		return state;
	}

	/**
	 * Reflect the current playback state of the connected {@link #audioService}
	 * in this activity. Does nothing while the service is not connected.
	 *
	 * @see #audioService
	 * @see #updatePlayPauseButtons(boolean)
	 * @see #updateSeekBar()
	 * @see #resolveStatus(String, CacheItem.CacheState)
	 * @see #showStatus(CacheItem.CacheState)
	 * @see #resetSeekBar()
	 * @see #showStatusMessage(String)
	 */
	private void refreshPlaybackState()
	{
		if( audioService != null ) {
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if( state == AudioService.PlaybackState.Playing ) {
				updateSeekBar();
				// Blinking runs while playing, stopped or preparing.
				startBlink();
				CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
				status = resolveStatus(getCurrentUri(), status);
				showStatus(status);
			}
			else if( state == AudioService.PlaybackState.Paused ) {
				// Paused is the one state that stops the blink, and stopBlink leaves the current
				// time steadily visible.
				stopBlink();
				showStatus(CacheItem.CacheState.PAUSED);
			}
			else if( state == AudioService.PlaybackState.Stopped ) {
				resetSeekBar();
				startBlink();
				CacheItem.CacheState status = CacheItem.CacheState.STOPPED;
				status = resolveStatus(getCurrentUri(), status);
				showStatus(status);
			}
			else if( state == AudioService.PlaybackState.Preparing ) {
				startBlink();
				if( playlist != null ) {
					AudioItem item = playlist.getItem(trackIndex);
					if( item != null ) {
						// The buffering message appears only for remote items that the cache has
						// no entry for.
						if( item.isRemote() && (audioCacheService == null || !audioCacheService.hasEntry(item.uri)) ) {
							showStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * If the service {@link #audioCacheService} object exists then ask the
	 * service for the status of the specified file and display the status
	 * by calling the {@link #showStatus(CacheItem.CacheState)} method.
	 */
	private void refreshCacheStatus( String filename )
	{
		// Does nothing while the cache service is unbound.
		if( audioCacheService != null ) {
			CacheItem.CacheState status = audioCacheService.getStatus(filename);
			showStatus(status);
		}
	}

	/**
	 * Resolve the playback seek position of the specified file from
	 * the cache and if found set the seek position for the seek-bar
	 * to the resolved value and also format and display the seek
	 * position as a time-based value.
	 *
	 * @param filename File-ID to poll for a defined seek position.
	 * @see #audioCacheService
	 * @see #getSeekBar()
	 * @see #setCurrentTime(String)
	 */
	private void refreshSeekFromCache(String filename)
	{
		if( audioCacheService != null ) {
			int seekPosition = audioCacheService.getProgress(filename);
			// A stored position of 0 or less leaves the bar and the time text as they were.
			if( seekPosition > 0 ) {
				if (getSeekBar() != null) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
		}
	}

	/**
	 * Reset the time-based progress of the track-playback
	 * by adjusting the seek-bar progress to 0 and the time-based
	 * text-view object to "0:00".
	 *
	 * @see #seekBar
	 * @see #setCurrentTime(String)
	 */
	private void resetSeekBar()
	{
		if( seekBar == null ){
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if( seekBar != null ) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Update the seek-bar from the playback progress of the {@link #audioService}
	 * object when it plays this track, otherwise from the progress stored in the
	 * {@link #audioCacheService}. While playback is active a poller keeps the
	 * seek-bar updated.
	 *
	 * @see #seekBar
	 * @see #audioService
	 * @see #audioCacheService
	 * @see #progressUpdater
	 */
	private void updateSeekBar()
	{
		// The view is looked up again on every call. Nothing happens until the audio service is
		// bound.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if( seekBar != null && audioService != null )
		{
			AudioItem item = null;
			boolean samePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist()) ;
			boolean sameTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
			if( audioService.isReady() && sameTrack) {
				// Position and duration come from the service only when it is ready and on the
				// shown track; otherwise they come from the progress stored in the cache.
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();
				if( seekPosition > 0 ) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormat.format(duration));
				}
				else {
					setTotalTime("0:00");
				}
				// Update the seek position every second while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}

			}
			else{
				if( playlist != null ) {
					item = playlist.getItem(trackIndex);
				}
				// The stored progress is used when it is positive and otherwise reset to 0.
				// Without a cache service or an item, only the bar is reset and the time text
				// keeps its value.
				if( audioCacheService != null && item != null ) {
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormat.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else{
					seekBar.setProgress(0);
				}
			}
			// Each call replaces the previous listener. Only user drags count. The service seeks
			// only when it is on this track, but the time text and the stored progress always
			// follow the drag, so a later play resumes at that point through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
												   @Override
												   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
													   if( fromUser && audioService != null )
													   {
										       			   boolean samePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
										       			   boolean sameTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
														   if( sameTrack )
														   {
															   audioService.seekTo(progress);
														   }
														   setCurrentTime(TimeFormat.format(progress));
														   if( audioCacheService != null )
														   {
															   audioCacheService.setProgress(getCurrentUri(), progress);
														   }
													   }
												   }
												   @Override
												   public void onStartTrackingTouch(SeekBar seekBar) {
												   }

												   @Override
												   public void onStopTrackingTouch(SeekBar seekBar) {
												   }
											   }
			);
			// The pause button is shown only when the service is playing the shown track.
			updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
		}
	}

	/**
	 * Update the visibility of the play and pause buttons based on the
	 * isPlaying state-value.
	 *
	 * @param isPlaying Current activity-playing state.
	 */
	private void updatePlayPauseButtons(boolean isPlaying )
	{
		// Exactly one of play and pause is visible, and a click on the button area performs the
		// action of the visible button.
		if( playButton == null ){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if( pauseButton == null ){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if( buttonsView == null ){
			buttonsView = findViewById(R.id.buttons);
		}
		if( this.buttonsView != null ) {
			buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
		}
		if( this.playButton != null ){
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if( this.pauseButton != null ){
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void setTotalTime(String text)
	{
		if( totalTimeView == null ){
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	private void setCurrentTime(String text)
	{
		if( this.currentTimeView == null ){
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if( this.currentTimeView != null ) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Start the audio-playback service via the specified intent and then
	 * refresh the seek-bar's UI elements, or bind to the service using
	 * the {@link #audioServiceConnection} object if the audio service is not
	 * already bound.
	 *
	 * @param intent Directive to start the new audio-playback.
	 * @see #updateSeekBar()
	 * @see #audioServiceBound
	 * @see #audioServiceConnection
	 */
	private void startPlayback(Intent intent)
	{
		// startService runs first, so playback continues independently of this binding. If the
		// service is not bound yet, the bind is requested and onServiceConnected refreshes the
		// seek bar; otherwise it is refreshed now.
		startService(intent);
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	// Local subclasses
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if( "com.mivorio.dev661033.app1068312.broadcast.STATE_CHANGED".equals(action) ) {
				String state = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev661033.app1068312.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev661033.app1068312.extra.CURRENT_ITEM");
				// The broadcast counts as this screen's only when its player type is 2, the
				// playlist's current index is the shown track, and the broadcast item matches the
				// playlist's current item. Any other broadcast resets the bar, shows the play
				// button and starts blinking.
				boolean isActive = type == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.matches(playlist.getCurrentItem());
				if( isActive ) {
					// valueOf needs the STATE extra to be the exact name of a PlaybackState
					// constant; a missing or unknown name throws.
					final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf( state);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlink();
						CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
						status = resolveStatus(getCurrentUri(), status);
						showStatus(status);
					}
					else if (playbackState == AudioService.PlaybackState.Paused) {
						stopBlink();
						showStatus(CacheItem.CacheState.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();
						CacheItem.CacheState status = CacheItem.CacheState.STOPPED;
						status = resolveStatus(getCurrentUri(), status);
						showStatus(status);
					}
					else if( playbackState == AudioService.PlaybackState.Preparing ){
						startBlink();
						if( playlist != null ) {
							AudioItem item = playlist.getItem(trackIndex);
							if( item != null ) {
								if ( item.isRemote() && (audioCacheService == null || !audioCacheService.hasEntry(item.uri)) ) {
									showStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// The goto item is refreshed only when the new state is Playing.
					if( AudioService.PlaybackState.valueOf( state) == AudioService.PlaybackState.Playing ) {
						updateGotoItemVisibility();
					}
				}
				else{
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlink();
				}
			}
			else if( "com.mivorio.dev661033.app1068312.broadcast.POSITION_CHANGED".equals(action) ){
				// Handle position change
				String filename = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.FILE");
				// Position updates for other files are ignored. For the shown file, the bar and
				// time move and the position is stored so it survives leaving the screen.
				boolean isCurrent = isCurrentFilename(filename);
				if( isCurrent ){
					final int position = intent.getIntExtra("com.mivorio.dev661033.app1068312.extra.SEEK_POSITION", 0);
					if( getSeekBar() != null )
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					if( audioCacheService != null )
					{
						audioCacheService.setProgress(filename, position);
					}
				}
			}
			else if( "com.mivorio.dev661033.app1068312.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ){
				// The now-playing text is not shown by this activity.
			}
			else if( "com.mivorio.dev661033.app1068312.broadcast.TRACK_CHANGED".equals(action) ){
				int index = intent.getIntExtra("com.mivorio.dev661033.app1068312.extra.TRACK_INDEX", -1);
				// Broadcasts of another playlist, or of the track already on screen, are ignored.
				if( index != trackIndex && isServiceOnPlaylist() ){
					showTrack(index);
				}
			}
			else if( "com.mivorio.dev661033.app1068312.broadcast.ERROR".equals(action) ){
				// Handle audio player error
				if( audioService != null )
				{
					showStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Follows FileDownloader broadcasts for the shown file's uri and turns them into status text,
	 * the download bar and menu visibility.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.mivorio.dev661033.app1068312.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("com.mivorio.dev661033.app1068312.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev661033.app1068312.extra.TOTAL_BYTES", 0);
					// With a known total, the text shows progress out of the total and the bar is
					// scaled through toProgressValue. The bar hides once its value reaches the
					// max. With a total of 0, only the byte count is shown and the bar is not
					// touched.
					if (totalBytes > 0) {
						String progressText = TimeFormat.formatProgressBytes(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						showStatusMessage(progressText);
						int value = TimeFormat.toProgressValue(progress);
						int max = TimeFormat.toProgressValue(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(value);
							downloadProgress.setVisibility(value < max ? View.VISIBLE : View.GONE);
						}
					} else {
						String progressText = TimeFormat.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
						showStatusMessage(progressText);
					}
					// Called on every progress broadcast; updateMenuItems only invalidates the
					// menu when a visibility actually changes.
					updateMenuItems();
				}
			}
			else if( "com.mivorio.dev661033.app1068312.FileDownloader.broadcast.CANCELLED".equals(action)){
				String filename = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI");
				if( filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
					showStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if( "com.mivorio.dev661033.app1068312.FileDownloader.broadcast.ERROR".equals(action)){
				String filename = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI");
				if( filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.ERROR_MESSAGE");
					// A non-empty error message from the extra is shown; otherwise the generic
					// ERROR label is shown.
					if( errorMessage != null && errorMessage.length() > 0 ) {
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Follows broadcasts from the audio cache about loading, downloading, finished, deleted,
	 * cancelled, failed and changed-status files, filtered to the shown file except for LOADED.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.mivorio.dev661033.app1068312.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.FILENAME");
				// LOADED matters for either cache file this screen uses: the base cache it selects
				// or the podcast cache it merges.
				if( filename != null &&
						(filename.equals("audio_cache.dat") ||
						filename.equals("Podcast39866_cache.dat") )
				){
					updateMenuItems();
				}
			}
			else if ( "com.mivorio.dev661033.app1068312.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI");
				if( filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev661033.app1068312.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev661033.app1068312.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)){
				String fromUri = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI");
				if( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateMenuItems();
					showStatus(CacheItem.CacheState.DOWNLOADED);
					// When the audio service is bound, its current position is stored together
					// with DOWNLOADED; the -1 sentinel means it is unbound and only the status is
					// stored.
					if( fromUri != null && audioCacheService != null && playlist != null ) {
						int progress = -1;
						if( audioService != null ) {
							progress = audioService.getPosition();
						}
						if( progress != -1 ){
							audioCacheService.setProgressAndStatus(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
						}
						else {
							audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev661033.app1068312.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI");
				if( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// The deleted message is shown and then, after 4.5 seconds, replaced by the
					// real state before the menu is refreshed. If both services have gone by then,
					// only updateMenuItems runs and hides the three cache items.
					showStatusMessage(context.getString(R.string.status_deleted));
					if( handler != null ) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showStatus(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										showStatus(audioCacheService.getStatus(getCurrentUri()));
									}
								}
								else if( audioCacheService != null) {
									showStatus(audioCacheService.getStatus(getCurrentUri()));
								}
								updateMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast39866_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if( "com.mivorio.dev661033.app1068312.AudioCache.broadcast.CANCELLED".equals(action)){
				String filename = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI");
				if( filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
					showStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if( "com.mivorio.dev661033.app1068312.AudioCache.broadcast.ERROR".equals(action)){
				String filename = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI");
				if( filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.ERROR_MESSAGE");
					if( errorMessage != null && errorMessage.length() > 0 ) {
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showStatus(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if( "com.mivorio.dev661033.app1068312.AudioCache.broadcast.STATUS_CHANGE".equals(action)){
				String filename = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.FILE");
				if( filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
					String statusValue = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.STATUS");
					if( statusValue != null ) {
						// The same precondition as the audio state applies: STATUS must name a
						// CacheState constant exactly, or valueOf throws.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusValue);
						showStatus(state);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Posted on the seek bar, so it runs on the UI thread. It moves the bar only when the service
	 * is on the shown track, and it reposts itself every second while the service is playing, even
	 * on another track. It stops once the service pauses or stops, unbinds, or the seek bar is
	 * cleared in onStop.
	 */
	private final Runnable progressUpdater = new Runnable() {
		public void run() {
			if( seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean samePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
				boolean sameTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
				if( sameTrack ) {
					int seekPosition = audioService.getPosition();
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if( audioService.isPlaying() ) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	// Activity service connection

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			// Get the service.
			audioService = (AudioService) ((LocalBinder)serviceBinder).serviceRef.get();
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;
			updateSeekBar();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service receives this playlist. The same playlist is adopted from the
				// service so both share one instance. A different playlist replaces the service's
				// only when that one is not preparing, playing or paused, and an active one is
				// left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else {
					if (playlist.isSameAs(servicePlaylist)) {
						// Same playlist: use the instance held by the service.
						playlist = servicePlaylist;
					}
					else if( servicePlaylist.state != AudioService.PlaybackState.Preparing &&
							servicePlaylist.state != AudioService.PlaybackState.Playing  &&
							servicePlaylist.state != AudioService.PlaybackState.Paused) {
						// The service holds another playlist that is not active: replace it.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// The goto item depends on the service, so the options menu is rebuilt now that
				// the service exists.
				supportInvalidateOptionsMenu();
				// When the service is paused on this track, blinking stops so the current time
				// stays steadily visible.
				if( audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused )
				{
					AudioItem item = playlist.getCurrentItem();
					boolean valid = item != null && item.matches(audioService.getCurrentItem());
					if( valid )
					{
						stopBlink();
					}
				}
			}
			else {
				// With no playlist of its own, the screen adopts the service's playlist and shows
				// its current track. This happens only for player type 2 and when the playlist's
				// activityClassName equals this class name or the name contains its hint.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {
					String activityName = Podcast39866_Episode.this.getClass().getName();
					if( (activityName.equals(servicePlaylist.activityClassName) || activityName.contains(servicePlaylist.activityClassHint)) ) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The binding flag stays set, so onStop still unbinds.
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Selects the shared audio cache and merges this podcast's cache file into it, then shows the
	 * shown file's status and refreshes the menu. The stored seek position is applied only when
	 * the audio service is not on this track, because the service's own position takes priority
	 * through updateSeekBar.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			// Get the service.
			audioCacheService = (AudioCacheService) ((LocalBinder)serviceBinder).serviceRef.get();
			// Set even when serviceRef.get() returns null, in which case the remaining work is
			// skipped.
			cacheBound = true;
			if( audioCacheService != null ) {
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.mergeFile("Podcast39866_cache.dat");
				if( playlist != null ) {
					AudioItem item = playlist.getItem(trackIndex);
					if( item != null ) {
						refreshCacheStatus(item.uri);
						boolean isCurrent = audioService != null  && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if( !isCurrent ) {
							refreshSeekFromCache(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Stop the blink-timer.
	 *
	 * @see #blinkTimer
	 */
	private void stopBlink()
	{
		// Stopping always leaves the current-time view visible, whichever phase the blink was in.
		if( blinkTimer != null )
		{
			blinkTimer.stop();
			if( currentTimeView != null ) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Start the blink-timer and display the current-time view.
	 *
	 * @see #blinkTimer
	 * @see #currentTimeView
	 */
	private void startBlink()
	{
		// Needs currentTimeView to have been looked up already; before the first setCurrentTime
		// call the timer does not start.
		if( blinkTimer != null && currentTimeView != null )
		{
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the parent screen is reachable, passing "material".
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Uses the same class array that onCreate searches to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
