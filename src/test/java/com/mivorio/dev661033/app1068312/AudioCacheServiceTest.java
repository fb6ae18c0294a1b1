/*
 * Exercises AudioCacheService and FileDownloader end to end against an HttpServer on a loopback
 * port, with Robolectric standing in for Android. Robolectric only records calls to startService,
 * so run() delivers those intents to ServiceControllers kept in services, destroys a service that
 * stopped itself and idles the main looper. await() repeats run() until a matching local broadcast
 * has been collected in received. Downloads happen on IntentService worker threads, so tests poll
 * with timeouts instead of expecting results after one run(). tearDown releases the slow handler,
 * destroys every controller and stops the server.
 */
package com.mivorio.dev661033.app1068312;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.*;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache as Podcast39866 uses it: AudioCacheService started and bound, then
 * selectCache("audio_cache.dat") and mergeFile("Podcast39866_cache.dat"). Robolectric only records
 * started services, so run() plays Android's part; IntentService work runs on its worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PKG = "com.mivorio.dev661033.app1068312";
    private static final String CACHE = PKG + ".AudioCache.broadcast.";
    /**
     * The source URI extra, used to start downloads and to match the broadcasts that report on
     * them.
     */
    private static final String URI = AudioCacheService.EXTRA_FROM_URI;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so later intents for a running service reach the same
     * instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds /slow.mp3 after its first 4 MiB until the cancel test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down only when the slow handler's wait or write fails, which shows the client
     * stopped reading.
     */
    private final CountDownLatch slowAborted = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private AudioCacheService cache;
    /**
     * Raised before each delivered start, so every start gets a new, higher id that stopSelf ids
     * can be compared against.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing the map for this name makes each test begin as a new process would, without
        // entries from an earlier test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);   // maps outlive a test
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ep.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The exact length is declared, which is where the 300000 TOTAL_BYTES in the progress
            // broadcast comes from.
            exchange.sendResponseHeaders(200, 300000);
            exchange.getResponseBody().write(new byte[300000]);
            exchange.close();
        });
        // 4 MiB, then (once released) 64 MiB more: more than socket buffers hold, so the writes
        // fail only if the client stopped reading.
        server.createContext("/slow.mp3", exchange -> {
            // 68 << 20 is 68 MiB, that is 71303168 bytes, matching the 68 writes of 1 MiB below.
            exchange.sendResponseHeaders(200, 68 << 20);
            OutputStream body = exchange.getResponseBody();
            try {
                for (int i = 0; i < 68; i++) {
                    // After 4 MiB have been written, the handler waits up to 10 seconds for
                    // release.
                    if (i == 4)
                        release.await(10, TimeUnit.SECONDS);
                    body.write(new byte[1 << 20]);
                }
            } catch (IOException | InterruptedException e) {
                slowAborted.countDown();
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter(PKG + ".FileDownloader.broadcast.PROGRESS");
        filter.addAction(PKG + ".FileDownloader.broadcast.DOWNLOADED");
        filter.addAction(PKG + ".FileDownloader.broadcast.ERROR");
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"})
            filter.addAction(CACHE + action);
        // A filter matches only if it lists every category the intent carries, so broadcasts sent
        // with the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Releasing first lets a handler still waiting on the latch finish before the server is
        // stopped.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        server.stop(0);
    }

    /** Starts and binds the cache service as Podcast39866.onStart and its cacheConnection do. */
    private AudioCacheService bind() {
        Intent intent = new Intent(PKG + ".AudioCache.action.START", null, app, AudioCacheService.class);
        app.startService(intent);
        // Delivers the START so the service instance exists in services before onBind is called on
        // it.
        run();
        // The binder is taken from the real service and handed to Robolectric, which returns it
        // from the bindService call below.
        IBinder binder = services.get(AudioCacheService.class.getName()).get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), binder);
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder rawBinder) {
                cache = (AudioCacheService) ((LocalBinder) rawBinder).serviceRef.get();
                // The cache is selected before the podcast's file is merged, in the same order
                // Podcast39866 uses.
                cache.selectCache("audio_cache.dat");
                cache.mergeFile("Podcast39866_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        // The connection callback is delivered when the main looper runs, so cache is set only
        // after this run().
        run();
        return cache;
    }

    /**
     * Delivers the started services' intents as Android would: a CANCEL to the running downloader,
     * others to the live AudioCacheService or a new IntentService; stopSelf() destroys a service.
     * Then the main looper runs what the workers posted.
     */
    private void run() {
        // Idling first processes anything already posted, including posts that start more
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null || controller.get() instanceof IntentService && next.getAction() == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            controller.withIntent(next).startCommand(0, ++startId);
            // A recorded stop id of 0 is taken as a plain stopSelf() and destroys the controller;
            // any other id leaves the service in services.
            if (shadowOf(controller.get()).isStoppedBySelf() && shadowOf(controller.get()).getStopSelfId() == 0)
                controller.destroy();
            // Runs whatever the start command posted before the next intent is delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the app until a broadcast arrives with this action and extra (any value for null). */
    private Intent await(String action, String extra, String value) throws InterruptedException {
        // Waits up to 10 seconds, sleeping 5 ms between rounds, because the workers broadcast from
        // their own threads.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            run();
            Intent found = find(action, extra, value);
            if (found != null)
                return found;
        }
        throw new AssertionError("no " + action);
    }

    private Intent find(String action, String extra, String value) {
        // Intents are scanned in arrival order, and the first match is returned.
        for (Intent intent : received) {
            String actual = intent.getStringExtra(extra);
            // A null value accepts any intent whose extra is present at all.
            if (intent.getAction().equals(action) && (value == null ? actual != null : value.equals(actual)))
                return intent;
        }
        return null;
    }

    private String download(String uri) throws InterruptedException {
        // download returns true when the request is accepted; the result arrives later as a
        // broadcast.
        assertTrue(bind().download(uri, false));
        // The cached file's location is read from the DOWNLOADED broadcast for this URI.
        return await(CACHE + "DOWNLOADED", URI, uri).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    }

    @Test
    public void downloadsIntoTheCacheAndFreesTheNotification() throws Exception {
        String uri = base + "/ep.mp3";
        String path = download(uri);

        // DOWNLOADING was broadcast for this URI before the download finished.
        assertNotNull(find(CACHE + "DOWNLOADING", URI, uri));
        assertEquals(300000, find(PKG + ".FileDownloader.broadcast.PROGRESS", URI, uri).getLongExtra(PKG + ".extra.TOTAL_BYTES", 0));
        assertEquals(300000, new File(path).length());
        assertEquals(cache.getFilePath(uri), path);
        assertTrue(cache.hasEntry(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
        // Once the download has finished, the service is no longer in the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second request finds the file and must not leave the download notification behind.
        assertTrue(cache.download(uri, false));
        await(CACHE + "ALREADY_IN_CACHE", URI, uri);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void savedCacheMapLoadsInANewService() throws Exception {
        String uri = base + "/ep.mp3";
        download(uri);
        // Waits until the map has been written, so the copy below contains the downloaded entry.
        await(CACHE + "SAVED", AudioCacheService.EXTRA_FILENAME, "audio_cache.dat");
        // The same map is copied under a second name so it can be loaded later as a different
        // file.
        Files.copy(app.getFileStreamPath("audio_cache.dat").toPath(), app.getFileStreamPath("other.dat").toPath());

        // As in a new process: no map in memory, a new service.
        services.remove(AudioCacheService.class.getName()).destroy();
        // Clearing the map forces the new service to read it from the file instead of from memory.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService second = bind();
        await(CACHE + "LOADED", AudioCacheService.EXTRA_FILENAME, "audio_cache.dat");
        assertTrue(second.hasEntry(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getStatus(uri));

        // A map of another name, once loaded, becomes the current one.
        app.startService(new Intent(AudioCacheService.INTENT_LOAD_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat"));
        await(CACHE + "LOADED", AudioCacheService.EXTRA_FILENAME, "other.dat");
        // The copy holds the same entry, so the URI is still known after the switch.
        assertTrue(second.hasEntry(uri));
    }

    @Test
    public void deletingTheEntryRemovesTheFile() throws Exception {
        String uri = base + "/ep.mp3";
        String path = download(uri);

        // deleteCachedFile returns true when it accepts the request; the DELETED broadcast
        // confirms the removal.
        assertTrue(cache.deleteCachedFile(uri));
        await(CACHE + "DELETED", URI, uri);
        assertFalse(new File(path).exists());
        assertFalse(cache.hasEntry(uri));
    }

    @Test
    public void notFoundEndsInErrorWithItsMessage() throws Exception {
        String uri = base + "/missing.mp3";
        assertTrue(bind().download(uri, false));
        // Any error message is accepted here; its text is checked on the next line.
        String message = await(CACHE + "ERROR", AudioCacheService.EXTRA_ERROR_MESSAGE, null)
                .getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
        assertTrue(message, message.contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
        // No file is left at the path the cache assigned to the failed URI.
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void downloaderNamesAFileInAFolderAfterItsSourceAndTakesACancelForNoDownload() throws Exception {
        String uri = base + "/ep.mp3";
        // A private folder is used as the target directory, so the downloader chooses the file
        // name.
        File dir = app.getDir("downloads", Context.MODE_PRIVATE);
        app.startService(new Intent(app, FileDownloader.class).putExtra(URI, uri)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, dir.getPath()));
        // A cancel that does not match the running download.
        app.startService(new Intent(PKG + ".FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(URI, base + "/slow.mp3"));
        run();
        Intent done = await(PKG + ".FileDownloader.broadcast.DOWNLOADED", URI, uri);
        // The file takes the last path segment of its source URI, ep.mp3, inside the given folder.
        assertEquals(new File(dir, "ep.mp3").getPath(), done.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        Service downloader = services.get(FileDownloader.class.getName()).get();
        // Polls until the downloader has stopped with an id at least as high as the last one
        // delivered, which means it has handled both starts.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(downloader).getStopSelfId() < startId && System.currentTimeMillis() < end; )
            Thread.sleep(5);
        // Lets the stop take effect and runs anything the worker posted.
        run();
        // No ERROR for any URI, so the cancel that did not match produced no error.
        assertNull(find(PKG + ".FileDownloader.broadcast.ERROR", URI, null));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        String uri = base + "/slow.mp3";
        assertTrue(bind().download(uri, false));
        // A PROGRESS broadcast shows bytes are arriving, so the cancel below interrupts a running
        // download.
        await(PKG + ".FileDownloader.broadcast.PROGRESS", URI, uri);

        cache.cancelDownload(uri);
        // Delivers the cancel intent to the running downloader.
        run();
        // Releases the remaining 64 MiB; the writes can only fail if the client has stopped
        // reading.
        release.countDown();
        assertTrue(slowAborted.await(10, TimeUnit.SECONDS));
        run();
        // The entry is marked CANCELLED rather than ERROR, and no DOWNLOADED was broadcast for it.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
        assertNull(find(CACHE + "DOWNLOADED", URI, uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        File part = new File(cache.getFilePath(uri) + ".part");   // the worker deletes it once it stops
        for (long end = System.currentTimeMillis() + 10000; part.exists() && System.currentTimeMillis() < end; )
            Thread.sleep(5);
        assertFalse(part.exists());
    }
}
