package com.mivorio.dev137436.app443479;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Looks up a live stream's track info: reads the SHOUTcast status page (7.html) of the stream's
 * server and answers with its metadata, or with StreamMetadata.empty() when there is none.
 */
public final class Player extends StreamMetadataTask {
    public interface PlaybackListener {
        void onTrackInfoReady(StreamMetadata metadata);

        void onStatusChanged(String message, int playerStatus);
    }

    public Player(TrackInfoCallback callback) {
        super(callback);
    }

    /** The status page beside a stream: its server's /7.html. */
    static String statusPageUrl(String streamUrl) {
        Uri uri = Uri.parse(streamUrl);
        return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html";
    }

    /**
     * Parses the page's body: current listeners, stream status, peak, max and unique listeners,
     * bitrate and the song title, comma-separated; the title may hold commas of its own.
     */
    static StreamMetadata parse(String page) {
        String body = page.replaceAll("<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);

        if (fields.length < 7) {
            return StreamMetadata.empty();
        }

        StreamMetadata metadata = new StreamMetadata();

        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }

        metadata.songTitle = fields[6].trim();
        return metadata;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            HttpURLConnection connection = Helpers.openHttp(statusPageUrl((String) params[0]), "text/html",
                    "Mozilla/5.0", 10000, 10000);

            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return StreamMetadata.empty();
                }

                ByteArrayOutputStream page = new ByteArrayOutputStream();

                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];

                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        page.write(buffer, 0, n);
                    }
                }

                return parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        }
    }
}
