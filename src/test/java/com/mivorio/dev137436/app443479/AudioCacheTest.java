/*
 * Tests the audio cache service against a local HTTP server with three paths: a 20,000-byte audio
 * reply, an HTML page and a slow 200,000-byte audio stream. Each test drives the services through
 * AppHost, which hands started services their intents and idles the main looper, then checks the
 * cache entry's state and the broadcasts sent. JUnit makes a new instance per test, so each test
 * gets its own AppHost and cache service, and start and stop bring up and shut down a new server
 * around it.
 */
package com.mivorio.dev137436.app443479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes the tests build intents and broadcast names from; they must equal the strings the
     * services use, or the lookups find nothing.
     */
    private static final String CACHE = "com.mivorio.dev137436.app443479.AudioCache.";
    private static final String DOWNLOADER = "com.mivorio.dev137436.app443479.FileDownloader.broadcast.";
    private HttpServer server;
    private String base;
    /**
     * Released as soon as a request reaches the slow handler, so a test can wait until the
     * download is under way before cancelling it.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final AppHost host = new AppHost();
    private AudioCacheService cache;

    /**
     * Length 0 makes HttpServer send a chunked reply; it writes blocks zero-filled 1000-byte
     * chunks with a pause after each, and a client that hangs up mid-reply ends the loop quietly.
     */
    private static void answer(HttpExchange exchange, String type, int blocks, long pause) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, 0);

        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < blocks; i++) {
                out.write(new byte[1000]);
                out.flush();
                Thread.sleep(pause);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> answer(exchange, "audio/mpeg", 20, 0));
        server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8", 1, 0));
        server.createContext("/slow.mp3", exchange -> {
            slowStarted.countDown();
            answer(exchange, "audio/mpeg", 200, 50);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The same instance AppHost created and bound, since service() returns the controller it
        // already keeps for that class.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Intents name the service class directly, so AppHost.deliver can find the class from the
     * component.
     */
    private Intent command(String action, String url) {
        return new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url);
    }

    private Intent cancel(String url) {
        return new Intent("com.mivorio.dev137436.app443479.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url);
    }

    @Test
    public void aDownloadThroughTheServiceLandsInTheCache() throws Exception {
        String url = base + "/song.mp3";
        // Delivering only queues the entry; the downloader's own start waits among the started
        // services until settle() hands it over.
        host.deliver(command("DOWNLOAD", url));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getType(url));

        host.settle();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getType(url));
        assertTrue(cache.getItem(url).downloaded);
        File file = new File(cache.getString(url));
        // 20 blocks of 1000 bytes from the song handler.
        assertEquals(20000, file.length());
        assertEquals(cache.getPath(), file.getParent());
        assertEquals("the entry keeps its stored path", file.getPath(), cache.getItem(url).path);
        assertEquals(file.getPath(), host.broadcasts(CACHE + "broadcast.DOWNLOADED").get(0)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(1, host.broadcasts(DOWNLOADER + "DOWNLOADING").size());
        assertFalse(host.broadcasts(DOWNLOADER + "PROGRESS").isEmpty());

        // A second download without overwrite is answered from the cache.
        host.deliver(command("DOWNLOAD", url));
        // No downloader was started, so the answer came from the cache alone.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(CacheItem.CacheState.READY, cache.getType(url));
        assertEquals(file.getPath(), host.broadcasts(CACHE + "broadcast.ALREADY_IN_CACHE").get(0)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));

        // With overwrite the file is fetched again.
        host.deliver(command("DOWNLOAD", url).putExtra("com.mivorio.dev137436.app443479.extra.OVERWRITE", true));
        host.settle();
        assertEquals(2, host.broadcasts(DOWNLOADER + "DOWNLOADING").size());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getType(url));

        host.deliver(command("DELETE", url));

        // The delete completes asynchronously, so the test idles until the DELETED broadcast
        // appears, for at most about five seconds.
        host.idleUntil(() -> !host.broadcasts(CACHE + "broadcast.DELETED").isEmpty());

        assertFalse(file.exists());
        assertFalse(cache.getItem(url).downloaded);
        assertEquals(1, host.broadcasts(CACHE + "broadcast.DELETED").size());
    }

    @Test
    public void nothingIsQueuedOffline() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertFalse(cache.download(base + "/song.mp3", false, false));
        assertFalse(cache.contains(base + "/song.mp3"));
    }

    @Test
    public void anHtmlAnswerEndsInError() {
        String url = base + "/page.mp3";
        host.deliver(command("DOWNLOAD", url));
        host.settle();

        assertEquals(CacheItem.CacheState.ERROR, cache.getType(url));
        // The refusal rests on the text/html content type the page handler sends.
        assertEquals("Unacceptable content-type.", host.broadcasts(CACHE + "broadcast.ERROR").get(0)
                .getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void aCancelStopsTheDownload() throws Exception {
        String url = base + "/slow.mp3";
        // A cancel that matches no download is not taken for one.
        host.deliver(cancel(base + "/other.mp3"));
        assertTrue(host.broadcasts(DOWNLOADER + "ERROR").isEmpty());

        host.deliver(command("DOWNLOAD", url));
        // The downloader is started by hand instead of through settle, so the test decides when
        // the cancel arrives while the slow reply is still streaming.
        Intent download = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(download, 0, 1);
        // The full slow reply takes about ten seconds, 200 blocks 50 ms apart, which leaves time
        // to cancel once the request has arrived.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        // The cancel stops the downloader itself; the system destroys it a moment later.
        downloader.onStartCommand(cancel(url), 0, 2);
        // Lets the downloader's worker looper finish what it was given before the service is
        // destroyed.
        AppHost.await(downloader, false);
        host.services.remove(FileDownloader.class).destroy();
        host.settle();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getType(url));
        assertFalse(new File(cache.getString(url)).exists());
        assertTrue(host.broadcasts(DOWNLOADER + "ERROR").isEmpty());
    }

    @Test
    public void aSavedCacheLoadsBackInAFreshService() {
        String url = base + "/song.mp3";
        // Sets path, position with state and the downloaded flag directly, with no download, to
        // see each one survive a save and a load.
        cache.putString(url, "/sdcard/song.mp3");
        cache.putIntWithType(url, 4200, CacheItem.CacheState.PAUSED);
        cache.putBoolean(url, true);

        host.deliver(new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "test_cache.dat"));
        host.settle();
        assertEquals(1, host.broadcasts(CACHE + "broadcast.SAVED").size());

        // A second AppHost builds its own controller, so this is a separate service instance
        // reading the saved file.
        AudioCacheService fresh = new AppHost().service(AudioCacheService.class);
        assertNotSame(cache, fresh);
        fresh.loadCache("test_cache.dat");
        // Both hosts share the one Robolectric application and its main looper, so the first
        // host's settle drives the new service's load.
        host.settle();

        CacheItem item = fresh.getItem(url);
        assertEquals("/sdcard/song.mp3", item.path);
        assertEquals(4200, item.position);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertTrue(item.downloaded);
        assertEquals("test_cache.dat", fresh.loadedFileName);
    }

    @Test
    public void aLoadWaitsForTheRunningSave() {
        // a is saved to first.dat; b is added only afterwards, so it is in the live cache but not
        // in that file.
        cache.putType("a", CacheItem.CacheState.READY);
        cache.saveCache("first.dat");
        host.settle();
        cache.putType("b", CacheItem.CacheState.READY);

        // As the radio screen does when another file is open: save it, then load the pending one.
        cache.pendingFileName = "first.dat";
        cache.saveCache("second.dat");
        // Nothing is loaded while the save is still waiting on the looper.
        assertTrue(host.broadcasts(CACHE + "broadcast.LOADED").isEmpty());
        host.settle();

        assertEquals(1, host.broadcasts(CACHE + "broadcast.LOADED").size());
        assertEquals("first.dat", cache.loadedFileName);
        assertTrue(cache.contains("a"));
        // Loading first.dat replaced the live entries, so b is gone.
        assertFalse(cache.contains("b"));
    }

    @Test
    public void theRadioScreenOpensItsCacheFile() throws Exception {
        // Launching sets up the radio screen and settles, which loads that screen's cache file
        // once.
        host.launch();

        assertEquals("Radio87210_cache.dat", cache.loadedFileName);
        assertEquals(1, host.broadcasts(CACHE + "broadcast.LOADED").size());
    }
}
