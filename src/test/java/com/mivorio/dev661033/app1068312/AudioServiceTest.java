/*
 * Tests AudioService's playback state sequence with the service built and bound as a screen would,
 * a playlist of two remote tracks, and ShadowMediaPlayer supplying durations or failures. A local
 * broadcast receiver records the state of each STATE_CHANGED broadcast, or the message of each
 * ERROR broadcast, into events, and the tests compare that sequence after driving the service with
 * start commands.
 */
package com.mivorio.dev661033.app1068312;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev661033.app1068312.";
    private static final String A = "http://music.example.com/a.mp3";
    private static final String B = "http://music.example.com/b.mp3";

    /**
     * States and error messages in the order their broadcasts arrived.
     */
    private final List<String> events = new ArrayList<String>();
    private AudioService service;

    @Before
    public void bindAsAScreenDoes() {
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                // Falls back to the error message when the broadcast carries no state extra.
                events.add(state != null ? state : intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        Intent bind = new Intent(P + "audio.action.START", null, context, AudioService.class);
        bind.putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // The service is reached through its LocalBinder, the same way a bound screen gets it.
        service = (AudioService) ((LocalBinder<?>) created.onBind(bind)).serviceRef.get();
        service.setPlaylist(new Playlist.PlaylistExpander(context).setTracks(new String[] {A, B},
                new String[] {"Song A", "Song B"}, new String[] {"", ""}, new String[] {"remote", "remote"}).build());
        service.playerType = 0;
        service.setActive(false);
    }

    private void send(String action) {
        // Every action sent this way targets track index 0 with start id 1.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
        // 200 ms covers the 50 ms preparation delay but not the 5000 ms track, so playback is
        // still running afterwards.
        idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void playsNextPausesAndStopsAfterTheLastTrack() {
        // Each track lasts 5000 ms and takes 50 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(5000, 50));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new ShadowMediaPlayer.MediaInfo(5000, 50));

        send(service.getPlayAction());
        assertEquals(Arrays.asList("Preparing", "Playing"), events);
        send(service.getNextAction());
        assertEquals("Song B", service.getCurrentItem().title);
        assertEquals("Song B", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        send(service.getPauseAction());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Paused"), events);

        // Plays the last track, index 1, directly.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1), 0, 2);
        // Six seconds pass the 5000 ms duration, so the last track completes and nothing follows
        // it.
        idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        // Events 5 and 6 are the two that follow the five already checked above.
        assertEquals(Arrays.asList("Playing", "Stopped"), events.subList(5, 7));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unplayableTrackBroadcastsAnErrorAndStops() {
        // Setting A as the data source throws, so the track can never be prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(A), new IOException("no such file"));

        send(service.getPlayAction());

        // The service stops after Preparing and then broadcasts the error with the track's title.
        assertEquals(Arrays.asList("Preparing", "Stopped", "Unable to play Song A"), events);
    }
}
