/*
 * Sends SetRingtoneService an AudioItem through AppHost.deliver, with an empty folder and the
 * ringtone type, and judges the result by the broadcasts the service sends under its prefix. A
 * bundled ASSET clip must be copied into the public ringtones directory and become the default
 * ringtone as a MediaStore external audio URI, with one RINGTONE_SET broadcast. A STREAM item must
 * give one ERROR broadcast and no RINGTONE_SET.
 */
package com.mivorio.dev137436.app443479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String SERVICE = "com.mivorio.dev137436.app443479.SetRingtoneService.";
    private final AppHost host = new AppHost();

    /**
     * Only the url and the kind vary between tests. The title, folder and ringtone type stay
     * fixed.
     */
    private Intent setAs(String url, AudioItem.AudioKind type) {
        AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
        item.url = url;
        item.title = "Station Jingle";
        item.type = type;
        return new Intent(host.app, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", item.build())
                .putExtra(SERVICE + "AUDIO_FOLDER", "")
                .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void theBundledClipBecomesTheRingtone() {
        host.deliver(setAs("clip.wav", AudioItem.AudioKind.ASSET));

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "clip.wav");
        // The copy has to hold data, not merely exist.
        assertTrue(copy.length() > 0);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        assertTrue(ringtone.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        assertEquals(1, host.broadcasts(SERVICE + "RINGTONE_SET").size());
    }

    @Test
    public void aStreamCannotBeSet() {
        host.deliver(setAs("http://localhost:8000/stream", AudioItem.AudioKind.STREAM));

        assertEquals(1, host.broadcasts(SERVICE + "ERROR").size());
        assertEquals(0, host.broadcasts(SERVICE + "RINGTONE_SET").size());
    }
}
