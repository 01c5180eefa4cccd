/*
 * Drives the radio screen through an AppHost under Robolectric and checks the playback state, the
 * controls shown and the stored play options after clicks, menu items and audio focus changes.
 * Before each test, every URL in the Radio87210_track_files array is registered with
 * ShadowMediaPlayer, and a new host then launches the screen. The helpers click a view or a list
 * row and then call host.settle(), so each assertion reads the state left once that call returns.
 * Two tests work without the screen: one drives SoundboardService through delivered intents, and
 * one steps a Playlist built in the test.
 */
package com.mivorio.dev137436.app443479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Both fields are recreated in start() before each test, so no host or screen carries over
     * from one test to the next.
     */
    private AppHost host;
    private Radio87210 radio;

    /**
     * Gives the shadow player media info for url: a duration of 600000 ms and a preparation delay
     * of 0. Tests call this for any extra URL they play.
     */
    static void playable(String url) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @Before
    public void start() throws Exception {
        // Runs before host.launch(), so every station URL from the resources already has media
        // info when the screen and service first use it.
        for (String url : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Radio87210_track_files)) {
            playable(url);
        }

        host = new AppHost();
        radio = host.launch();
    }

    private String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        radio.findViewById(id).performClick();
        host.settle();
    }

    /**
     * getChildAt counts laid-out child views, so row matches the adapter position only while the
     * list is scrolled to its top.
     */
    private void tapRow(int row) {
        radio.recyclerView.getChildAt(row).performClick();
        host.settle();
    }

    @Test
    public void tappingAStationPlaysIt() {
        // Row 1 is the station titled "Mivorio Two". Once it plays, the pause button replaces
        // play.
        tapRow(1);

        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Mivorio Two", text(R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        // Looks up the marker inside the tapped row itself and identifies its drawable by the
        // resource id it was created from.
        ImageView marker = (ImageView) radio.recyclerView.getChildAt(1).findViewById(R.id.play_marker);
        assertEquals(View.VISIBLE, marker.getVisibility());
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, shadowOf(marker.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pauseStopNextAndPreviousDoWhatTheySay() {
        tapRow(1);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        View time = radio.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // Idling the main looper for 500 ms while paused must change the time view's visibility.
        // The test only checks that the value differs from the one read just before, which shows
        // that a pause makes the time blink.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue("the time blinks", time.getVisibility() != before);

        click(R.id.play);
        // From index 1, next moves to index 2, whose item is "Station Jingle". prev then returns
        // to "Mivorio Two".
        click(R.id.next);
        assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals("Station Jingle", host.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Mivorio Two", text(R.id.track_title));

        // Stop is reached through the options menu, not a view. Afterwards the elapsed time reads
        // 0:00 and the play button shows again.
        shadowOf(radio).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycleAndAreStored() {
        tapRow(0);
        // Opens the preferences file named after AudioActivity in mode 0 (MODE_PRIVATE), the file
        // where the screen stores its modes.
        android.content.SharedPreferences prefs = radio.getSharedPreferences(
                "com.mivorio.dev137436.app443479.AudioActivity", 0);

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.audioService.getPlaylistOrder());
        // Each mode is stored as its enum name, under PLAYLIST_MODE and REPEAT_MODE, and each
        // change also shows a toast.
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(radio.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, host.audioService.getPlaylistOrder());

        String[] toasts = {radio.getString(R.string.repeating_current_song), radio.getString(R.string.repeating_all_songs),
                radio.getString(R.string.repeat_is_off)};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};

        // Each tap on the repeat indicator moves one step through OFF, ONE_TRACK, ALL_TRACKS and
        // back to OFF. Three taps must end on OFF, so the cycle starts at OFF, and the toast and
        // stored name are checked at each step.
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(modes[i], host.audioService.getPlaylist().repeatMode);
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }

        // These menu items set a mode directly rather than cycling it. The clicks above left the
        // order SEQUENTIAL and repeat OFF.
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.audioService.getPlaylist().order);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // The list the refresh brings keeps the chosen order.
        shadowOf(radio).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.audioService.getPlaylistOrder());
    }

    @Test
    public void focusLossPausesAndItsReturnResumes() {
        tapRow(0);

        // A loss that allows ducking keeps playback running, a transient loss pauses it, and a
        // gain resumes a pause that the focus loss caused.
        host.audioService.focusHelper.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        host.audioService.focusHelper.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        host.audioService.focusHelper.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());

        // A pause the user asked for stays when focus comes back.
        click(R.id.pause);
        host.audioService.focusHelper.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
    }

    @Test
    public void anUnplayableSourceBroadcastsAnError() {
        // Makes the shadow player throw an IOException for this URL, so preparing row 1 fails, as
        // the assertions on "Mivorio Two" below show.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8001/stream"), new java.io.IOException("refused"));
        // Row 0 plays first, so a station's notification and foreground state exist before the
        // failing row 1 has to clear them.
        tapRow(0);
        tapRow(1);

        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        // The first ERROR broadcast carries the formatted "unable to play" message, and the same
        // text replaces the track title on screen.
        List<Intent> errors = host.broadcasts("com.mivorio.dev137436.app443479.broadcast.ERROR");
        assertEquals(radio.getString(R.string.error_unable_to_play, "Mivorio Two"),
                errors.get(0).getStringExtra("com.mivorio.dev137436.app443479.extra.ERROR_MESSAGE"));
        assertEquals(radio.getString(R.string.error_unable_to_play, "Mivorio Two"), text(R.id.track_title));
        assertEquals("the first station's notification is gone", 0,
                shadowOf((NotificationManager) radio.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertTrue(shadowOf(host.audioService).isForegroundStopped());
    }

    @Test
    public void soundboardPlaysAUrlAndRestartsItFromTheStart() {
        String url = "http://localhost:8000/clip.mp3";
        playable(url);
        // The assertions read this instance, so it has to be the service that handles the intents
        // delivered below.
        SoundboardService soundboard = host.service(SoundboardService.class);
        host.deliver(new Intent("com.mivorio.dev137436.app443479.soundboard.action.URL", null, host.app, SoundboardService.class)
                .putExtra(AudioService.EXTRA_URL, url));
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, soundboard.getState());
        assertEquals(url, soundboard.getCurrentItem().url);

        // Five seconds of idled main looper advance the shadow player's position. A PLAY intent
        // must then start again near the start, under 100 ms, rather than continue from where it
        // was.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(soundboard.getPosition() > 0);
        host.deliver(new Intent("com.mivorio.dev137436.app443479.soundboard.action.PLAY", null, host.app, SoundboardService.class));
        host.idle();
        assertTrue(soundboard.getPosition() < 100);
        assertNotNull(soundboard.player);
    }

    @Test
    public void nextAndPreviousFollowOrderAndRepeatAtTheEnds() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        // Three FILE tracks with empty descriptions, so index 2 is the last one.
        builder.addTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"}, new String[]{"", "", ""},
                new String[]{"FILE", "FILE", "FILE"});
        Playlist p = builder.build();
        p.setCurrentIndex(2);

        // With repeat OFF, next from the last index returns -1 and leaves the index at 2.
        // ALL_TRACKS wraps it to 0, and previous from 0 wraps back to 2.
        assertEquals(-1, p.next(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, p.next(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(2, p.previous());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 2 only on an AUTOMATIC advance. A MANUAL next from the last
        // track still returns -1.
        assertEquals(2, p.next(Playlist.AdvanceTrigger.AUTOMATIC));
        assertEquals(-1, p.next(Playlist.AdvanceTrigger.MANUAL));

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.order = Playlist.PlaybackOrder.SHUFFLE;
        // The return value of this next is ignored. The test then moves to the head of
        // shuffleOrder, so the walk below starts at its beginning.
        p.next(Playlist.AdvanceTrigger.MANUAL);
        p.setCurrentIndex(p.shuffleOrder.get(0));
        List<Integer> visited = new ArrayList<>(List.of(p.getCurrentIndex()));

        // Stepping until -1 must visit the indices in exactly shuffleOrder's sequence. previous
        // from the end then gives entry 1, which is the one before last, because there are three
        // tracks.
        for (int index; (index = p.next(Playlist.AdvanceTrigger.MANUAL)) != -1; ) {
            visited.add(index);
        }

        assertEquals(p.shuffleOrder, visited);
        assertEquals(p.shuffleOrder.get(1), Integer.valueOf(p.previous()));
    }
}
