package com.mivorio.dev661033.app1068312;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Audio621624 opened from the dashboard, with its stream's server on 127.0.0.1 (as the HTTP proxy). */
@RunWith(RobolectricTestRunner.class)
public class Audio621624Test {
    private static final String P = "com.mivorio.dev661033.app1068312.";
    private static final String STREAM = "http://valley.example.net:8000/live";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> otherServices = new ArrayList<Intent>();
    private volatile String pls = "[playlist]\nFile1=" + STREAM + "\nTitle1=Valley Live\n";
    private volatile String statusPage = "<html><body>4,1,9,50,3,64,Hill Song</body></html>";
    private volatile int statusRequests;
    private HttpServer server;
    private AudioService service;
    private ActivityController<Audio621624> controller;
    private Audio621624 screen;

    @Before
    public void openFromTheDashboard() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean playlistFile = exchange.getRequestURI().getPath().endsWith(".pls");
            statusRequests += playlistFile ? 0 : 1;
            byte[] body = (playlistFile ? pls : statusPage).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        TestServer.useAsProxy(server);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Intent bind = new Intent(app, AudioService.class);
        service = Robolectric.buildService(AudioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));

        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView items = (RecyclerView) dashboard.findViewById(R.id.dashboard_list);
        items.measure(0, 0);
        items.layout(0, 0, 1080, 10000);
        items.getChildAt(3).performClick();
        open(shadowOf(dashboard).getNextStartedActivity());
    }

    /** Opens the screen; one left open would still follow the broadcasts. */
    private void open(Intent intent) {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(Audio621624.class, intent).setup();
        screen = controller.get();
        pump();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        TestServer.stop(server);
        DataSource.reset();
    }

    /** Runs what the screen started: its playlist manager and the player; other services are kept. */
    private void pump() {
        idleMainLooper(100, TimeUnit.MILLISECONDS);
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            String target = intent.getComponent().getShortClassName();
            if (target.endsWith("Audio621624_PlaylistManager")) {
                Robolectric.buildIntentService(Audio621624_PlaylistManager.class, intent).create().handleIntent();
            } else if (target.endsWith("AudioService")) {
                service.onStartCommand(intent, 0, 1);
            } else {
                otherServices.add(intent);
            }
            idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private List<String> rows() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private void option(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        pump();
    }

    private void contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A text of the track-info dialog, or null while that line is hidden. */
    private String trackInfo(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listShowsTheBundledTracksAndTheExpandedStreamAndPlaysTheFirst() {
        assertEquals("[Low Hum, High Chime, Valley Live]", rows().toString());
        assertEquals("Low Hum", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        rows();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        pump();

        assertEquals("High Chime", service.getCurrentItem().title);
        assertEquals("High Chime", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void nextAndPreviousMoveThePlayer() {
        click(R.id.next);
        assertEquals("High Chime", service.getCurrentItem().title);
        click(R.id.next);
        assertEquals(STREAM, service.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals("High Chime", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatPersistIntoTheNextVisit() {
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        open(new Intent(app, Audio621624.class));
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        screen.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTitleTagAndAddress() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Deep Drone");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Low");

        contextItem(6, 0);

        assertEquals("Low Hum", trackInfo(R.id.title_text));
        assertEquals("Ann Low", trackInfo(R.id.artist_text));
        assertEquals(null, trackInfo(R.id.album_text));
        assertEquals("Song", trackInfo(R.id.year_heading));
        assertEquals("Deep Drone", trackInfo(R.id.year_text));
        assertEquals("Address", trackInfo(R.id.description_heading));
        assertEquals("low_hum.wav", trackInfo(R.id.description_text));
    }

    @Test
    public void trackInfoOfTheStreamShowsItsServersStatus() {
        contextItem(6, 2);

        assertEquals("Valley Live", trackInfo(R.id.title_text));
        assertEquals("Hill Song", trackInfo(R.id.year_text));
        assertTrue(trackInfo(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals(STREAM, trackInfo(R.id.description_text));
    }

    @Test
    public void streamWithoutAStatusPageIsNotAskedAgain() {
        statusPage = "<html><body>Upgrade to SHOUTcast 2</body></html>";
        contextItem(6, 2);
        assertEquals(null, trackInfo(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();

        contextItem(6, 2);
        assertEquals("Valley Live", trackInfo(R.id.title_text));
        assertEquals(1, statusRequests);
    }

    @Test
    public void aBundledTrackThatIsGoneEndsInTheFailureToast() {
        service.getPlaylist().getItem(1).uri = "gone.wav";

        contextItem(6, 1);

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen).getDialogById(Audio621624.DIALOG_TRACK_INFO));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        option(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Low Hum"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsABundledTrackAsRingtoneButNoStreamAsASound() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        contextItem(1, 1);
        Intent set = otherServices.get(0);
        assertEquals(P + "SetRingtoneService", set.getComponent().getClassName());
        assertEquals("High Chime", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio621624/playlist_5", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

        contextItem(3, 2);
        assertEquals(1, otherServices.size());
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshFetchesTheStreamPlaylistAgain() {
        pls = "[playlist]\nFile1=" + STREAM + "\nTitle1=Valley Live\nFile2=" + STREAM + "2\nTitle2=Valley Night\n";
        option(R.id.refresh);
        assertEquals("[Low Hum, High Chime, Valley Live, Valley Night]", rows().toString());
    }

    @Test
    public void stopResetsTheControls() {
        option(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }
}
