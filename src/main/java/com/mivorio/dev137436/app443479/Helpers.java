package com.mivorio.dev137436.app443479;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

final class Helpers {
    /**
     * Told of each block written: onBytesWritten with its size, then onProgress with the bytes
     * written so far; onProgress answers true to cancel the download.
     */
    interface ProgressListener {
        boolean onProgress(long progress);

        void onBytesWritten(long bytes);
    }

    private Helpers() {
    }

    /** Opens a GET connection; accept and userAgent are sent when given. */
    static HttpURLConnection openHttp(String url, String accept, String userAgent, int connectTimeout,
                                      int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);

        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }

        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }

        return connection;
    }

    /** True when the answer's content type, without its parameters, is one of types. */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();

        if (type == null) {
            return false;
        }

        type = type.split(";")[0].trim().toLowerCase(Locale.US);
        return types.contains(type);
    }

    /**
     * Writes the answer's body to file. An error status throws; a cancel from the listener stops
     * the download and removes the partial file.
     */
    static void downloadFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        try {
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + connection.getURL());
            }

            long written = 0;
            boolean cancelled = false;

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];

                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    written += n;
                    listener.onBytesWritten(n);
                    cancelled = listener.onProgress(written);
                }
            }

            if (cancelled) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
