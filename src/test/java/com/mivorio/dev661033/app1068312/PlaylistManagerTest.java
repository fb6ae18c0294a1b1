/*
 * Tests the playlist managers' load, expand, save and cancel handling by calling each
 * IntentService's onHandleIntent directly on the test thread and then idling the main looper.
 * Broadcasts under a manager's prefix are collected in received; last() reduces the newest one to
 * the final word of its action and its STATUS extra, such as PLAYLIST_NOT_LOADED STALE. Expansion
 * tests install a current playlist template first and route HTTP through a TestServer used as a
 * proxy, stopping it in a finally block. Most tests use Podcast39866's manager, and the last runs
 * the same load and cancel steps against each of eight managers.
 */
package com.mivorio.dev661033.app1068312;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The eight managers share one template: its rules are tested on the podcast's manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String APP = "com.mivorio.dev661033.app1068312.";
    private static final String E = APP + "PlaylistManager.extra.";
    private static final String PM = APP + "Podcast39866.PlaylistManager.";
    private static final String FILE = "Podcast39866_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();

    /**
     * Each call registers another receiver that is never removed, so received collects broadcasts
     * from every prefix registered in the test.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private String last() {
        Intent intent = received.get(received.size() - 1);
        // For example, a PLAYLIST_SAVED broadcast with no STATUS extra gives PLAYLIST_SAVED null.
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + intent.getStringExtra(E + "STATUS");
    }

    /** Runs the intent the way the manager's worker thread does. */
    private static void handle(IntentService manager, Intent intent) throws Exception {
        // getDeclaredMethod finds only a method declared on the manager's own class, not one it
        // inherits.
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        // onHandleIntent is protected, so reflection must be allowed to call it.
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // Runs what the handler posted to the main thread, including the local broadcasts.
        idleMainLooper();
    }

    private Podcast39866_PlaylistManager podcastManager() {
        listen(PM);
        // The receiver is registered before the service is created, so no broadcast is missed.
        return Robolectric.buildIntentService(Podcast39866_PlaylistManager.class).create().get();
    }

    private Intent load(long maxAge) {
        return new Intent(PM + "action.LOAD", null, context, Podcast39866_PlaylistManager.class)
                .putExtra(E + "FILENAME", FILE).putExtra(E + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        // Expansion works from the manager's current playlist, so a template with this id is
        // installed first.
        template.playlistId = "Podcast39866/podcast_playlist_0";
        Podcast39866_PlaylistManager.setCurrentPlaylist(template.build());
        return new Intent(PM + "action.EXPAND", null, context, Podcast39866_PlaylistManager.class)
                .putExtra(E + "FILES_RES_ID", R.array.Podcast39866_track_files)
                .putExtra(E + "TITLES_RES_ID", R.array.Podcast39866_track_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Podcast39866_track_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Podcast39866_track_types)
                .putExtra(E + "FILENAME", FILE)
                .putExtra(E + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception {
        // 86400000 ms is one day; with no file saved, the load reports NOT_FOUND.
        handle(podcastManager(), load(86400000L));

        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
    }

    @Test
    public void expandedFeedIsSavedAndLoadsBackWithTheSameTracks() throws Exception {
        assertTrue(Playlist.isExpandable(context, R.array.Podcast39866_track_types, R.array.Podcast39866_track_files));
        HttpServer server = TestServer.serve(200, TestServer.FEED);
        // Requests for the feed go to the local server instead of the network.
        TestServer.useAsProxy(server);
        try {
            handle(podcastManager(), expand());
        } finally {
            TestServer.stop(server);
        }
        Playlist expanded = Podcast39866_PlaylistManager.getCurrentPlaylist();
        // The expansion is broadcast first, and because SAVE_AFTER_EXPANDING is set the last
        // broadcast is the save.
        assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("PLAYLIST_SAVED null", last());
        // The local feed yields two tracks.
        assertEquals(2, expanded.size());

        // A new manager loads the file the first one saved.
        handle(podcastManager(), load(86400000L));

        assertEquals("PLAYLIST_LOADED null", last());
        assertTrue(expanded.isEqualTo(Podcast39866_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void loadOlderThanItsMaxAgeIsStale() throws Exception {
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(context).build()).save(context, FILE);
        // 20 ms of sleep makes the saved file older than the 10 ms maximum age passed to load.
        Thread.sleep(20);

        handle(podcastManager(), load(10L));

        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
    }

    @Test
    public void cancelDuringAnExpansionLeavesNoBusyStatus() throws Exception {
        final Podcast39866_PlaylistManager manager = podcastManager();
        final Intent cancel = new Intent(PM + "action.CANCEL", null, context, Podcast39866_PlaylistManager.class);
        // The server calls back while it answers, so the cancel arrives during the expansion
        // running on this thread.
        HttpServer server = TestServer.serve(200, TestServer.FEED, () -> manager.onStartCommand(cancel, 0, 2));
        TestServer.useAsProxy(server);
        try {
            handle(manager, expand());
        } finally {
            TestServer.stop(server);
        }

        assertEquals("ERROR CANCELLED_EXPANDING", last());
        // After the cancel no loading or expanding status is left set.
        assertFalse(Podcast39866_PlaylistManager.isLoadingOrExpanding(RuntimeEnvironment.getApplication()));
    }

    /** Each loads its own file; an expansion asked for after a cancel is reported once, as cancelled. */
    @Test
    public void eachManagerLoadsItsOwnFile() throws Exception {
        // Eight screens, each with its own manager class and playlist file.
        String[] screens = {"Audio620782", "Audio621619", "Audio621621", "Audio621624", "Audio622031", "Audio622077",
                "Audio622102", "Podcast39866"};
        for (String screen : screens) {
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
            builder.playlistId = screen + "/playlist";
            new Playlist.PlaylistLoader(builder.build()).save(context, screen + "_playlist.json");
            listen(APP + screen + ".PlaylistManager.");
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(APP + screen + "_PlaylistManager");
            Intent intent = new Intent(APP + screen + ".PlaylistManager.action.LOAD", null, context, type)
                    .putExtra(E + "FILENAME", screen + "_playlist.json");

            IntentService manager = Robolectric.buildIntentService(type).create().get();
            handle(manager, intent);

            Intent loaded = received.get(received.size() - 1);
            assertEquals(APP + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED", loaded.getAction());
            // The loaded playlist id proves each manager read its own file.
            assertEquals(screen + "/playlist", loaded.getStringExtra(E + "PLAYLIST_ID"));

            // Counted before the cancel, so exactly one new broadcast can be checked below.
            int before = received.size();
            // The cancel arrives through onStartCommand before the expand is handled.
            manager.onStartCommand(new Intent(APP + screen + ".PlaylistManager.action.CANCEL", null, context, type), 0, 2);
            handle(manager, new Intent(APP + screen + ".PlaylistManager.action.EXPAND", null, context, type));

            // The expand after the cancel adds exactly one broadcast.
            assertEquals(screen, before + 1, received.size());
            assertEquals(screen, "ERROR CANCELLED_EXPANDING", last());
        }
    }
}
