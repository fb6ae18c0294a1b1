/*
 * Robolectric tests for the Audio622031 screen, driven through the ScreenTestSupport helpers,
 * covering playback controls, persisted shuffle and repeat modes, the track-info dialog for tracks
 * and the stream, sharing, ringtone requests, refresh and stop. @Before serves a one-entry .pls
 * from the local server, makes every MediaPlayer report 5000 ms with no preparation delay, runs
 * AsyncTask work inline and sets a GSM phone type before opening the screen. Tests change pls or
 * statusPage before the action that fetches them and read statusRequests to check how many status
 * fetches happened. One test recreates the screen while track info is loading, to check that the
 * dialog still fills in.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio622031 opened from the dashboard, with its own manager and a bound AudioService; the stream's
 * placeholder .pls address and the stream's status page (7.html) are served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio622031Test extends ScreenTestSupport<Audio622031> {
    public Audio622031Test() {
        super(Audio622031.class, Audio622031_PlaylistManager.class, 4);
    }

    @Before
    public void openFromTheDashboard() throws Exception {
        serveAndBind();
        // The single entry points at the local /live path; its Title1 becomes the third row and
        // its address ends the row's share text.
        pls = "[playlist]\nFile1=" + TestServer.url(server, "/live") + "\nTitle1=Net Radio Live\n";
        // Tests read 12 as listeners, 9 as unique listeners and "Morning Show" as the song added
        // to the title.
        statusPage = "<html><body>12,1,30,100,9,128,Morning Show</body></html>";
        // A 5000 ms duration shows as 0:05 in time_total.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Inline AsyncTask execution makes the fetches complete before each assert.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // GSM is set before open() so that the screen is created with that phone type.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        open();
    }

    @Test
    public void listShowsTheBundledTracksAndTheExpandedStreamAndPlaysTheFirst() {
        assertEquals(Arrays.asList("Low Chime", "High Chime", "Net Radio Live"), rows());
        assertEquals("Low Chime", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        // Row index 1 is the second bundled track; the test checks that playback continues on it.
        tapRow(1);

        assertTrue(service.isPlaying());
        assertEquals("High Chime", service.getCurrentItem().title);
        assertEquals("High Chime", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThePlayer() {
        click(R.id.next);
        assertEquals("High Chime", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low Chime", service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatPersistIntoTheNextScreen() {
        // Two clicks step repeat from ONE_TRACK to ALL_TRACKS, which is the mode the menu must
        // show later.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // A newly opened screen prepares a freshly inflated menu, so the checks come from the
        // stored modes.
        screen = open();
        MenuBuilder options = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Mapping every descriptor to "asset" gives both bundled tracks the same artist tag.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Bell");

        contextItem(6, 0);

        assertEquals("Low Chime", trackInfo(R.id.title_text));
        assertEquals("Ann Bell", trackInfo(R.id.artist_text));
        // Without album or status data, those views are hidden rather than left empty.
        assertEquals(View.GONE, dialogView(R.id.album_text).getVisibility());
        assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());

        // Recreated while the next track's info loads, before the playlist is loaded again.
        recreateWhileTrackInfoLoads(1);
        // Row 1's info is shown after recreation; its artist is Ann Bell because every descriptor
        // resolves to the same "asset" metadata.
        assertEquals("High Chime", trackInfo(R.id.title_text));
        assertEquals("Ann Bell", trackInfo(R.id.artist_text));
    }

    @Test
    public void trackInfoOfTheStreamShowsItsServerStatus() {
        contextItem(6, 2);

        assertEquals("Net Radio Live\n\nMorning Show", trackInfo(R.id.title_text));
        String status = trackInfo(R.id.shoutcast_text);
        // The full status text is passed as the failure message, so a mismatch shows what was
        // actually displayed.
        assertTrue(status, status.startsWith("The stream is on air.\nListeners: 12 (9 unique)"));
    }

    @Test
    public void aStreamWhoseServerSentNoStatusPageIsNotAskedAgain() {
        statusPage = "<html><body>Not a status page</body></html>";
        contextItem(6, 2);
        // Without status data the status view is hidden.
        assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        contextItem(6, 2);

        // The second request shows only the playlist title, and a single fetch was made across
        // both requests.
        assertEquals("Net Radio Live", trackInfo(R.id.title_text));
        assertEquals(1, statusRequests);
    }

    @Test
    public void shareSendsThePlayingTrackAndARowsStreamWithItsAddress() {
        menu(R.id.share);
        assertEquals("Listening to Low Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Item 4 on the stream row shares the title followed by the stream's address.
        contextItem(4, 2);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Net Radio Live " + TestServer.url(server, "/live"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneHandsTheTrackToSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        contextItem(1, 1);

        Intent set = otherServices.get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("High Chime", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        // The folder is the screen's class name plus playlist_3.
        assertEquals("Audio622031/playlist_3", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        // 1 equals RingtoneManager.TYPE_RINGTONE.
        assertEquals(1, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void aLiveStreamCannotBecomeARingtone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The ringtone item on the stream row ends in a toast, and no service intent is recorded.
        contextItem(1, 2);

        assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
        assertTrue(otherServices.isEmpty());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        // The two new entries must each become a row after refresh.
        pls = "[playlist]\nFile1=" + TestServer.url(server, "/a") + "\nTitle1=Channel A\nFile2="
                + TestServer.url(server, "/b") + "\nTitle2=Channel B\n";

        menu(R.id.refresh);

        assertEquals(Arrays.asList("Low Chime", "High Chime", "Channel A", "Channel B"), rows());
    }

    @Test
    public void stopStopsThePlayerAndResetsTheControls() {
        // Stop must reset both the elapsed time and the play and pause buttons.
        menu(R.id.stop);

        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }
}
