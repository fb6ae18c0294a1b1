/*
 * Tests Playlist under Robolectric. A built playlist saved through PlaylistLoader must load back
 * equal, and shuffling must change only the play order. PlaylistExpander must turn a podcast feed
 * or a .pls stream file into items; both are served by TestServer on a local HttpServer. The
 * server tests pass "podcast" for a feed and "stream" for a .pls file. Each stops its server in
 * finally, so the port is freed even when an assertion fails.
 */
package com.mivorio.dev661033.app1068312;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds an expander over one track: the given file and type, the title "Entry" and the text
     * "Entry text".
     */
    private static Playlist.PlaylistExpander expander(String file, String type) {
        return new Playlist.PlaylistExpander("Podcast39866/podcast_playlist_0", null)
                .setTracks(new String[] {file}, new String[] {"Entry"}, new String[] {"Entry text"}, new String[] {type});
    }

    @Test
    public void savedPlaylistLoadsBackEqual() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.playlistId = "Audio620782/playlist_2";
        builder.author = "Ann";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = builder.setTracks(new String[] {"a.mp3", "http://radio.example.com/live"},
                new String[] {"A", "Live"}, new String[] {"first", ""}, new String[] {"asset", "stream"}).build();
        // The current index and pubDate are set after build(), so the round trip must carry
        // playlist state as well as the builder's fields.
        saved.setCurrentIndex(1);
        saved.getItem(0).pubDate = "Mon, 02 Mar 2026 10:00:00 GMT";

        new Playlist.PlaylistLoader(saved).save(context, "round.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round.json");

        // isEqualTo compares the saved playlist with the one the loader rebuilds from the file it
        // read.
        assertTrue(saved.isEqualTo(loader.createPlaylist(context)));
        // The loader's timestamp must lie within 60000 ms of now.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
    }

    @Test
    public void shuffleChangesOnlyThePlayOrder() {
        Playlist p = new Playlist.PlaylistExpander("Audio620782/playlist_2", null).setTracks(new String[] {"a", "b", "c", "d"},
                null, null, new String[] {"asset", "asset", "asset", "asset"}).build();
        // Starts from the third track, so a shuffle that reached only the tracks after the current
        // one would record fewer than four indices.
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();

        java.util.Set<Integer> played = new java.util.HashSet<Integer>();
        // Records the current index before the first advance and again after each advance, until
        // advance reports there is no next track; four distinct indices mean each track was
        // reached.
        for (played.add(p.getCurrentIndex()); p.advance(Playlist.AdvanceReason.TRACK_ENDED); ) {
            played.add(p.getCurrentIndex());
        }
        assertEquals(4, played.size());
        // Item order is unchanged: index 0 is still "a" and index 3 still "d", so shuffle reorders
        // only the playing sequence.
        assertEquals("a", p.getItemUri(0));
        assertEquals("d", p.getItemUri(3));
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(1);
        // In SEQUENTIAL mode a manual advance from index 1 must land on index 2.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void feedExpandsIntoItsEpisodes() throws Exception {
        HttpServer server = TestServer.serve(200, TestServer.FEED);
        try {
            Playlist p = expander(TestServer.url(server, "/feed.xml"), "podcast").expand();

            assertEquals("Garden Hour", p.title);
            assertEquals("Ann Green", p.author);
            assertEquals("https://garden.example.com/cover.png", p.imageUrl);
            assertEquals("https://garden.example.com/", p.link);
            assertEquals("Weekly garden talk", p.description);
            assertEquals(2, p.size());
            AudioItem roses = p.getItem(0);
            assertEquals("Roses", roses.title);
            assertEquals("https://garden.example.com/roses.mp3", roses.uri);
            assertEquals("Mon, 02 Mar 2026 10:00:00 GMT", roses.pubDate);
            assertEquals(3723, roses.durationSeconds);
            // The item description keeps its markup as text.
            assertEquals("All about <b>roses</b>", roses.description);
            assertEquals("Ann Green", roses.artist);
            assertEquals("Bob Bulb", p.getItem(1).artist);
            assertEquals(95, p.getItem(1).durationSeconds);
            assertTrue(roses.isRemote());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void feedAnswering404EndsInAnError() throws Exception {
        HttpServer server = TestServer.serve(404, "gone");
        try {
            Playlist.PlaylistExpander expander = expander(TestServer.url(server, "/feed.xml"), "podcast");
            // On a 404, expand() gives null rather than a playlist, and the expander reports it is
            // no longer running.
            assertNull(expander.expand());
            assertFalse(expander.isRunning());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void streamPlaylistFileExpandsIntoLiveStreams() throws Exception {
        // A .pls body with one entry, whose File1 and Title1 must become the single item's uri and
        // title.
        HttpServer server = TestServer.serve(200, "[playlist]\nNumberOfEntries=1\nFile1=http://radio.example.com:8000/live\nTitle1=Radio One\n");
        try {
            Playlist p = expander(TestServer.url(server, "/listen.pls"), "stream").expand();

            assertEquals(1, p.size());
            assertEquals("http://radio.example.com:8000/live", p.getItem(0).uri);
            assertEquals("Radio One", p.getItem(0).title);
            assertTrue(p.getItem(0).type.isLive());
        } finally {
            server.stop(0);
        }
    }
}
