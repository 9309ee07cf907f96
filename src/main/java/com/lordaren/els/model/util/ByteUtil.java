/*
 * Writes a long, or a double's raw bits, as eight big-endian bytes into an array.
 */
package com.lordaren.els.model.util;

public class ByteUtil {

    public static void placeBytes(final double value, final byte[] data, int index) {
        placeBytes(Double.doubleToLongBits(value), data, index);
    }

    /**
     * Fills from index+7 down to index, taking the low byte each time, so 0x0102 ends in 0x01,
     * 0x02; needs index+8 within the array.
     */
    public static void placeBytes(long value, final byte[] data, final int index) {
        for(int i = index + 7; i >= index; --i) {
            data[i] = (byte) (value & 0xFF);
            value >>= 8;
        }
    }
}
