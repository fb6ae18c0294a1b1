package com.mivorio.dev661033.app1068312;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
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
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * Audio620782 opened from the dashboard, with AudioService bound, its manager and SetRingtoneService
 * run on the intents the screen sends, and the stream's server (the placeholder address) answered by
 * a proxy on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio620782Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger playlistRequests = new AtomicInteger();
    private HttpServer server;
    private AudioService audioService;
    private Audio620782_PlaylistManager manager;
    private ActivityController<Audio620782> controller;
    private Audio620782 screen;

    @Before
    public void openFromTheDashboard() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean pls = exchange.getRequestURI().getPath().endsWith(".pls");
            byte[] body = (pls ? "[playlist]\nFile1=http://radio.example.com:8000/live\nTitle1=Example Radio Live\n"
                    : "<html><body>3,1,5,100,2,128,Song On Air</body></html>").getBytes("UTF-8");
            if (pls) {
                playlistRequests.incrementAndGet();
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        TestServer.useAsProxy(server);
        // Every bundled asset reads as one data source, for the player and the tag reader alike.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(5000, 10));

        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
        manager = Robolectric.buildIntentService(Audio620782_PlaylistManager.class).create().get();

        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView items = (RecyclerView) dashboard.findViewById(R.id.dashboard_list);
        items.measure(0, 0);
        items.layout(0, 0, 1080, 10000);
        items.getChildAt(0).performClick();
        controller = Robolectric.buildActivity(Audio620782.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        screen = controller.get();
        runServices();
    }

    @After
    public void closeScreenAndServer() {
        // The screen's receivers leave the (process-wide) broadcast manager only when it stops.
        controller.pause().stop().destroy();
        TestServer.stop(server);
    }

    /** Hands every intent that the app started to its service, until none is left. */
    private void runServices() {
        idleMainLooper(300, TimeUnit.MILLISECONDS);
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            String target = intent.getComponent().getClassName();
            if (target.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (target.equals(Audio620782_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            } else if (target.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(intent);
            }
            idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
    }

    private List<String> rowTitles() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tapRow(int position) {
        rowTitles();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).performClick();
        runServices();
    }

    private void contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** Waits for an info task's worker, then runs what it posted. */
    private Dialog infoDialog() throws InterruptedException {
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
            Thread.sleep(20);
            idleMainLooper();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listShowsTheTracksWithTheStreamExpandedAndPlaysTheFirst() {
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Example Radio Live"), rowTitles());
        assertEquals("Morning Tone", text(R.id.track_title));
        // The expanded list's playback notification opens this screen.
        android.app.PendingIntent open = shadowOf(audioService).getLastForegroundNotification().contentIntent;
        assertEquals(Audio620782.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tapRow(1);

        assertTrue(audioService.isPlaying());
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        screen.findViewById(R.id.next).performClick();
        runServices();
        assertEquals("Evening Tone", text(R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals("Morning Tone", audioService.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatPersistAcrossARestart() {
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(Audio620782.class).setup();
        Audio620782 restarted = controller.get();
        Menu menu = new MenuBuilder(restarted);
        restarted.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoShowsTheAssetsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Studio");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet Hours");

        contextItem(6, 1);

        Dialog dialog = infoDialog();
        assertEquals("Evening Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Mivorio Studio", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Quiet Hours", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheStreamShowsItsServerStatus() throws Exception {
        contextItem(6, 2);

        TextView status = (TextView) infoDialog().findViewById(R.id.shoutcast_text);
        assertTrue(status.getText().toString().contains("Listeners: 3 (2 unique)"));
    }

    @Test
    public void shareSendsTheTracksText() {
        contextItem(4, 0);

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Morning Tone", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsNotificationSoundReachesSetRingtoneServiceWhichSetsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        // The service's resolver numbers its first new entry 1.
        Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(app.getContentResolver()).registerOutputStream(entry, copied);

        contextItem(2, 0);
        runServices();

        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(4136, copied.size());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        runServices();

        assertEquals(2, playlistRequests.get());
        assertEquals(3, rowTitles().size());
    }

    @Test
    public void stopStopsThePlayer() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        runServices();

        assertTrue(audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }
}
