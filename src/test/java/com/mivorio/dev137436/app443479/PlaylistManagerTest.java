/*
 * Checks the playlist manager service that loads, expands and saves the radio's playlist file,
 * judging it by the broadcasts it sends and by the stored load status. Each test uses a fresh
 * AppHost. Launching it opens the screen, which starts the manager, and some tests also deliver
 * LOAD or CANCEL intents to the service directly. Broadcasts are read back either as names after
 * the manager prefix or by their full action together with the STATUS extra. The last test writes
 * a Playlist with PlaylistLoader and reads it back without the service.
 */
package com.mivorio.dev137436.app443479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The prefix shared by the manager's action and broadcast names. managerBroadcasts cuts off
     * this prefix plus "broadcast." to leave names such as PLAYLIST_SAVED.
     */
    private static final String MANAGER = "com.mivorio.dev137436.app443479.Radio87210.PlaylistManager.";
    private static final String FILE = "Radio87210_playlist.json";
    private final AppHost host = new AppHost();

    private List<String> managerBroadcasts() {
        List<String> actions = new ArrayList<>();

        // Reads every broadcast sent so far by the shadow application, so names from earlier
        // launches in the same test stay in the list.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(MANAGER)) {
                actions.add(intent.getAction().substring((MANAGER + "broadcast.").length()));
            }
        }

        return actions;
    }

    /**
     * The maximum age in milliseconds decides when a saved file counts as STALE. Tests that do not
     * check age pass 0.
     */
    private Intent load(long maxAge) {
        return new Intent(MANAGER + "action.LOAD", null, host.app, Radio87210_PlaylistManager.class)
                .putExtra("com.mivorio.dev137436.app443479.PlaylistManager.extra.FILENAME", FILE)
                .putExtra("com.mivorio.dev137436.app443479.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Appends the ERROR broadcasts after the NOT_LOADED ones, so the status returned is that of
     * the last ERROR if there is one, and otherwise that of the last NOT_LOADED. It is not simply
     * the latest broadcast sent.
     */
    private String lastStatus() {
        List<Intent> sent = host.broadcasts(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        sent.addAll(host.broadcasts(MANAGER + "broadcast.ERROR"));
        return sent.get(sent.size() - 1).getStringExtra("com.mivorio.dev137436.app443479.PlaylistManager.extra.STATUS");
    }

    /**
     * An action view on the refresh item is the spinner shown while a refresh is pending.
     */
    private static MenuItem refreshItem(Radio87210 radio) {
        return shadowOf(radio).getOptionsMenu().findItem(R.id.refresh);
    }

    @Test
    public void aFirstStartExpandsTheListAndSavesIt() throws Exception {
        Radio87210 radio = host.launch();

        // A first launch finds no file, so it expands the list and saves it. Afterwards the
        // adapter holds three rows and no spinner is left.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
        assertTrue(host.app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistState.SAVED, Radio87210_PlaylistManager.loadStatus(host.app));
        assertEquals(3, radio.recyclerView.getAdapter().getItemCount());
        assertNull(refreshItem(radio).getActionView());

        // A second start within a day takes the saved list as it is.
        new AppHost().launch();
        // The first three broadcasts came from the first launch. The second launch's broadcasts
        // start at index 3 and must begin with PLAYLIST_LOADED.
        List<String> second = managerBroadcasts().subList(3, managerBroadcasts().size());
        assertEquals("PLAYLIST_LOADED", second.get(0));
        assertFalse(second.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void theRefreshActionExpandsAgainWithASpinnerUntilTheAnswer() throws Exception {
        Radio87210 radio = host.launch();

        shadowOf(radio).clickMenuItem(R.id.refresh);
        // The spinner is checked before settle, while the refresh is pending, and checked again
        // afterwards. The PLAYLIST_EXPANDED count of 2 includes the one from the launch.
        assertNotNull(refreshItem(radio).getActionView());
        host.settle();
        assertNull(refreshItem(radio).getActionView());
        assertEquals(2, host.broadcasts(MANAGER + "broadcast.PLAYLIST_EXPANDED").size());
    }

    @Test
    public void aSavedListOlderThanTheLimitIsStale() throws Exception {
        host.launch();
        // Sleeping 20 ms makes the saved file older than a 10 ms limit but far younger than a day
        // (86400000 ms).
        Thread.sleep(20);

        host.deliver(load(10));
        assertEquals("STALE", lastStatus());
        host.deliver(load(86400000L));
        assertEquals(PlaylistState.FRESH, Radio87210_PlaylistManager.loadStatus(host.app));
    }

    @Test
    public void aMissingOrBrokenFileIsNotLoaded() throws Exception {
        host.deliver(load(0));
        assertEquals("NOT_FOUND", lastStatus());

        // Truncated JSON means the file exists but cannot be parsed, which gives ERROR_LOADING
        // rather than NOT_FOUND.
        try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write("{\"name\": ".getBytes());
        }

        host.deliver(load(0));
        assertEquals("ERROR_LOADING", lastStatus());
    }

    @Test
    public void aCancelEndsTheLoadInProgress() throws Exception {
        // The saved file is a pipe, so the load waits for its contents while the cancel comes.
        File file = host.app.getFileStreamPath(FILE);
        file.getParentFile().mkdirs();
        // The test needs the mkfifo command to be present and to exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        // Opening a pipe for writing blocks until a reader opens it. So the countdown shows that
        // the load has opened the file, and the 500 ms sleep leaves time for the cancel to arrive
        // before any data.
        CountDownLatch reading = new CountDownLatch(1);
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(file)) {
                reading.countDown();
                Thread.sleep(500);
                out.write("{}".getBytes());
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        writer.start();

        // The test relies on this call returning while the read still waits on the pipe, because
        // the cancel below must arrive inside the writer's 500 ms pause.
        host.service(Radio87210_PlaylistManager.class).onStartCommand(load(0), 0, 1);

        if (!reading.await(10, TimeUnit.SECONDS)) {
            // If the load never opened the pipe, opening it here for reading unblocks the writer,
            // so its thread can end before the test fails.
            new FileInputStream(file).close();
            fail("the load did not open the file");
        }

        host.deliver(new Intent(MANAGER + "action.CANCEL", null, host.app, Radio87210_PlaylistManager.class));
        // Joining the writer ensures its write has finished before the looper is idled and the
        // status is read.
        writer.join();
        host.idle();
        assertEquals("CANCELLED_LOADING", lastStatus());
        assertEquals(PlaylistState.CANCELLED_LOADING, Radio87210_PlaylistManager.loadStatus(host.app));
    }

    @Test
    public void aSavedListLoadsBackTheSame() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.addTracks(new String[]{"http://localhost:8000/stream", "clip.wav"}, new String[]{"One", "Two"},
                new String[]{"First", "Second"}, new String[]{"STREAM", "ASSET"});
        // A non-default order, repeat mode and current index make the round trip check more than
        // just the track list.
        builder.order = Playlist.PlaybackOrder.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = builder.build();
        saved.setCurrentIndex(1);

        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
            new Playlist.PlaylistLoader(saved).write(out);
        }

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE);
        Playlist loaded = new Playlist(loader, host.app);

        assertEquals(Playlist.PlaylistLoader.LoadStatus.DONE, loader.status);
        // The timestamp read back must lie within a minute of the current time.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.order, loaded.order);
        assertEquals(saved.repeatMode, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(loaded.matches(saved));
    }
}
