/*
 * Runs YouTubeActivity under Robolectric against a local HttpServer on the loopback port the feed
 * URLs name. The server answers with the Atom feed in the feed field, or with a 404 when missing
 * is set, and only after waiting on the hold latch. Each test opens the screen through open and
 * then inspects it: the list rows through the adapter, the channel's last_update column through
 * the content resolver, or the services and broadcasts the host records. Tests change feed,
 * missing and hold between steps to choose what the next fetch receives.
 */
package com.mivorio.dev137436.app443479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoFeedTest {
    private HttpServer server;
    /**
     * These three fields are volatile because the server's handler thread reads them while the
     * test thread reassigns them.
     */
    private volatile String feed;
    private volatile boolean missing;
    /**
     * A count of zero makes await return at once, so fetches are served without delay. Because the
     * handler reads the field on each request, putting a new latch here takes effect from the next
     * fetch.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private final AppHost host = new AppHost();

    /**
     * Builds one Atom entry whose thumbnail URL points at the same loopback port and whose
     * description is "About " followed by the title.
     */
    private static String entry(String id, String title) {
        return "<entry><yt:videoId>" + id + "</yt:videoId><title>" + title + "</title>"
                + "<published>2026-11-02T10:00:00+00:00</published><media:group>"
                + "<media:thumbnail url=\"http://localhost:8002/" + id + ".jpg\"/>"
                + "<media:description>About " + title + "</media:description></media:group></entry>";
    }

    /**
     * Declares the yt, media and Atom namespaces that entry's tags rely on; with no entries it
     * gives an empty feed.
     */
    private static String feedOf(String... entries) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" "
                + "xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">"
                + String.join("", entries) + "</feed>";
    }

    @Before
    public void start() throws Exception {
        feed = feedOf(entry("v1", "Studio session"), entry("v2", "Behind the desk"));
        // The feed's server, on the loopback port the feed URL names.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8002), 0);
        server.createContext("/feed.xml", exchange -> {
            try {
                // The handler goes on to answer once the latch opens or ten seconds pass,
                // whichever comes first.
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }

            if (missing) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }

            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/atom+xml");
            // The length is the UTF-8 byte count, which differs from the string length once the
            // feed holds non-ASCII text.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // A delay of zero frees port 8002 at once, so the next test's start can bind it again.
        server.stop(0);
    }

    private ActivityController<YouTubeActivity> open() {
        ActivityController<YouTubeActivity> controller = Robolectric.buildActivity(YouTubeActivity.class).setup();
        host.settle();
        return controller;
    }

    /** The videos the list shows, once the loader has delivered them. */
    private String[] shown(YouTubeActivity screen, int count) throws InterruptedException {
        // Reads rows only after the loader has delivered the expected number of videos; each row
        // is bound fresh with no view to reuse.
        host.idleUntil(() -> screen.adapter.getItemCount() == count);

        String[] titles = new String[screen.adapter.getItemCount()];

        for (int i = 0; i < titles.length; i++) {
            View row = screen.adapter.getView(i, null, screen.recyclerView);
            titles[i] = ((TextView) row.findViewById(R.id.title)).getText().toString();
        }

        return titles;
    }

    private String lastUpdate() {
        // Reads last_update from the first channel row.
        try (Cursor c = host.app.getContentResolver().query(YouTubeContract.Channels.CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow("last_update"));
        }
    }

    private void lastUpdatedSixMinutesAgo() {
        ContentValues old = new ContentValues();
        // Backdates the channel past the five-minute window; the null selection updates every
        // channel row.
        old.put("last_update", DateHelper.formatDate(new Date(System.currentTimeMillis() - 6 * 60 * 1000)));
        host.app.getContentResolver().update(YouTubeContract.Channels.CONTENT_URI, old, null, null);
    }

    @Test
    public void theScreenListsTheServedFeed() throws Exception {
        YouTubeActivity screen = open().get();

        assertEquals(2, shown(screen, 2).length);
        assertEquals("Studio session", shown(screen, 2)[0]);
        assertEquals("Behind the desk", shown(screen, 2)[1]);
        assertNotNull(DateHelper.parseDate(lastUpdate()));
    }

    @Test
    public void theFeedIsFetchedAgainOnlyAfterFiveMinutes() throws Exception {
        // A full open and teardown, so that the first fetch stamps last_update.
        open().pause().stop().destroy();
        host.settle();

        open();
        // A second open inside five minutes must start no fetch service.
        assertNull("no fetch within five minutes", shadowOf(host.app).getNextStartedService());

        lastUpdatedSixMinutesAgo();
        open();
        // Two broadcasts are expected, one from the first open's fetch and one from this open
        // after backdating; the second open adds none.
        assertEquals(2, host.broadcasts("com.mivorio.dev137436.app443479.intent.action.FEED_PROCESSED").size());
    }

    @Test
    public void aFailedAutomaticRefreshShowsTheStoredVideosAgain() throws Exception {
        ActivityController<YouTubeActivity> controller = open();
        assertEquals(2, shown(controller.get(), 2).length);
        // From here on, each fetch gets a 404.
        missing = true;

        lastUpdatedSixMinutesAgo();
        // Resuming with a stale last_update starts an automatic refresh, which fails; the two
        // stored videos must still be listed afterwards.
        controller.pause().resume();
        host.settle();

        assertEquals(2, shown(controller.get(), 2).length);
    }

    @Test
    public void theRefreshActionFetchesWithASpinnerAndDropsVideosNoLongerInTheFeed() throws Exception {
        YouTubeActivity screen = open().get();
        assertEquals(2, shown(screen, 2).length);
        // The next fetch serves only v2, so v1 must leave the list. The one-count latch holds the
        // response back, keeping the fetch in flight long enough to see the spinner.
        feed = feedOf(entry("v2", "Behind the desk"));
        hold = new CountDownLatch(1);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        Intent fetch = shadowOf(host.app).getNextStartedService();
        // The test hands the started intent to the service by hand.
        host.service(YouTubeService.class).onStartCommand(fetch, 0, 1);

        host.idleUntil(() -> shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView() != null);

        assertNotNull("spinner while fetching", shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
        // Releases the held response so that the fetch can finish and the spinner can go away.
        hold.countDown();
        AppHost.await(host.service(YouTubeService.class), false);
        host.idle();
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals("Behind the desk", shown(screen, 1)[0]);
    }

    @Test
    public void insertingAKnownChannelAnswersWithItsRow() {
        ContentValues values = new ContentValues();
        values.put("title", "feed");
        values.put("link", "http://localhost:8002/feed.xml");
        // Both inserts carry the same title and link. The second must return the first row's URI,
        // whose last segment is a numeric id.
        Uri first = host.app.getContentResolver().insert(YouTubeContract.Channels.CONTENT_URI, values);
        Uri second = host.app.getContentResolver().insert(YouTubeContract.Channels.CONTENT_URI, values);

        assertEquals(first, second);
        assertTrue(first.getLastPathSegment().matches("\\d+"));
    }
}
