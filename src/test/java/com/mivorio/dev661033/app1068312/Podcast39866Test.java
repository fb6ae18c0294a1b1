/*
 * End-to-end tests of the Podcast39866 screens under Robolectric. setUp makes a local HttpServer
 * act as proxy: it answers .mp3 paths with 300000 zero bytes and any other path with the RSS feed
 * from feed(). It also creates AudioService and AudioCacheService, bound for the actions the
 * screens use. Tests open the podcast from dashboard item 7 and tap a row to start the episode
 * screen. They then drive play, pause, download, delete and the preferences, calling run() or
 * await() so that started service intents and main-looper work actually execute. tearDown stops
 * the server, then destroys the screens and finally the services.
 */
package com.mivorio.dev661033.app1068312;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The podcast as the dashboard opens it: its feed (at the placeholder address of its track array)
 * and the episodes are served on 127.0.0.1. Robolectric only records started services, so run()
 * delivers them as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39866Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name; run() looks up a started intent's class here, so intents reach
     * the same instance the screens are bound to.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The screens opened, destroyed after each test so that their receivers leave the broadcast manager. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * Incremented for every delivered start command, so each delivery gets a new start id.
     */
    private int startId;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted for any code that checks the storage state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // The handler calls feed() per request, after base is set below, so its enclosure URLs
        // carry the server's address; the .mp3 size matches the 300000-byte check in downloaded().
        server = TestServer.proxy(path -> path.endsWith(".mp3") ? new byte[300000] : feed().getBytes(StandardCharsets.UTF_8));
        base = TestServer.url(server, "");
        for (String episode : new String[] {"/roses.mp3", "/tulips.mp3"}) {
            // A 95000 ms duration, matching the 95-second Tulips episode, lets ShadowMediaPlayer
            // prepare both episode addresses.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + episode), new ShadowMediaPlayer.MediaInfo(95000, 0));
        }
        player = (AudioService) bindable(AudioService.class, "audio.action.START");
        cache = (AudioCacheService) bindable(AudioCacheService.class, "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        // Screens are destroyed before the services, so their receivers leave the broadcast
        // manager while the services still exist.
        TestServer.stop(server);
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    /**
     * The first item has a pubDate DateParser cannot read and an h:mm:ss duration; the second has
     * a parseable date and a duration in plain seconds. The two items match the count that
     * openPodcast() waits for.
     */
    private String feed() {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Garden Hour</title>"
                + "<item><title>Roses</title><description>All about roses</description>"
                + "<pubDate>Spring 2015</pubDate><itunes:duration>1:02:03</itunes:duration>"
                + "<enclosure url=\"" + base + "/roses.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Tulips</title><description>Spring bulbs</description>"
                + "<pubDate>Tue, 10 Feb 2015 08:30:00 GMT</pubDate><itunes:duration>95</itunes:duration>"
                + "<enclosure url=\"" + base + "/tulips.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>";
    }

    /** Creates the service and lets the screens bind to it with the action they use. */
    private Service bindable(Class<? extends Service> type, String action) {
        // The controller is stored under the class name so that run() later delivers start intents
        // to this same instance.
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        Intent bind = new Intent("com.mivorio.dev661033.app1068312." + action, null, app, type);
        // A bind with the action-qualified intent now returns this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), controller.get().onBind(bind));
        return controller.get();
    }

    private <A extends Activity> A show(Class<A> type, Intent intent) {
        ActivityController<A> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Delivers the started services' intents, then runs what the workers posted to the main thread. */
    private void run() {
        // Flushes posted main-thread work first, since that work may itself start services.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            // && binds tighter than ||. A new controller is built when none is registered, or when
            // the registered service is an IntentService and the intent has no action; the new one
            // then replaces the stored one.
            if (controller == null || controller.get() instanceof IntentService && next.getAction() == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            // Idling after each delivery lets results posted back to the main thread run, and
            // these may start further services, which the loop then picks up.
            controller.withIntent(next).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms for up to 10 s, because HTTP fetches finish on worker threads; each
        // pass calls run() so their posted results are delivered. The condition is checked before
        // the first pass.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            run();
        }
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // A hidden view reads as "", so its text is only asserted when it is visible.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Opens the podcast from the dashboard and waits for its feed to be listed. */
    private Podcast39866 openPodcast() throws InterruptedException {
        Podcast39866 podcast = show(Podcast39866.class, ScreenTestSupport.fromDashboard(7));
        RecyclerView list = (RecyclerView) podcast.findViewById(R.id.recycler);
        // Waits until the adapter holds both feed items.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Lays the list out so each row has a child view to click.
        ScreenTestSupport.laidOut(podcast, R.id.recycler);
        return podcast;
    }

    /** Taps an episode of the list and opens the episode screen it starts. */
    private Podcast39866_Episode openEpisode(int index) throws InterruptedException {
        return openEpisode(openPodcast(), index);
    }

    private Podcast39866_Episode openEpisode(Podcast39866 podcast, int index) {
        ((RecyclerView) podcast.findViewById(R.id.recycler)).getChildAt(index).performClick();
        Intent started = shadowOf(podcast).getNextStartedActivity();
        // The tapped row must start the episode screen, not another activity.
        assertEquals(Podcast39866_Episode.class.getName(), started.getComponent().getClassName());
        Podcast39866_Episode episode = show(Podcast39866_Episode.class, started);
        run();
        return episode;
    }

    private boolean downloaded(String uri) {
        // Counts as downloaded only if the cache has an entry and its file has the full 300000
        // bytes the proxy serves.
        return cache.hasEntry(uri) && new File(cache.getFilePath(uri)).length() == 300000;
    }

    /** A date that DateParser cannot read is shown as the feed wrote it. */
    @Test
    public void podcastListsTheEpisodesOfItsFeed() throws Exception {
        RecyclerView list = (RecyclerView) openPodcast().findViewById(R.id.recycler);

        View roses = list.getChildAt(0);
        View tulips = list.getChildAt(1);
        // Roses shows its unreadable date and its 1:02:03 duration as the feed wrote them.
        assertEquals("Roses|Spring 2015|1:02:03", text(roses, R.id.row_title) + "|" + text(roses, R.id.row_date) + "|" + text(roses, R.id.row_duration));
        // Tulips' date is reformatted, and 95 seconds reads "1:35" (one minute, 35 seconds).
        assertEquals("Tulips|Feb 10, 2015|1:35", text(tulips, R.id.row_title) + "|" + text(tulips, R.id.row_date) + "|" + text(tulips, R.id.row_duration));
    }

    @Test
    public void tappedEpisodeShowsItsDetails() throws Exception {
        Podcast39866_Episode episode = openEpisode(1);

        View screen = episode.getWindow().getDecorView();
        assertEquals("Tulips", text(screen, R.id.title_text));
        // Index 1 of the two feed items reads "2 of 2".
        assertEquals("2 of 2", text(screen, R.id.track_text));
        assertEquals("Feb 10, 2015", text(screen, R.id.date_text));
        assertEquals("Spring bulbs", text(screen, R.id.description_text));
        assertEquals("1:35", text(screen, R.id.time_total));

        // The service, on another playlist, changes its track: the episode shown stays.
        player.setPlaylist(new Playlist.PlaylistExpander(app).setTracks(new String[] {base + "/roses.mp3"},
                new String[] {"Other"}, new String[] {""}, new String[] {"remote"}).build());
        // Plays index 0 of an unrelated one-track playlist; the screen must keep showing its own
        // episode.
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra("com.mivorio.dev661033.app1068312.extra.TRACK_INDEX", 0), 0, ++startId);
        run();
        assertEquals("Tulips", text(screen, R.id.title_text));
    }

    @Test
    public void playAndPauseDriveTheAudioService() throws Exception {
        Podcast39866_Episode episode = openEpisode(1);

        episode.findViewById(R.id.play).performClick();
        await(() -> player.isPlaying() && player.getCurrentItem() != null && "Tulips".equals(player.getCurrentItem().title));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        episode.findViewById(R.id.pause).performClick();
        await(player::isPaused);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        // Played again, the episode reads Playing, not the Paused that the pause stored, and still offers Download.
        episode.findViewById(R.id.play).performClick();
        await(player::isPlaying);
        // After resuming, the status shows the PLAYING label.
        assertEquals(CacheItem.CacheState.PLAYING.getLabel(episode), text(episode.getWindow().getDecorView(), R.id.status_text));
        // Rebuilds the options menu so its visibility reflects the current state.
        episode.supportInvalidateOptionsMenu();
        run();
        assertTrue(((android.support.v7.widget.Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.download).isVisible());
    }

    @Test
    public void downloadStoresTheEpisodeAndDeleteRemovesIt() throws Exception {
        Podcast39866_Episode episode = openEpisode(1);
        String uri = base + "/tulips.mp3";

        shadowOf(episode).clickMenuItem(R.id.download);
        // Waits for both the stored file and the "Downloaded" status.
        await(() -> downloaded(uri) && "Downloaded".equals(text(episode.getWindow().getDecorView(), R.id.status_text)));
        episode.supportInvalidateOptionsMenu();
        run();
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.delete).isVisible());
        assertFalse(menu.findItem(R.id.download).isVisible());

        // Played now, the episode comes from its downloaded copy, not from the network.
        String path = cache.getFilePath(uri);
        // Registers the local file path so the player can prepare the downloaded copy.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(95000, 0));
        episode.findViewById(R.id.play).performClick();
        await(() -> player.isPlaying() && uri.equals(player.getCurrentItem().uri));
        // isStreaming() is false, so playback uses the file rather than the network address.
        assertFalse(player.isStreaming());

        shadowOf(episode).clickMenuItem(R.id.delete);
        await(() -> "Deleted".equals(text(episode.getWindow().getDecorView(), R.id.status_text)));
        // Delete removes both the file and the cache entry.
        assertFalse(new File(path).exists());
        assertFalse(cache.hasEntry(uri));
    }

    @Test
    public void newPlayFollowsTheDefaultPlayModeOfThePreferences() throws Exception {
        Podcast39866_Episode episode = openEpisode(1);
        shadowOf(episode).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(episode).getNextStartedActivity()).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The default play mode's summary starts as streaming.
        assertEquals("Stream them", playMode.getSummary().toString());

        playMode.setValue("DOWNLOAD");
        assertEquals("Download them first", playMode.getSummary().toString());
        preferences.finish();

        // Back on the episode, play downloads the episode instead of streaming it, then plays the copy.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(95000, 0));
        // Opens a new episode screen with the same intent, after the preference has changed.
        Podcast39866_Episode again = show(Podcast39866_Episode.class, episode.getIntent());
        run();
        again.findViewById(R.id.play).performClick();
        String uri = base + "/tulips.mp3";
        await(() -> downloaded(uri) && player.isPlaying() && uri.equals(player.getCurrentItem().uri));
        assertFalse(player.isStreaming());
    }

    @Test
    public void failedDownloadSaysWhyOnTheEpisode() throws Exception {
        HttpServer gone = TestServer.serve(404, "gone");
        // Replacing base makes feed(), still served by the proxy, point the enclosures at this 404
        // server.
        base = TestServer.url(gone, "");
        try {
            Podcast39866_Episode episode = openEpisode(1);
            shadowOf(episode).clickMenuItem(R.id.download);
            await(() -> cache.getStatus(base + "/tulips.mp3") == CacheItem.CacheState.ERROR);
            // One more run() delivers the error to the screen before its status is read.
            run();

            String status = text(episode.getWindow().getDecorView(), R.id.status_text);
            // The status must start with "Error: " and include the 404 code.
            assertTrue(status, status.startsWith("Error: ") && status.contains("404"));
        } finally {
            gone.stop(0);
        }
    }

    @Test
    public void repeatOfTheCurrentTrackPlaysTheEndedEpisodeAgain() throws Exception {
        Podcast39866 podcast = openPodcast();
        // Repeat-single is chosen on the podcast screen before the episode is opened.
        shadowOf(podcast).clickMenuItem(R.id.repeat_mode_single);
        Podcast39866_Episode episode = openEpisode(podcast, 1);
        episode.findViewById(R.id.play).performClick();
        await(() -> player.isPlaying() && "Tulips".equals(player.getCurrentItem().title));

        // Advances the main looper 96 s, past the 95000 ms duration, so the track ends; with
        // repeat-single it must start again.
        ShadowLooper.idleMainLooper(96, TimeUnit.SECONDS);

        assertTrue(player.isPlaying());
        assertEquals("Tulips", player.getCurrentItem().title);
    }
}
