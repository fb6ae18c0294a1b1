/*
 * Robolectric tests for the Audio621624 screen, driven through the ScreenTestSupport helpers, that
 * check playback, list contents, the track-info dialog, sharing, ringtone requests and refresh.
 * Here the stream address uses a non-local host, and media players report 60000 ms with a 10 ms
 * preparation delay. For that reason idleMillis is set to 100, longer than the delay, before the
 * screen opens in @Before. Tests rewrite pls or statusPage before the action that reads them, and
 * they check how often the status page was fetched through statusRequests.
 */
package com.mivorio.dev661033.app1068312;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;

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

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio621624 opened from the dashboard, with its stream's server on 127.0.0.1 (as the HTTP proxy). */
@RunWith(RobolectricTestRunner.class)
public class Audio621624Test extends ScreenTestSupport<Audio621624> {
    /**
     * The same constant goes into the .pls text and into the expected uri of the stream row, so
     * asserts can tie that row back to its playlist entry.
     */
    private static final String STREAM = "http://valley.example.net:8000/live";

    public Audio621624Test() {
        super(Audio621624.class, Audio621624_PlaylistManager.class, 3);
    }

    @Before
    public void openFromTheDashboard() throws IOException {
        serveAndBind();
        pls = "[playlist]\nFile1=" + STREAM + "\nTitle1=Valley Live\n";
        // The first field (4) is the listener count and the last ("Hill Song") is the song shown
        // as the stream's year text.
        statusPage = "<html><body>4,1,9,50,3,64,Hill Song</body></html>";
        // 60000 ms duration and a 10 ms preparation delay; idleMillis below is longer than that
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        idleMillis = 100;
        open();
    }

    @Test
    public void listShowsTheBundledTracksAndTheExpandedStreamAndPlaysTheFirst() {
        // Comparing toString() output checks both the order and the titles, with the stream's
        // Title1 as the third row.
        assertEquals("[Low Hum, High Chime, Valley Live]", rows().toString());
        // For a bundled track, the now-playing text is just its title.
        assertEquals("Low Hum", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tapRow(1);

        assertEquals("High Chime", service.getCurrentItem().title);
        assertEquals("High Chime", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // A prepared bundled track with a 60 s duration leaves the seek bar enabled.
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void nextAndPreviousMoveThePlayer() {
        click(R.id.next);
        assertEquals("High Chime", service.getCurrentItem().title);
        click(R.id.next);
        // The second next reaches the stream row, which is identified by its uri rather than its
        // title.
        assertEquals(STREAM, service.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals("High Chime", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatPersistIntoTheNextVisit() {
        click(R.id.indicator_shuffle);
        // Repeat is clicked last, so the latest toast is the one for repeating the current song.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        // Closing every screen and starting a new one from an Intent, then pumping, rebuilds the
        // screen from scratch; the toolbar menu's checks therefore come from stored state.
        closeScreens();
        start(new Intent(app, Audio621624.class));
        pump();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        screen.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTitleTagAndAddress() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        // The title tag fills the year slot under a "Song" heading, while title_text keeps the
        // playlist title, Low Hum.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Deep Drone");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Low");

        contextItem(6, 0);

        assertEquals("Low Hum", trackInfo(R.id.title_text));
        assertEquals("Ann Low", trackInfo(R.id.artist_text));
        assertEquals(null, trackInfo(R.id.album_text));
        assertEquals("Song", trackInfo(R.id.year_heading));
        assertEquals("Deep Drone", trackInfo(R.id.year_text));
        assertEquals("Address", trackInfo(R.id.description_heading));
        // The address field shows the item's uri as it stands, here a bare file name.
        assertEquals("low_hum.wav", trackInfo(R.id.description_text));
    }

    @Test
    public void trackInfoOfTheStreamShowsItsServersStatus() {
        contextItem(6, 2);

        assertEquals("Valley Live", trackInfo(R.id.title_text));
        // Unlike Audio621621, the song from the status page goes in the year field, and the title
        // stays on its own.
        assertEquals("Hill Song", trackInfo(R.id.year_text));
        assertTrue(trackInfo(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals(STREAM, trackInfo(R.id.description_text));
    }

    @Test
    public void streamWithoutAStatusPageIsNotAskedAgain() {
        // This body lacks the status fields, so the stream is marked as having no status page.
        statusPage = "<html><body>Upgrade to SHOUTcast 2</body></html>";
        contextItem(6, 2);
        assertEquals(null, trackInfo(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        // Opening a bundled track's info between the two stream requests checks that the
        // remembered result survives other lookups.
        contextItem(6, 0);
        ShadowDialog.getLatestDialog().dismiss();

        contextItem(6, 2);
        assertEquals("Valley Live", trackInfo(R.id.title_text));
        // Both stream requests together caused only one status fetch.
        assertEquals(1, statusRequests);
    }

    @Test
    public void aBundledTrackThatIsGoneEndsInTheFailureToast() {
        service.getPlaylist().getItem(1).uri = "gone.wav";

        contextItem(6, 1);

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // After the failure, no track-info dialog is registered under its id.
        assertEquals(null, shadowOf(screen).getDialogById(Audio621624.DIALOG_TRACK_INFO));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        menu(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Low Hum"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsABundledTrackAsRingtoneButNoStreamAsASound() {
        // WRITE_SETTINGS is granted along with storage access for this screen's ringtone path.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        contextItem(1, 1);
        Intent set = otherServices.get(0);
        assertEquals(P + "SetRingtoneService", set.getComponent().getClassName());
        assertEquals("High Chime", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        // The folder is the screen's class name plus playlist_5.
        assertEquals("Audio621624/playlist_5", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

        // Item 3 on the stream row asks for the alarm sound; no further service starts and a toast
        // names the sound type.
        contextItem(3, 2);
        assertEquals(1, otherServices.size());
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshFetchesTheStreamPlaylistAgain() {
        // The second entry's address is STREAM with "2" appended, so both rows keep distinct uris.
        pls = "[playlist]\nFile1=" + STREAM + "\nTitle1=Valley Live\nFile2=" + STREAM + "2\nTitle2=Valley Night\n";
        menu(R.id.refresh);
        assertEquals("[Low Hum, High Chime, Valley Live, Valley Night]", rows().toString());
    }

    @Test
    public void stopResetsTheControls() {
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // The elapsed time resets to 0:00 along with the button swap.
        assertEquals("0:00", text(R.id.time_current));
    }
}
