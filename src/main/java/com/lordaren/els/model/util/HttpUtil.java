/*
 * Reads a character stream to its end into one String, 4096 characters at a time.
 */
package com.lordaren.els.model.util;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Utility methods for HTTP
 */
public class HttpUtil {

    public static String convertStreamToString(final InputStreamReader isr) throws IOException {
        final StringBuilder sb = new StringBuilder();
        final char[] buf = new char[4096];
        int bytesRead;
        // read gives -1 only at end of stream; only the count actually read is appended, since the
        // buffer tail may hold stale characters. The reader stays open for the caller to close.
        while ((bytesRead = isr.read(buf)) != -1) {
            sb.append(buf, 0, bytesRead);
        }
        return sb.toString();
    }
}
