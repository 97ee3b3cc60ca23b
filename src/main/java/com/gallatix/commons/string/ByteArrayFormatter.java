package com.gallatix.commons.string;

import java.util.HexFormat;

/**
 * Formats byte arrays for display.
 *
 */
public final class ByteArrayFormatter {

    /**
     * Hide the constructor.
     */
    private ByteArrayFormatter() {
        // not used
    }

    /**
     * Display a byte array as two upper-case hex digits a byte, joined by a separator, such as <code>AB:01:FF</code>.
     *
     * @param bytes
     *            the bytes to display
     * @param separator
     *            the character between two bytes
     * @return the bytes as text
     */
    public static String displayByteArray(byte[] bytes, char separator) {
        return HexFormat.ofDelimiter(String.valueOf(separator)).withUpperCase().formatHex(bytes);
    }
}
