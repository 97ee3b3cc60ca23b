package com.gallatix.commons;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Constants shared by the commons packages.
 *
 */
public final class Constants {

    /** The UTF-8 character set. */
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    /**
     * Hide the constructor.
     */
    private Constants() {
        // not used
    }
}
