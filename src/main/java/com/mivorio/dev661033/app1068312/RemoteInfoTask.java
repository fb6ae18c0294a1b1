/*
 * Fetches the status page of the server behind a stream address and parses it, running as the load
 * step of InfoLoadTask. load returns null for any answer other than 200 OK. It also returns null
 * for a page that parseStatusPage rejects, and in that case it first stores the stream address in
 * the inherited badHtmlUrl field.
 */
package com.mivorio.dev661033.app1068312;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the status page (7.html) of the SHOUTcast server that serves a stream's address. */
public class RemoteInfoTask extends InfoLoadTask<String> {
    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    public RemoteInfoTask(DialogListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo load(String streamUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // SHOUTcast answers 7.html to browsers only; other clients get the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ShoutcastInfo info = ShoutcastInfo.parseStatusPage(readPage(connection.getInputStream()));
            if (info == null) {
                badHtmlUrl = streamUrl;
            }
            return info;
        } finally {
            // Runs on every exit, including the early null return and parse results.
            connection.disconnect();
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Stops at the end of input, on interrupt, or once 64 KiB are kept. The size check
            // runs after each read, so the page can pass the limit by less than one 4096-byte
            // buffer.
            while ((n = in.read(buffer)) > 0 && page.size() < MAX_PAGE_BYTES && !Thread.currentThread().isInterrupted()) {
                page.write(buffer, 0, n);
            }
            return page.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }
}
