package com.mivorio.dev661033.app1068312;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a uri into a file. The data goes to "<file>.part" first and is renamed only when it is
 * complete, so an aborted or failed download never leaves a partial file under the final name.
 */
public final class Downloader {

    /** Follows a download and may stop it. */
    public interface DownloadProgressListener {
        /** Bytes between two onProgress calls. */
        int getChunkSize();

        /** The size announced by the server, 0 when unknown. */
        void setTotalBytes(long totalBytes);

        /** @return true to stop the download */
        boolean onProgress(long downloadedBytes);
    }

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private Downloader() {
    }

    /**
     * Downloads fromUri into toFile. Returns normally when done or stopped by the listener (then
     * toFile is not written).
     *
     * @throws IOException on a network or file error, an HTTP error status, a content type in
     *                     unacceptableMimeTypes, or a body shorter than announced
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                DownloadProgressListener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        File partFile = new File(toFile.getPath() + ".part");
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                if (code < 200 || code >= 300)
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType);
            }
            long totalBytes = -1;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    totalBytes = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    totalBytes = -1;
                }
            }
            listener.setTotalBytes(Math.max(totalBytes, 0));

            File dir = toFile.getParentFile();
            if (dir != null)
                dir.mkdirs();
            long downloaded = 0;
            long reported = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[16 * 1024];
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    if (downloaded - reported >= listener.getChunkSize()) {
                        reported = downloaded;
                        stopped = listener.onProgress(downloaded);
                    }
                }
                if (!stopped && downloaded != reported)
                    stopped = listener.onProgress(downloaded);
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                partFile.delete();
                return;
            }
            if (totalBytes >= 0 && downloaded < totalBytes)
                throw new IOException("Connection closed after " + downloaded + " of " + totalBytes + " bytes");
            if (!partFile.renameTo(toFile) && !(toFile.delete() && partFile.renameTo(toFile)))
                throw new IOException("Unable to write " + toFile.getPath());
        } catch (IOException e) {
            partFile.delete();
            throw e;
        } finally {
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }
}
