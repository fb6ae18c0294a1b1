package com.mivorio.dev661033.app1068312;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * Audio622102 opened from the dashboard, with its own manager and a bound AudioService; the stream's
 * placeholder .pls address and the stream's status page (7.html) are served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio622102Test {
    private static final String P = "com.mivorio.dev661033.app1068312.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> otherServices = new ArrayList<Intent>();
    private final List<ActivityController<Audio622102>> opened = new ArrayList<ActivityController<Audio622102>>();
    private HttpServer server;
    private String pls;
    private String statusPage = "<html><body>7,1,20,100,5,96,Evening Bells</body></html>";
    private volatile int statusRequests;
    private AudioService service;
    private Audio622102 screen;

    @Before
    public void openFromTheDashboard() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().endsWith("/7.html");
            statusRequests += status ? 1 : 0;
            byte[] body = (status ? statusPage : pls).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        TestServer.useAsProxy(server);
        pls = "[playlist]\nFile1=" + TestServer.url(server, "/live") + "\nTitle1=Org Radio Live\n";
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        screen = open();
    }

    @After
    public void closeScreensAndServer() {
        for (ActivityController<Audio622102> controller : opened) {
            controller.pause().stop().destroy();
        }
        TestServer.stop(server);
        DataSource.reset();
    }

    /** Taps the screen's item on the dashboard and starts the activity it asks for. */
    private Audio622102 open() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView items = (RecyclerView) dashboard.findViewById(R.id.dashboard_list);
        items.measure(0, 0);
        items.layout(0, 0, 1080, 10000);
        items.getChildAt(6).performClick();
        opened.add(Robolectric.buildActivity(Audio622102.class, shadowOf(dashboard).getNextStartedActivity()).setup());
        pump();
        return opened.get(opened.size() - 1).get();
    }

    /** Runs the services the screen starts: the player and its manager; others are kept. */
    private void pump() {
        idleMainLooper();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; idleMainLooper()) {
            String type = next.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                service.onStartCommand(next, 0, 1);
            } else if (type.equals(Audio622102_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio622102_PlaylistManager.class).create().get().onHandleIntent(next);
            } else {
                otherServices.add(next);
            }
        }
    }

    private List<String> rows() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 10000);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        pump();
    }

    private void contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        pump();
    }

    private View trackInfo(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }

    private String trackInfoText(int id) {
        return ((TextView) trackInfo(id)).getText().toString();
    }

    @Test
    public void listShowsTheBundledTracksAndTheExpandedStreamAndPlaysTheFirst() {
        assertEquals(Arrays.asList("Soft Bell", "Bright Bell", "Org Radio Live"), rows());
        assertEquals("Soft Bell", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        rows();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        pump();

        assertEquals("Bright Bell", service.getCurrentItem().title);
        assertEquals("Bright Bell", text(R.id.track_title));
        assertEquals("0:04", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThePlayer() {
        click(R.id.next);
        assertEquals("Bright Bell", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Soft Bell", service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatPersistIntoTheNextScreen() {
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        screen = open();
        MenuBuilder options = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTagsWithTheGenre() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Bell");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");

        contextItem(6, 0);

        assertEquals("Soft Bell", trackInfoText(R.id.title_text));
        assertEquals("Ann Bell", trackInfoText(R.id.artist_text));
        assertEquals("Genre", trackInfoText(R.id.year_heading));
        assertEquals("Ambient", trackInfoText(R.id.year_text));
        assertEquals(View.GONE, trackInfo(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheStreamShowsItsServerStatus() {
        contextItem(6, 2);

        assertEquals("Org Radio Live\n\nEvening Bells", trackInfoText(R.id.title_text));
        String status = trackInfoText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is on air.\nListeners: 7 (5 unique)"));
    }

    @Test
    public void aStreamWhoseServerSentNoStatusPageIsNotAskedAgain() {
        statusPage = "<html><body>Not a status page</body></html>";
        contextItem(6, 2);
        assertEquals(View.GONE, trackInfo(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        contextItem(6, 2);

        assertEquals("Org Radio Live", trackInfoText(R.id.title_text));
        assertEquals(1, statusRequests);
    }

    @Test
    public void aBundledTrackThatCannotBeOpenedGivesAToastAndNoDialog() {
        service.getPlaylist().folder = "Audio622102/gone";

        contextItem(6, 1);

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The progress dialog is taken away and no track info dialog follows.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void shareSendsThePlayingTrackAndARowsStreamWithItsAddress() {
        menu(R.id.share);
        assertEquals("Listening to Soft Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        contextItem(4, 2);
        assertEquals("Listening to Org Radio Live " + TestServer.url(server, "/live"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsAlarmHandsTheTrackToSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        contextItem(3, 1);

        Intent set = otherServices.get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Bright Bell", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio622102/playlist_5", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(4, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void refreshExpandsTheListAgain() {
        pls = "[playlist]\nFile1=" + TestServer.url(server, "/a") + "\nTitle1=Channel A\nFile2="
                + TestServer.url(server, "/b") + "\nTitle2=Channel B\n";

        menu(R.id.refresh);

        assertEquals(Arrays.asList("Soft Bell", "Bright Bell", "Channel A", "Channel B"), rows());
    }

    @Test
    public void stopStopsThePlayerAndResetsTheControls() {
        menu(R.id.stop);

        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }
}
