/*
 * Handles one intent at a time on the IntentService worker thread. It reads the item, an optional
 * asset folder and the sound type from extras, then copies the item's bytes from the assets or the
 * file system into the public Alarms, Notifications or Ringtones folder. The copy is registered in
 * the media store and set as the default for that type. Any IOException or RuntimeException
 * becomes an ERROR broadcast carrying the exception's message; success broadcasts RINGTONE_SET.
 */
package com.mivorio.dev137436.app443479;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an item's audio into the shared folder for its sound type, adds it to the media store
 * and makes it the default ringtone, notification or alarm sound; broadcasts RINGTONE_SET, or
 * ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for every extra key and broadcast action, so senders and receivers must use the same
     * full strings.
     */
    private static final String PREFIX = "com.mivorio.dev137436.app443479.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;

        try {
            // A missing item or a stream item goes straight to the catch and is broadcast as
            // ERROR.
            if (item == null || item.type.isStream()) {
                throw new IOException("Only a clip or a file can be set as a sound");
            }

            // Alarm and notification get their own folders; any other type, including one left at
            // its default, uses Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // Only the source's file name is kept, e.g. sounds/bell.mp3 becomes
            // Ringtones/bell.mp3; an existing file of that name is overwritten.
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), new File(item.url).getName());
            // The mkdirs result is ignored; if the folder can't be made, opening the output throws
            // and the failure is broadcast as an error.
            target.getParentFile().mkdirs();

            // The folder applies only to asset reads: folder sounds and url bell.mp3 give
            // sounds/bell.mp3, while file items are opened by url alone.
            String assetPath = (folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url;

            // try-with-resources closes both streams even when the copy fails partway.
            try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new FileInputStream(item.url);
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];

                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, target.getName());
            // The relative path names the same public folder the file was written to.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one flag is true for a ringtone, notification or alarm; for any other type
            // all three are false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            // insert returns null when the provider refuses the row; this counts as a failure, so
            // no default is set.
            if (uri == null) {
                throw new IOException("The media store did not take " + target);
            }

            // Setting a system default needs permission to write settings; a SecurityException is
            // a RuntimeException, so the catch below reports it as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            // The message may be null for an exception created without one.
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }

        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }
}
