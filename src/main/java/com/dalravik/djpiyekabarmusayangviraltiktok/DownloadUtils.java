/*
 * Opens an HTTP connection and rejects a non-2xx status or a listed MIME type before any file is
 * created, then copies the body in chunks sized by the callback. The callback is first told the
 * total length and asked for its buffer size, and it then gets a running byte count after every
 * chunk. Only a loop that reaches the end of the stream keeps the file. Every other exit, whether
 * an exception or a stop, deletes the file, and the connection is always disconnected.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP download of one URL into a file, reporting progress to a callback that can stop it.
 */
public final class DownloadUtils {

    public interface ProgressCallback {
        /**
         * Called after each step with the bytes written so far; returning true stops the download.
         */
        boolean onProgress(long bytes);

        /**
         * The response's length, or 0 when the server does not give it.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Bytes read per step, asked once after setTotalBytes.
         */
        int getBufferSize();
    }

    /**
     * Downloads url into file, sending acceptHeader as Accept. A response that is not a success, or
     * whose content type is one of unacceptableMimeTypes, throws IOException before the file is
     * written. A failure while reading, or a stop asked by the callback, removes the partial file.
     */
    public static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "text/html; charset=UTF-8" is compared as "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            // getContentLength gives -1 when the length is unknown or too large for an int, so the
            // clamp sends 0 in that case, as the interface promises.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            byte[] buffer = new byte[callback.getBufferSize()];

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            boolean complete = false;
            try {
                long bytes = 0;
                int count;
                // read returns 0 only at the end of the stream, because it reads until the buffer
                // is full. With a 4096-byte buffer, a last chunk of 1000 bytes still arrives here
                // once, before the 0 that ends the loop.
                while ((count = read(in, buffer)) > 0) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (callback.onProgress(bytes)) {
                        // Returning here leaves complete false, so the finally block deletes the
                        // partial file.
                        return;
                    }
                }
                complete = true;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Fills buffer unless the stream ends first; returns the bytes read, 0 at the end.
     */
    private static int read(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        int count;
        // in.read gives -1 at the end of the stream, which ends the loop; a read of 0 bytes adds
        // nothing and the loop goes round again.
        while (total < buffer.length && (count = in.read(buffer, total, buffer.length - total)) >= 0) {
            total += count;
        }
        return total;
    }
}
