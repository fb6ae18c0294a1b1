/*
 * Drives Audio621619 under Robolectric with every media source lasting 3 seconds and AsyncTasks
 * run in place. The stream server answers the playlist at every address, so the status page never
 * parses. Each test acts on the screen and checks the views, the bound AudioService, toasts,
 * started activities, or the intents the screen sends to SetRingtoneService.
 */
package com.mivorio.dev661033.app1068312;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Audio621619 opened from the dashboard, its playlist fetched from a stream server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class Audio621619Test extends ScreenTestSupport<Audio621619> {
    private static final String LIVE = "http://stream.example.com:8000/live";
    /**
     * A playlist with one live entry; refreshFetchesTheStreamListAnew appends a second.
     */
    private static final String PLS = "[playlist]\nFile1=" + LIVE + "\nTitle1=Example Live\nNumberOfEntries=1\n";

    public Audio621619Test() {
        super(Audio621619.class, Audio621619_PlaylistManager.class, 1);
    }

    @Before
    public void openFromTheDashboard() throws Exception {
        // Every source reports 3000 ms with no preparation delay, which is where the "0:03" total
        // comes from.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // AsyncTasks run on the calling thread, so info dialogs are ready as soon as contextItem
        // returns and need no polling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        serveAndBind();
        // The stream's server has no status page: it answers the playlist at every address.
        pls = statusPage = PLS;
        open();
    }

    @Test
    public void listShowsTheBundledTracksAndTheExpandedStreamAndPlaysTheFirst() {
        assertEquals(Arrays.asList("High Chime", "Low Chime", "Example Live"), rows());
        assertTrue(service.isPlaying());
        assertEquals("High Chime", text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        tapRow(1);
        assertEquals("Low Chime", service.getCurrentItem().title);
        assertEquals("Low Chime", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);

        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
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
        // One click on the repeat indicator switches to single-track repeat and announces it by
        // toast.
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        closeScreens();
        pump();

        // The service is bound again because the screens were closed, and the asserts read the
        // modes from the service after the screen restarts.
        bind();
        start(new Intent(app, Audio621619.class));
        pump();

        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTextsAndTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Studio");
        contextItem(6, 0);

        assertEquals("High Chime", trackInfo(R.id.title_text));
        assertEquals("Mivorio Studio", trackInfo(R.id.artist_text));
        // The description comes from the track's own texts, not from its tags.
        assertEquals("A quarter second of a fading high note.", trackInfo(R.id.description_text));
    }

    @Test
    public void trackInfoOfABundledTrackStillLoadingAtARotationShowsBeforeTheListIsBack() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        recreateWhileTrackInfoLoads(0);

        assertEquals("High Chime", trackInfo(R.id.title_text));
    }

    @Test
    public void trackInfoOfAStreamWithoutAStatusPageShowsItsTitleAlone() throws Exception {
        contextItem(6, 2);

        assertEquals("Example Live", trackInfo(R.id.title_text));
        // With no server status the server-status row is hidden. The address is kept in
        // lastBadHtml so that it is not asked for again.
        assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());
        assertEquals(LIVE, screen.lastBadHtml);
    }

    @Test
    public void shareOfAPlayingStreamAddsItsAddress() throws Exception {
        tapRow(2);

        menu(R.id.share);

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sharing a stream that is playing adds its address after the title.
        assertEquals("Listening to Example Live " + LIVE, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtoneAsksForTheSettingsPermissionThenSetsTheTrack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The app-op is denied first, so the screen asks for the settings permission before
        // starting the service.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextItem(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        // The app-op is granted before the activity result arrives, so the screen sees the
        // permission when it gets the result.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        pump();

        Intent set = otherServices.get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // The extra keys are rebuilt from the package name, and they match PREFIX only while the
        // app's package equals the Java package.
        assertEquals("Low Chime", ((AudioItem) set.getParcelableExtra(app.getPackageName() + ".SetRingtoneService.AUDIO_ITEM")).title);
        // 1 is RingtoneManager.TYPE_RINGTONE.
        assertEquals(1, set.getIntExtra(app.getPackageName() + ".SetRingtoneService.RINGTONE_TYPE", 0));
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package, which is what the screen
        // checks before writing sounds.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void liveStreamIsNotSetAsAlarm() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");

        contextItem(3, 2);

        // A stream is refused in the screen itself, and no service is started.
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        assertTrue(otherServices.isEmpty());
    }

    @Test
    public void refreshFetchesTheStreamListAnew() throws Exception {
        // The second entry makes the expanded list four rows long: the two chimes, "Example Live"
        // and "Second Live".
        pls = PLS + "File2=http://stream.example.com:8000/second\nTitle2=Second Live\n";

        menu(R.id.refresh);

        assertEquals("Second Live", rows().get(3));
    }

    @Test
    public void stopEndsPlaybackAndResetsTheControls() throws Exception {
        menu(R.id.stop);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stopping resets the elapsed time to "0:00" and brings back the play button.
        assertEquals("0:00", text(R.id.time_current));
    }
}
