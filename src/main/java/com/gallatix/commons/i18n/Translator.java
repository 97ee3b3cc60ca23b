package com.gallatix.commons.i18n;

import java.util.ResourceBundle;

/**
 * Translates keys with the texts of a resource bundle. Where there is no bundle or no entry for a key, the key itself
 * is the text.
 *
 */
public class Translator {

    /** The bundle holding the texts, or <code>null</code> when there is none. */
    private final ResourceBundle bundle;

    /**
     * Creates a translator over a resource bundle.
     *
     * @param bundle
     *            the bundle holding the texts, or <code>null</code> when there is none
     */
    Translator(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Gets the text for a key.
     *
     * @param key
     *            the translation key
     * @return the text of the key in the bundle, or the key itself where the bundle or the entry is missing
     */
    public String translate(String key) {
        if (bundle == null || !bundle.containsKey(key)) {
            return key;
        }
        return bundle.getString(key);
    }
}
