package com.mivorio.dev661033.app1068312;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Audio621619 opened from the dashboard, its playlist fetched from a stream server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class Audio621619Test {
    private static final String LIVE = "http://stream.example.com:8000/live";
    private static final String PLS = "[playlist]\nFile1=" + LIVE + "\nTitle1=Example Live\nNumberOfEntries=1\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> otherServices = new ArrayList<Intent>();
    private HttpServer server;
    private AudioService service;
    private ActivityController<Audio621619> controller;
    private Audio621619 screen;

    @Before
    public void openFromTheDashboard() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        serve(PLS);
        bindNewAudioService();
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView items = (RecyclerView) dashboard.findViewById(R.id.dashboard_list);
        items.measure(0, 0);
        items.layout(0, 0, 1080, 10000);
        items.getChildAt(1).performClick();
        controller = Robolectric.buildActivity(Audio621619.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        screen = controller.get();
        deliver();
    }

    @After
    public void stopServer() {
        TestServer.stop(server);
    }

    private void serve(String body) throws Exception {
        if (server != null) {
            TestServer.stop(server);
        }
        server = TestServer.serve(200, body);
        TestServer.useAsProxy(server);
    }

    private void bindNewAudioService() {
        Intent bind = new Intent(app, AudioService.class);
        service = Robolectric.buildService(AudioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
    }

    /** Runs the services the screen started, as the system would, until none is left. */
    private void deliver() throws Exception {
        idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idleMainLooper()) {
            String target = intent.getComponent().getClassName();
            if (target.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (target.equals(Audio621619_PlaylistManager.class.getName())) {
                IntentService manager = Robolectric.buildIntentService(Audio621619_PlaylistManager.class).create().get();
                Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(manager, intent);
            } else {
                otherServices.add(intent);
            }
        }
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        deliver();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        return list.getChildAt(position);
    }

    private void menu(int id) throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        deliver();
    }

    private void contextMenu(int group, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        deliver();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheBundledTracksAndTheExpandedStreamAndPlaysTheFirst() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(Arrays.asList("High Chime", "Low Chime", "Example Live"), titles);
        assertTrue(service.isPlaying());
        assertEquals("High Chime", text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        row(1).performClick();
        deliver();
        assertEquals("Low Chime", service.getCurrentItem().title);
        assertEquals("Low Chime", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());

        click(R.id.pause);

        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() throws Exception {
        click(R.id.next);
        assertEquals("Low Chime", text(R.id.track_title));

        click(R.id.prev);
        assertEquals("High Chime", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatModesOutliveTheScreen() throws Exception {
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        controller.pause().stop().destroy();
        deliver();

        bindNewAudioService();
        screen = Robolectric.buildActivity(Audio621619.class).setup().get();
        deliver();

        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTexts() throws Exception {
        contextMenu(6, 0);

        assertEquals("High Chime", dialogText(R.id.title_text));
        assertEquals("A quarter second of a fading high note.", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamWithoutAStatusPageShowsItsTitleAlone() throws Exception {
        contextMenu(6, 2);

        assertEquals("Example Live", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(LIVE, screen.lastBadHtml);
    }

    @Test
    public void shareOfAPlayingStreamAddsItsAddress() throws Exception {
        row(2).performClick();
        deliver();

        menu(R.id.share);

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Example Live " + LIVE, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtoneAsksForTheSettingsPermissionThenSetsTheTrack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        deliver();

        Intent set = otherServices.get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Low Chime", ((AudioItem) set.getParcelableExtra(app.getPackageName() + ".SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(1, set.getIntExtra(app.getPackageName() + ".SetRingtoneService.RINGTONE_TYPE", 0));
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void liveStreamIsNotSetAsAlarm() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");

        contextMenu(3, 2);

        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        assertTrue(otherServices.isEmpty());
    }

    @Test
    public void refreshFetchesTheStreamListAnew() throws Exception {
        serve(PLS + "File2=http://stream.example.com:8000/second\nTitle2=Second Live\n");

        menu(R.id.refresh);

        assertEquals("Second Live", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void stopEndsPlaybackAndResetsTheControls() throws Exception {
        menu(R.id.stop);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }
}
