/*
 * Wraps one MediaPlayer set up for music playback and records which operations the current source
 * allows. The audio service gets the player's prepared, completion and error callbacks. Callers
 * set a source, call prepareAsync, and start only after the service's onPrepared, as MediaPlayer
 * requires. Pause is always allowed; seeking is allowed once a file or asset source is set.
 */
package com.mivorio.dev137436.app443479;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.EnumSet;

/**
 * One MediaPlayer and what it can do with its source: a live stream can be paused but not sought.
 */
final class MediaPlayerController {
    enum Capability { PAUSE, SEEK_TO }

    final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Starts with PAUSE only; setSeekable may add SEEK_TO later.
     */
    private final EnumSet<Capability> capabilities = EnumSet.of(Capability.PAUSE);

    MediaPlayerController(AudioService service) {
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        // Because the service is passed to all three setters, it must implement each of the
        // MediaPlayer listener interfaces.
        mediaPlayer.setOnPreparedListener(service);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    boolean hasCapability(Capability capability) {
        return capabilities.contains(capability);
    }

    void setSource(String url, boolean stream) throws IOException {
        mediaPlayer.setDataSource(url);
        setSeekable(!stream);
    }

    void setSource(AssetFileDescriptor fd) throws IOException {
        // Offset and length limit playback to this asset's bytes inside the packed file the
        // descriptor points into.
        mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        setSeekable(true);
    }

    /**
     * A file or asset source adds SEEK_TO; a stream source leaves the set as it was.
     */
    private void setSeekable(boolean seekable) {
        if (seekable) {
            capabilities.add(Capability.SEEK_TO);
        }
    }

    void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void seekTo(int millis) {
        mediaPlayer.seekTo(millis);
    }

    void setVolume(float volume) {
        // The same level goes to both channels; MediaPlayer expects values from 0.0 to 1.0.
        mediaPlayer.setVolume(volume, volume);
    }

    int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    void release() {
        // After release the player can't be used again, and the field is final, so a new
        // controller is needed for further playback.
        mediaPlayer.release();
    }
}
