/*
 * Persists the audio cache map in the background. The map arrives as an intent extra, is flattened
 * into a Parcel, and the raw bytes of that Parcel replace the named private file, which
 * AudioCacheLoader later reads back the same way. Every intent ends with a broadcast of SAVED or
 * ERROR that carries the file name.
 */
package com.mivorio.dev137436.app443479;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache map it is given to the named file among the app's files, then
 * broadcasts SAVED, or ERROR when it cannot.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev137436.app443479.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String result = "ERROR";

        // A missing map or a null or empty file name skips writing, so the result stays ERROR.
        if (map != null && fileName != null && fileName.length() > 0) {
            Parcel parcel = Parcel.obtain();

            // MODE_PRIVATE overwrites any earlier file of the same name.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.writeToParcel(parcel, 0);
                out.write(parcel.marshall());
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The Parcel is recycled in finally, so it returns to the pool even when writing
                // fails.
                parcel.recycle();
            }
        }

        Intent done = new Intent(BROADCAST + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(done);
    }
}
