/*
 * Robolectric tests for the Audio622077 screen, driven through the ScreenTestSupport helpers, that
 * check the list, controls, stored shuffle and repeat modes, stream status in the track-info
 * dialog, sharing, ringtone requests and refresh. The stream uses a non-local address, and media
 * players report 60000 ms with a 10 ms preparation delay, so idleMillis is set to 100 before
 * open(). Tests reassign pls or statusPage ahead of the action that reads them and use
 * statusRequests to count status fetches.
 */
package com.mivorio.dev661033.app1068312;

import android.Manifest;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio622077 opened from the dashboard, with its stream's server on 127.0.0.1 (as the HTTP proxy). */
@RunWith(RobolectricTestRunner.class)
public class Audio622077Test extends ScreenTestSupport<Audio622077> {
    /**
     * Used in the .pls text and again as the expected uri of the stream row, which links the row
     * to the playlist entry.
     */
    private static final String STREAM = "http://harbour.example.com:8000/live";

    public Audio622077Test() {
        super(Audio622077.class, Audio622077_PlaylistManager.class, 5);
    }

    @Before
    public void openFromTheDashboard() throws IOException {
        serveAndBind();
        pls = "[playlist]\nFile1=" + STREAM + "\nTitle1=Harbour Live\n";
        // The first field (3) is listeners, the sixth (128) is shown as the bitrate and the last
        // ("Sea Shanty") is the song.
        statusPage = "<html><body>3,1,9,50,2,128,Sea Shanty</body></html>";
        // 60000 ms duration with a 10 ms preparation delay, which the 100 ms idleMillis outlasts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        idleMillis = 100;
        open();
    }

    @Test
    public void listShowsTheBundledTracksAndTheExpandedStreamAndPlaysTheFirst() {
        // Two bundled tracks come first, then the stream entry's Title1.
        assertEquals("[Harbour Bell, Rain Drops, Harbour Live]", rows().toString());
        assertEquals("Harbour Bell", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tapRow(1);

        assertEquals("Rain Drops", service.getCurrentItem().title);
        assertEquals("Rain Drops", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // A prepared 60 s track leaves the seek bar enabled.
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void nextAndPreviousMoveThePlayer() {
        click(R.id.next);
        assertEquals("Rain Drops", service.getCurrentItem().title);
        click(R.id.next);
        // The second next lands on the stream row, which is checked by its uri.
        assertEquals(STREAM, service.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals("Rain Drops", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatPersistIntoTheNextVisit() {
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        // The second repeat click moves from ONE_TRACK to ALL_TRACKS, and the toast matches that
        // final mode.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // Closing the screens and starting a new one from an Intent means the menu checks can only
        // come from stored state.
        closeScreens();
        start(new Intent(app, Audio622077.class));
        pump();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        screen.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTheStreamServersStatus() {
        contextItem(6, 2);

        // The title and the status page's song are joined with a blank line between them.
        assertEquals("Harbour Live\n\nSea Shanty", trackInfo(R.id.title_text));
        assertTrue(trackInfo(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        // The status text ends with the bitrate line built from the sixth field, 128.
        assertTrue(trackInfo(R.id.shoutcast_text).endsWith(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void streamWithoutAStatusPageIsNotAskedAgain() {
        statusPage = "<html><body>Upgrade to SHOUTcast 2</body></html>";
        // Without a status page, the title is shown alone.
        contextItem(6, 2);
        assertEquals("Harbour Live", trackInfo(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();

        contextItem(6, 2);
        // The dialog still opens on the second request, and the server was asked only once.
        assertEquals(1, statusRequests);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        menu(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Harbour Bell"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsABundledTrackAsRingtoneButNoStreamAsASound() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        contextItem(1, 1);
        Intent set = otherServices.get(0);
        assertEquals(P + "SetRingtoneService", set.getComponent().getClassName());
        assertEquals("Rain Drops", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        // The folder is the screen's class name plus playlist_4.
        assertEquals("Audio622077/playlist_4", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

        // Item 2 on the stream row asks for the notification sound; no service starts and the
        // toast names that sound type.
        contextItem(2, 2);
        assertEquals(1, otherServices.size());
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshFetchesTheStreamPlaylistAgain() {
        // The second entry is STREAM with "2" appended, which gives four rows after refresh.
        pls = "[playlist]\nFile1=" + STREAM + "\nTitle1=Harbour Live\nFile2=" + STREAM + "2\nTitle2=Harbour Night\n";
        menu(R.id.refresh);
        assertEquals("[Harbour Bell, Rain Drops, Harbour Live, Harbour Night]", rows().toString());
    }

    @Test
    public void stopResetsTheControls() {
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }
}
