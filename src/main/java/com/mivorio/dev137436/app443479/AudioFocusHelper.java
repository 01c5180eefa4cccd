/*
 * Bridges system audio focus to a callback. requestFocus asks the audio manager for music-stream
 * focus and registers this object as the listener, and each later focus change is turned into a
 * gained or lost call on the callback.
 */
package com.mivorio.dev137436.app443479;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    AudioFocusCallback focusListener;

    public AudioFocusHelper(Context ctx, AudioFocusCallback callback) {
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        focusListener = callback;
    }

    /**
     * request is passed as the duration hint for the music stream. Returns true only when the
     * manager grants the request.
     */
    public final boolean requestFocus(int request) {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, request);
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // Without a callback, focus changes are dropped, and any change code not listed below is
        // also ignored.
        if (focusListener != null) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    focusListener.onFocusGained();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    focusListener.onFocusLost(false);
                    break;

                // Only a duckable transient loss passes true; a permanent loss and a plain
                // transient loss both pass false.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    focusListener.onFocusLost(true);
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    focusListener.onFocusLost(false);
                    break;
            }
        }
    }
}
