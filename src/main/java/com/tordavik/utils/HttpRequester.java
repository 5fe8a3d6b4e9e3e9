package com.tordavik.utils;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public final class HttpRequester {

    private HttpRequester () {
    }

    /**
     * Realiza una petición GET a una url
     *
     * @return String with server's response, trimmed
     * @throws IOException Couldn't communicate with service
     */
    @NonNull
    public static String get(String url) throws IOException
    {
        URLConnection conn = new URL(url).openConnection();
        // Skips caches so each call reaches the server.
        conn.setUseCaches(false);

        InputStream stream = conn.getInputStream();
        StringBuilder strBuilder = new StringBuilder();
        int read;
        // Decodes with the platform default charset.
        // Closing the reader also closes the stream, on success and on a failed read.
        try (InputStreamReader sr = new InputStreamReader(stream)) {
            char[] buffer = new char[1024];
            // read returns -1 at end of stream, which ends the loop.
            while ((read = sr.read(buffer)) > 0) {
                strBuilder.append(buffer,0,read);
            }
        }

        // Leading and trailing whitespace, such as a final newline, is removed.
        return strBuilder.toString().trim();
    }

    /**
     * Realiza una petición a una url sin parar el código
     * @param url la url a la que hacer la petición
     * @param onFinish lanzado cuando se obtiene la respuesta
     */
    public static void getAsync (final String url, final HttpFinishedHandler onFinish) {
        // Each call starts its own thread, and the caller returns at once.
        Thread th = new Thread(new Runnable() {

            @Override
            public void run() {
                String message;
                boolean isOk;
                try {
                    message = get(url);
                    isOk = true;
                } catch (Exception e) {
                    isOk = false;
                    message = e.getMessage();
                }
                // With a null handler the request still runs, but its result is discarded.
                if (onFinish != null) {
                    onFinish.handleMessageReceived(isOk, message);
                }
            }
        });
        th.start();
    }

    // Interface for Http completition
    public interface HttpFinishedHandler {
        void handleMessageReceived(boolean isOk, String message);
    }
}
