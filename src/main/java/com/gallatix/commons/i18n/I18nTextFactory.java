package com.gallatix.commons.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the translators of the resource bundles.
 *
 */
public final class I18nTextFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(I18nTextFactory.class);

    /**
     * Hide the constructor.
     */
    private I18nTextFactory() {
        // not used
    }

    /**
     * Gets a translator over a resource bundle for the default locale.
     *
     * @param bundleName
     *            the base name of the resource bundle
     * @return the translator
     */
    public static Translator getTranslator(String bundleName) {
        return getTranslator(bundleName, Locale.getDefault());
    }

    /**
     * Gets a translator over a resource bundle for a locale. Where the bundle cannot be found, the translator gives
     * the keys back as their texts.
     *
     * @param bundleName
     *            the base name of the resource bundle
     * @param locale
     *            the locale of the texts
     * @return the translator
     */
    public static Translator getTranslator(String bundleName, Locale locale) {
        ResourceBundle bundle = null;
        try {
            bundle = ResourceBundle.getBundle(bundleName, locale);
        }
        catch (MissingResourceException e) {
            LOGGER.debug("No resource bundle {} for locale {}, the keys are the texts", bundleName, locale);
        }
        return new Translator(bundle);
    }
}
