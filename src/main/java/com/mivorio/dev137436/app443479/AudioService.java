/*
 * Plays a playlist held in memory. onStartCommand maps each action string to a handler, and every
 * track start passes through playItem, which releases the old player, broadcasts the change, takes
 * audio focus and prepares a new player asynchronously. The MediaPlayer callbacks then move
 * playback on: onPrepared starts it and posts a foreground notification, onCompletion advances
 * through the playlist, and onError stops with an error broadcast. Every state change goes through
 * setPlaybackState, which mirrors the state into the playlist and broadcasts it. Focus changes
 * pause, duck or resume playback, and the service remembers whether a pause came from losing
 * focus.
 */
package com.mivorio.dev137436.app443479;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of a playlist, one at a time, and broadcasts its state, the now playing text,
 * the position and errors. Bound for its state and started with the actions below.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusCallback {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The state becomes Focused only when a focus request succeeds or focus comes back; a loss
     * records whether ducking is allowed.
     */
    enum AudioFocus { NoFocusNoDuck, NoFocusCanDuck, Focused }

    private static final String PREFIX = "com.mivorio.dev137436.app443479.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_SKIP = PREFIX + "audio.action.SKIP";
    private static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";
    private static final String ACTION_URL = PREFIX + "audio.action.URL";
    private static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_URL = PREFIX + "extra.URL";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Only setPlaybackState assigns this, which keeps the playlist's copy and the broadcasts in
     * step.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * This is null after releasePlayer until the next playItem, so every use checks for null
     * first.
     */
    MediaPlayerController player;
    AudioFocusHelper focusHelper;
    AudioFocus focusState = AudioFocus.NoFocusNoDuck;
    int playerType;
    private Playlist playlist;
    /**
     * The item last handed to playItem; it is kept after stop, which is why hasCurrentTrack also
     * checks the state.
     */
    private AudioItem currentItem;
    private boolean autoResume;
    /** Set when a focus loss paused playback, so that regaining focus resumes it. */
    private boolean pausedByFocusLoss;

    @Override
    public void onCreate() {
        super.onCreate();
        // The service itself serves as both the Context and the focus callback.
        focusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents and unknown actions are ignored.
        if (intent != null) {
            String action = intent.getAction();

            // The five public actions are matched through their overridable getters, so a subclass
            // can change those strings; the other three are matched directly.
            if (getActionPlay().equals(action)) {
                startPlayback(intent);
            } else if (getActionPause().equals(action)) {
                pause(true);
            } else if (getActionSkip().equals(action)) {
                skip();
            } else if (getActionStop().equals(action)) {
                stop();
            } else if (getActionRewind().equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                playUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionSkip() {
        return ACTION_SKIP;
    }

    public String getActionRewind() {
        return ACTION_REWIND;
    }

    /** Plays the playlist's item at the intent's track index, or its current item without one. */
    void startPlayback(Intent intent) {
        if (playlist != null) {
            // Without EXTRA_TRACK_INDEX, the playlist's current index is used; an invalid index
            // does nothing.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());

            if (playlist.isValidIndex(index)) {
                // Resumes in place only when playback is paused on this index and the same item is
                // still there; otherwise the track restarts. For example, paused at index 2, PLAY
                // with index 2 resumes, while PLAY with index 3 starts track 3.
                if (playbackState == PlaybackState.Paused && index == playlist.getCurrentIndex()
                        && AudioItem.areEqual(currentItem, playlist.getItem(index))) {
                    resume();
                } else {
                    playTrack(index);
                }
            }
        }
    }

    private void playTrack(int index) {
        playlist.setCurrentIndex(index);
        playItem(playlist.getItem(index));
        // Runs after playItem, so currentItem is already the new track.
        onTrackChanged(currentItem.title, index);
    }

    /** Plays a URL given by itself, outside the playlist. */
    void playUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);

        if (url != null && url.length() > 0) {
            // The URL also serves as the title, so the now-playing and error texts show the
            // address; the playlist's index is left unchanged.
            AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
            builder.url = url;
            builder.title = url;
            builder.type = AudioItem.AudioKind.REMOTE;
            playItem(builder.build());
        }
    }

    private void playItem(AudioItem item) {
        // The old player is released first, so two players never play at once.
        releasePlayer();
        currentItem = item;
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setPlaybackState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        gainAudioFocus();
        player = new MediaPlayerController(this);

        try {
            if (item.isAsset()) {
                // Asset URLs are relative to the playlist's folder when it has one: folder "music"
                // with url "a.mp3" opens "music/a.mp3".
                String folder = playlist != null ? playlist.folder : null;
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setSource(fd);
                }
            } else {
                player.setSource(item.url, item.type.isStream());
            }

            onSourceChanged(item.url);
            // Preparation finishes later in onPrepared or onError; an exception before that point
            // goes to fail.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    /**
     * Leaves the service stopped and out of the foreground, then broadcasts ERROR with a message
     * naming the item's title.
     */
    private void fail(AudioItem item) {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, item.title));
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state and the notification change before the player actually starts.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getCurrentTitle());
        startMediaPlayer();
        onPlayerReady();
    }

    void startMediaPlayer() {
        if (player != null) {
            player.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stopped is set first because onPlaybackComplete may start the next track, which moves
        // the state to Preparing; the foreground is dropped only when nothing follows.
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackComplete();

        if (playbackState == PlaybackState.Stopped) {
            stopForeground(true);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true tells MediaPlayer that the error was handled, so onCompletion is not
        // called as well.
        return true;
    }

    /** Picks the track after the one that ended, as the playlist's repeat mode says. */
    protected void onPlaybackComplete() {
        if (playlist != null) {
            // AUTOMATIC lets the playlist apply its repeat mode; a result of -1 stops playback.
            int index = playlist.next(Playlist.AdvanceTrigger.AUTOMATIC);

            if (index != -1) {
                playTrack(index);
            } else {
                stop();
            }
        }
    }

    void pause(boolean byUser) {
        if (playbackState == PlaybackState.Playing && player != null) {
            player.pause();
            // A user pause clears the flag, while a focus-loss pause sets it so that onFocusGained
            // can resume.
            pausedByFocusLoss = !byUser;
            setPlaybackState(PlaybackState.Paused);
            onPlayerPaused();
        }
    }

    private void resume() {
        if (player != null) {
            // Focus is requested again, unless it is already held, before the player restarts.
            gainAudioFocus();
            player.start();
            setPlaybackState(PlaybackState.Playing);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            resume();
        }
    }

    void skip() {
        // next(MANUAL) moves the playlist's current index; the return value is checked only
        // against -1, and the track to play is read back from getCurrentIndex. rewind does the
        // same with previous.
        if (playlist != null && playlist.next(Playlist.AdvanceTrigger.MANUAL) != -1) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    void rewind() {
        if (playlist != null && playlist.previous() != -1) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    void stop() {
        // The player is released before the state broadcast, so listeners never see Stopped while
        // a player is still live; the now-playing text becomes empty because hasCurrentTrack is
        // now false.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        stopForeground(true);
        onPlayerStopped();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void gainAudioFocus() {
        // A failed request leaves focusState unchanged, and playItem goes on preparing regardless.
        if (focusState != AudioFocus.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = AudioFocus.Focused;
        }
    }

    @Override
    public void onFocusGained() {
        focusState = AudioFocus.Focused;

        if (player != null) {
            // Restores full volume after a ducked loss.
            player.setVolume(1.0f);
        }

        // Only a pause caused by losing focus resumes; a track paused by the user stays paused.
        if (pausedByFocusLoss && isPaused()) {
            resume();
        }

        pausedByFocusLoss = false;
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        // A loss that allows ducking lowers the volume to 20% and keeps playing; any other loss
        // pauses with byUser set to false.
        if (canDuck) {
            focusState = AudioFocus.NoFocusCanDuck;

            if (player != null) {
                player.setVolume(0.2f);
            }
        } else {
            focusState = AudioFocus.NoFocusNoDuck;
            pause(false);
        }
    }

    /** Keeps a notification showing what plays, with the service in the foreground. */
    void setNotificationText(String text) {
        // The channel is created on every call; creating an existing channel again does not add a
        // second one.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("playback",
                getString(R.string.audio_notification_playing), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "playback")
                .setSmallIcon(R.drawable.ic_play_circle_outline_black_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
        // Calling startForeground again with the same id replaces the notification already shown.
        startForeground(NOTIFICATION_ID, notification);
    }

    String getCurrentTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;

        if (playlist != null) {
            playlist.playbackState = state;
        }

        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        // currentItem is null before the first track, so the extra may carry null.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // True only while playing, so a paused stream reports false.
        return isPlaying() && currentItem != null && currentItem.type.isStream();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && playbackState != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title while one plays or is paused, else empty. */
    public String getNowPlayingText() {
        return hasCurrentTrack() ? getCurrentTitle() : "";
    }

    /** Milliseconds into the current track, or -1 without one. */
    public int getPosition() {
        // The position is not read while the player is preparing, so -1 is returned then as well.
        return (player != null && playbackState != PlaybackState.Preparing) ? player.getCurrentPosition() : -1;
    }

    public void resetPosition() {
        // Only players that report seek support are reset; the others keep their position, and no
        // broadcast is sent.
        if (player != null && player.hasCapability(MediaPlayerController.Capability.SEEK_TO)) {
            player.seekTo(0);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", 0);
            broadcast(intent);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        if (playlist != null) {
            // A newly set playlist takes the service's current state, so both agree.
            playlist.playbackState = playbackState;
        }
    }

    public Playlist.PlaybackOrder getPlaylistOrder() {
        // Without a playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.order : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    int getMediaType() {
        return 1;
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    /**
     * Hooks for subclasses, all empty here: onSourceChanged and the track and state hooks are
     * called from playItem, playTrack, onPrepared, stop and pause.
     */
    protected void onSourceChanged(String source) {
    }

    protected void onTrackChanged(String name, long itemId) {
    }

    protected void onPlayerReady() {
    }

    protected void onPlayerStopped() {
    }

    protected void onPlayerPaused() {
    }
}
