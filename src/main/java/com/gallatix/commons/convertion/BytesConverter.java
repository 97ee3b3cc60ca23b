package com.gallatix.commons.convertion;

import java.nio.ByteBuffer;

/**
 * Converts numbers to their big-endian bytes.
 *
 */
public final class BytesConverter {

    private static final BytesConverter INSTANCE = new BytesConverter();

    /**
     * Hide the constructor.
     */
    private BytesConverter() {
        // not used
    }

    /**
     * Retrieve the singleton instance of this class.
     *
     * @return the instance
     */
    public static BytesConverter getInstance() {
        return INSTANCE;
    }

    /**
     * Convert a long to its 8 bytes, most significant first.
     *
     * @param value
     *            the value to convert
     * @return the bytes of the value
     */
    public byte[] longToBytes(long value) {
        return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
    }

    /**
     * Convert an int to its 4 bytes, most significant first.
     *
     * @param value
     *            the value to convert
     * @return the bytes of the value
     */
    public byte[] intToBytes(int value) {
        return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
    }
}
