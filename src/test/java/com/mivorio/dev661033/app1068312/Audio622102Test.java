/*
 * Drives the Audio622102 screen through Robolectric against a local server and a bound audio
 * service, checking the list, the player controls, track-info dialogs, sharing, the ringtone
 * hand-off, refresh and stop. Every test starts from one setup: the playlist text and status page
 * are assigned, media durations, the AsyncTask executor and the phone type are faked, and only
 * then is the screen opened, so each test begins with the stream already expanded and the first
 * track playing. Tests that change pls or statusPage do so before the action that fetches them.
 */
package com.mivorio.dev661033.app1068312;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.view.menu.MenuBuilder;
import android.telephony.TelephonyManager;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio622102 opened from the dashboard, with its own manager and a bound AudioService; the stream's
 * placeholder .pls address and the stream's status page (7.html) are served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio622102Test extends ScreenTestSupport<Audio622102> {
    public Audio622102Test() {
        super(Audio622102.class, Audio622102_PlaylistManager.class, 6);
    }

    @Before
    public void openFromTheDashboard() throws Exception {
        serveAndBind();
        // One entry pointing at /live with the title Org Radio Live; that title becomes the third
        // row once the stream is expanded.
        pls = "[playlist]\nFile1=" + TestServer.url(server, "/live") + "\nTitle1=Org Radio Live\n";
        // The tests below trace these fields: the first value 7 and the fifth value 5 appear as
        // listeners and unique listeners, and the last field, Evening Bells, becomes the song
        // title.
        statusPage = "<html><body>7,1,20,100,5,96,Evening Bells</body></html>";
        // Every data source reports a duration of 4000 ms, which the controls later show as 0:04.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // AsyncTasks run inline on the calling thread, so their results are in place before the
        // next assertion runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Opened last, after all fakes are in place, so the screen's first load already sees them.
        open();
    }

    @Test
    public void listShowsTheBundledTracksAndTheExpandedStreamAndPlaysTheFirst() {
        // The two bundled tracks come first, followed by the title taken from the expanded .pls
        // entry.
        assertEquals(Arrays.asList("Soft Bell", "Bright Bell", "Org Radio Live"), rows());
        assertEquals("Soft Bell", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        // Rows are zero-based, so row 1 is the second bundled track.
        tapRow(1);

        assertEquals("Bright Bell", service.getCurrentItem().title);
        assertEquals("Bright Bell", text(R.id.track_title));
        // The 4000 ms duration from the media info provider, shown in minutes and seconds.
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
        // A single click on each indicator is enough to reach ONE_TRACK repeat and shuffle on.
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // A new screen has to read the modes back from the service, because it has no state of its
        // own from the first screen.
        screen = open();
        MenuBuilder options = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
        // Called directly, as the framework would before showing the menu, so the checked items
        // come from the screen's own code.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTagsWithTheGenre() {
        // Every file descriptor maps to the key asset, so metadata registered under that key is
        // found for whichever bundled file the retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Bell");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");

        // Item 6 on the first row opens the track-info dialog that is read below.
        contextItem(6, 0);

        assertEquals("Soft Bell", trackInfo(R.id.title_text));
        assertEquals("Ann Bell", trackInfo(R.id.artist_text));
        // The year slot is reused for the genre; its heading changes to match.
        assertEquals("Genre", trackInfo(R.id.year_heading));
        assertEquals("Ambient", trackInfo(R.id.year_text));
        // No album metadata was registered, so the album line is hidden.
        assertEquals(View.GONE, dialogView(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheStreamShowsItsServerStatus() {
        contextItem(6, 2);

        // The playlist title, a blank line, then the song name taken from the status page.
        assertEquals("Org Radio Live\n\nEvening Bells", trackInfo(R.id.title_text));
        String status = trackInfo(R.id.shoutcast_text);
        // The status is passed as the failure message so a mismatch shows the whole text.
        assertTrue(status, status.startsWith("The stream is on air.\nListeners: 7 (5 unique)"));
    }

    @Test
    public void aStreamWhoseServerSentNoStatusPageIsNotAskedAgain() {
        // A body that lacks the comma-separated fields, so no status can be read from it.
        statusPage = "<html><body>Not a status page</body></html>";
        contextItem(6, 2);
        assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());
        // Dismissing the dialog lets the second request produce a new latest dialog to inspect.
        ShadowDialog.getLatestDialog().dismiss();

        contextItem(6, 2);

        assertEquals("Org Radio Live", trackInfo(R.id.title_text));
        // Only one status request reached the server, so the second dialog did not ask again.
        assertEquals(1, statusRequests);
    }

    @Test
    public void aBundledTrackThatCannotBeOpenedGivesAToastAndNoDialog() {
        // Pointing the playlist's folder elsewhere makes the bundled track unreadable, as the
        // toast below shows.
        service.getPlaylist().folder = "Audio622102/gone";

        contextItem(6, 1);

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The progress dialog is taken away and no track info dialog follows.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void shareSendsThePlayingTrackAndARowsStreamWithItsAddress() {
        // Sharing the playing bundled track gives only its title, with no address.
        menu(R.id.share);
        assertEquals("Listening to Soft Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Item 4 on the stream row shares that row, and a stream's text ends with its URL.
        contextItem(4, 2);
        assertEquals("Listening to Org Radio Live " + TestServer.url(server, "/live"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsAlarmHandsTheTrackToSetRingtoneService() {
        // Set as alarm is tried with external storage mounted and write permission granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        contextItem(3, 1);

        // The first recorded start of another service is the ringtone request.
        Intent set = otherServices.get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Bright Bell", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio622102/playlist_5", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        // 4 is the value of RingtoneManager.TYPE_ALARM.
        assertEquals(4, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void refreshExpandsTheListAgain() {
        // Two stream entries now replace the single /live entry.
        pls = "[playlist]\nFile1=" + TestServer.url(server, "/a") + "\nTitle1=Channel A\nFile2="
                + TestServer.url(server, "/b") + "\nTitle2=Channel B\n";

        menu(R.id.refresh);

        // The bundled rows stay, and the old stream row gives way to both new channels.
        assertEquals(Arrays.asList("Soft Bell", "Bright Bell", "Channel A", "Channel B"), rows());
    }

    @Test
    public void stopStopsThePlayerAndResetsTheControls() {
        menu(R.id.stop);

        assertTrue(service.isStopped());
        // Stopping resets the elapsed time as well as the play and pause buttons.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }
}
