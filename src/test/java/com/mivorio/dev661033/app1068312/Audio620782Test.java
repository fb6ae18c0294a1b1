/*
 * Drives Audio620782 end to end under Robolectric through the helpers of ScreenTestSupport. The
 * setup fixes a playlist with one stream entry and a parseable status page, gives every asset the
 * same fake media, then opens the screen. Each test acts through rows, buttons, menus or context
 * items and checks the views, the bound AudioService, started intents, or the sound settings. Info
 * dialogs come from background tasks, so infoDialog polls until one appears.
 */
package com.mivorio.dev661033.app1068312;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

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
public class Audio620782Test extends ScreenTestSupport<Audio620782> {
    public Audio620782Test() {
        super(Audio620782.class, Audio620782_PlaylistManager.class, 0);
    }

    @Before
    public void openFromTheDashboard() throws Exception {
        serveAndBind();
        // Title1 gives the third row its name, "Example Radio Live".
        pls = "[playlist]\nFile1=http://radio.example.com:8000/live\nTitle1=Example Radio Live\n";
        // parseStatusPage reads this page as 3 current listeners, on air (1), peak 5, max 100, 2
        // unique, 128 kbit/s, and the title "Song On Air".
        statusPage = "<html><body>3,1,5,100,2,128,Song On Air</body></html>";
        // Every bundled asset reads as one data source, for the player and the tag reader alike.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Robolectric's MediaInfo takes a duration of 5000 ms and a preparation delay of 10 ms.
        // The duration is what the seek bar maximum and the "0:05" total show.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(5000, 10));
        idleMillis = 300;
        runsSetRingtoneService = true;
        open();
    }

    /** Waits for an info task's worker, then runs what it posted. */
    private Dialog infoDialog() throws InterruptedException {
        // Polls for up to 100 rounds of 20 ms, running posted main-thread work after each sleep,
        // until the newest dialog is an AppCompat AlertDialog.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
            Thread.sleep(20);
            idleMainLooper();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listShowsTheTracksWithTheStreamExpandedAndPlaysTheFirst() {
        // The two bundled tracks come first, followed by the stream title taken from the expanded
        // playlist.
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Example Radio Live"), rows());
        assertEquals("Morning Tone", text(R.id.track_title));
        // The expanded list's playback notification opens this screen.
        android.app.PendingIntent open = shadowOf(service).getLastForegroundNotification().contentIntent;
        assertEquals(Audio620782.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tapRow(1);

        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // TimeFormat.format(5000) gives 5 seconds, hence "0:05".
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        click(R.id.next);
        assertEquals("Evening Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Tone", service.getCurrentItem().title);
    }

    @Test
    public void afterShuffleEachRowPlaysTheTrackItShows() {
        // Each switch to shuffle draws a new order; a few draws leave no chance to the old order.
        for (int draw = 0; draw < 6; draw++) {
            menu(R.id.shuffle_mode_on);
            for (int row = 0; row < 2; row++) {
                tapRow(row);
                // rows() is read again after each tap, so every tap is checked against the order
                // on screen, not the service's shuffled order.
                assertEquals(rows().get(row), service.getCurrentItem().title);
                assertEquals(rows().get(row), text(R.id.track_title));
            }
        }
        // Shuffling changes only the play order, so the list on screen keeps its original order.
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Example Radio Live"), rows());
    }

    @Test
    public void shuffleAndRepeatPersistAcrossARestart() {
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // Both modes are toggled once and the screen is closed. The restarted screen can only
        // learn them from what was stored.
        closeScreens();

        Audio620782 restarted = start(new Intent(app, Audio620782.class));
        Menu menu = new MenuBuilder(restarted);
        restarted.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // onPrepareOptionsMenu sets the checked items from the current modes, which is what the
        // asserts read.
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoShowsTheAssetsTags() throws Exception {
        // Every asset maps to the one "asset" source, so these tags apply to whichever asset the
        // dialog reads.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Studio");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet Hours");

        contextItem(6, 1);

        Dialog dialog = infoDialog();
        assertEquals("Evening Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Mivorio Studio", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Quiet Hours", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        // No year tag was added, so the year row stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetStillLoadingAtARotationShowsBeforeTheListIsBack() {
        recreateWhileTrackInfoLoads(1);

        assertEquals("Evening Tone", trackInfo(R.id.title_text));
    }

    @Test
    public void trackInfoOfTheStreamShowsItsServerStatus() throws Exception {
        contextItem(6, 2);

        TextView status = (TextView) infoDialog().findViewById(R.id.shoutcast_text);
        // "3" is the first field of the status page and "2 unique" the fifth.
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

        // Both effects of the service are checked: the default notification sound points at the
        // new entry, and the asset's bytes went through it.
        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(4136, copied.size());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        menu(R.id.refresh);

        // One playlist request happens on opening and a second one on refresh. The list rebuilt
        // from the second still has three rows.
        assertEquals(2, playlistRequests);
        assertEquals(3, rows().size());
    }

    @Test
    public void stopStopsThePlayer() {
        menu(R.id.stop);

        assertTrue(service.isStopped());
        // After stop the play button is back and pause is hidden, the opposite of the playing
        // state.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }
}
