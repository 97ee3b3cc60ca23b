package com.gallatix.commons.i18n;

/**
 * Marks the literals that are translation keys.
 *
 */
public final class I18nText {

    /**
     * Hide the constructor.
     */
    private I18nText() {
        // not used
    }

    /**
     * Marks a literal as a translation key.
     *
     * @param key
     *            the translation key
     * @return the key, unchanged
     */
    public static String markKey(String key) {
        return key;
    }
}
