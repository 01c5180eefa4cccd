/*
 * Drives the track info feature end to end under Robolectric, with a loopback HTTP server standing
 * in for the first station's server. Each test launches the app through AppHost, long-presses a
 * row and chooses the first context menu item, then waits on the main looper until the screen
 * reports the track info dialog is showing. The test then reads the dialog's text views. The
 * stream, the station without a status page, the bundled clip and a cancelled lookup each get a
 * test, and one test calls Player's parser directly.
 */
package com.mivorio.dev137436.app443479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer station;
    /**
     * Set on the test thread and read on the server's handler thread, so volatile makes a new
     * delay visible there; 0 answers at once.
     */
    private volatile long answerDelay;
    private AppHost host;
    private Radio87210 radio;

    @Before
    public void start() throws Exception {
        // The first station's server, on the loopback port its URL names.
        station = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        station.createContext("/7.html", exchange -> {
            try {
                Thread.sleep(answerDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            // Fields are 12 current, status 1, 40 peak, 100 max, 9 unique and 128 kbps, and the
            // title keeps its comma because parse splits into at most seven fields.
            byte[] page = "<html><body>12,1,40,100,9,128,Morning Mix, Live</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        station.start();
        host = new AppHost();
        radio = host.launch();
    }

    @After
    public void stop() {
        // Frees port 8000 so the next test's create can bind it again.
        station.stop(0);
    }

    /** Long-presses the row and chooses "Track info" from its context menu. */
    private void chooseTrackInfo(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        radio.recyclerView.getAdapter().getView(row, null, radio.recyclerView).createContextMenu(menu);
        // Fails here if the first item is not Track info, rather than choosing some other action.
        assertEquals(radio.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
        radio.onContextItemSelected(menu.getItem(0));
    }

    private void awaitTrackInfo() throws InterruptedException {
        // idleUntil gives up after 250 rounds without failing, so the assert below is what catches
        // a dialog that never appears.
        host.idleUntil(() -> radio.showingTrackInfo);

        assertTrue(radio.showingTrackInfo);
    }

    private String shown(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view yields null, so assertNull means the dialog leaves that field out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aStreamShowsItsSongAndStatus() throws Exception {
        chooseTrackInfo(0);
        awaitTrackInfo();

        String nl = System.getProperty("line.separator");
        assertEquals("Mivorio One" + nl + nl + "Morning Mix, Live", shown(R.id.title_text));
        // Each status line comes from the page's numbers, for example Listeners takes current 12
        // and unique 9.
        assertEquals("Station is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        assertEquals("Music around the clock", shown(R.id.description_text));
        assertNull(shown(R.id.artist_text));
    }

    @Test
    public void aStationWithoutStatusShowsItsTitleAndIsNotAskedAgain() throws Exception {
        chooseTrackInfo(1);
        awaitTrackInfo();
        assertEquals("Mivorio Two", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        // Nothing listens on port 8001, so the lookup gets no status and the stream's URL is
        // recorded.
        assertEquals("http://localhost:8001/stream", radio.lastBadHtml);

        radio.showingTrackInfo = false;
        // Asking again for the same URL starts no lookup, yet the dialog still appears once the
        // looper runs.
        chooseTrackInfo(1);
        assertNull("no lookup runs", radio.trackInfoTask);
        host.idle();
        assertTrue(radio.showingTrackInfo);
    }

    @Test
    public void theBundledClipShowsItsTags() throws Exception {
        // Maps whatever descriptor the clip is opened from to one key, so the tags added below are
        // what the retriever reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled clip");
        DataSource clip = DataSource.toDataSource("bundled clip");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Jingles");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station Sounds");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        chooseTrackInfo(2);
        awaitTrackInfo();
        assertEquals("Station Jingle", shown(R.id.title_text));
        assertEquals("The Jingles", shown(R.id.artist_text));
        assertEquals("Station Sounds", shown(R.id.album_text));
        assertEquals("2026", shown(R.id.year_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        // The answer now takes one second; the 1500 ms sleep below lets it arrive, and
        // showingTrackInfo staying false shows the cancelled task never reached the screen.
        answerDelay = 1000;
        chooseTrackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        progress.cancel();
        host.idle();
        assertNull(radio.trackInfoTask);
        Thread.sleep(1500);
        host.idle();
        assertFalse(radio.showingTrackInfo);
    }

    @Test
    public void theStatusPageIsParsed() {
        StreamMetadata metadata = Player.parse("<html><body>3,0,7,50,2,64,A, B</body></html>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(0, metadata.streamStatus);
        assertEquals(7, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("A, B", metadata.getSongTitle());

        // Three fields are fewer than seven, and a non-numeric first field fails parsing; both
        // return the shared empty instance.
        assertSame(StreamMetadata.empty(), Player.parse("<html><body>3,0,7</body></html>"));
        assertSame(StreamMetadata.empty(), Player.parse("x,0,7,50,2,64,Song"));
        assertEquals("http://localhost:8000/7.html", Player.statusPageUrl("http://localhost:8000/stream"));
    }
}
