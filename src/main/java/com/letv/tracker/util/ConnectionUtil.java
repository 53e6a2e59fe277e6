/*
 * A single static GET helper that reads the whole response body into memory and decodes it as
 * UTF-8.
 */
package com.letv.tracker.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP helper for the configuration query.
 */
public final class ConnectionUtil {

    private ConnectionUtil() {
    }

    /**
     * GETs url?param and returns the body.
     */
    public static String sendGet(String url, String param) throws IOException {
        // param is appended as given, with no encoding; a null param becomes the text "null".
        HttpURLConnection conn = (HttpURLConnection) new URL(url + "?" + param).openConnection();
        try {
            // Throws IOException for error statuses such as 404, so callers see failures as
            // exceptions rather than as bodies.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
