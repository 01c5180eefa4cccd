package com.mivorio.dev137436.app443479;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache map back from the named file among the app's files and broadcasts LOADED
 * with it; a missing file loads an empty map, and an unreadable one broadcasts ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev137436.app443479.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent done = new Intent(BROADCAST + "ERROR");

        try {
            AudioCacheMap map = new AudioCacheMap();

            try (InputStream in = openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];

                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }

                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
                parcel.setDataPosition(0);
                map = AudioCacheMap.CREATOR.createFromParcel(parcel);
                parcel.recycle();
            } catch (FileNotFoundException e) {
                // Nothing saved yet: the cache starts empty.
            }

            done = new Intent(BROADCAST + "LOADED");
            done.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(done);
    }
}
