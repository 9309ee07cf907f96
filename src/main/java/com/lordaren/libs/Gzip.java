/*
 * Compresses and decompresses whole byte arrays in gzip format in memory, wrapping any IOException
 * in a RuntimeException. decompress streams the inflated output through a 4096-byte copy loop into
 * a growing array.
 */
package com.lordaren.libs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Gzip {

    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(baos);
            gzipOutputStream.write(data);
            // close finishes deflating and writes the gzip trailer; reading baos before this would
            // return incomplete output.
            gzipOutputStream.close();
        } catch (IOException e) { throw new RuntimeException(e); }
        return baos.toByteArray();
    }

    public static byte[] decompress(byte[] contentBytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the stream even when copying fails; input without a valid gzip
        // header fails here as an IOException.
        try (GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(contentBytes))) {
            copy(gzipInputStream, out);
        } catch (IOException e) { throw new RuntimeException(e); }
        return out.toByteArray();
    }

    private static int copy(InputStream input, OutputStream output) throws IOException {
        long count = copy(input, output, 4096);
        // A count above Integer.MAX_VALUE is reported as -1; decompress ignores the count either
        // way.
        return count > Integer.MAX_VALUE?-1:(int)count;
    }

    private static long copy(InputStream input, OutputStream output, int buffersize) throws IOException {
        long count = 0L;

        int bytesRead;
        // Stops when read returns -1, adding each chunk's length to the count only after that
        // chunk is written.
        for (byte[] buffer = new byte[buffersize]; -1 != (bytesRead = input.read(buffer)); count += bytesRead) {
            output.write(buffer, 0, bytesRead);
        }

        return count;
    }
}
