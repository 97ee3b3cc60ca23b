package com.gallatix.commons.security.keys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facilities for loading a key store from either a file or the class path. To load a key store from the class path, use
 * a URI of the form classpath:/path/to/key/store. The keystore password is optional. If it is null no password is used.
 * If a password is required, a password callback handler may be passed in that will return the password for accessing
 * the key store. The result of that call is cached internally.
 *
 */
public class KeyStoreLoader {
    /**
     * Loading happens in the constructor, so a successfully built instance always holds a loaded
     * key store with at least one alias.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(KeyStoreLoader.class);

    private final CallbackHandler callbackHandler;
    /**
     * Filled once by the handler during initialize and kept for getPassword; its prompt text is
     * what the handler sees.
     */
    private final PasswordCallback passwordCallback = new PasswordCallback("Keystore password:", true);
    private final String keyStoreFileName;
    private final String storeType;
    private final String providerName;
    private KeyStore keyStore;
    private boolean fromClassPath;

    /**
     * Create an instance of KeyStoreLoader from a key store file name. The type of the keystore will be obtained from
     * the default type and no password will be required when opening the key store. The provider name will be left
     * blank.
     *
     * @param storePath
     *            the location of the key store
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public KeyStoreLoader(String storePath) throws GeneralSecurityException, IOException {
        this(storePath, null, null, null);
    }

    /**
     * Create an instance of KeyStoreLoader from a key store file name. No password will be required when opening the
     * key store.
     *
     * @param storePath
     *            the location of the key store
     * @param type
     *            one of the known key store types or null for the default key store type
     * @param provider
     *            the provider name or null for the default provider
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public KeyStoreLoader(String storePath, String type, String provider) throws GeneralSecurityException, IOException {
        this(storePath, type, provider, null);
    }

    /**
     * Create an instance of KeyStoreLoader from a key store file name and a password callback. The key store will be
     * given type based on the default type and no provider name (leave blank).
     *
     * @param storePath
     *            the location of the key store
     * @param callbackHandler
     *            a handler that is called to return the password for the key store when opening it
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public KeyStoreLoader(String storePath, CallbackHandler callbackHandler) throws GeneralSecurityException,
            IOException {
        this(storePath, null, null, callbackHandler);
    }

    /**
     * Create an instance of KeyStoreLoader from a key store file name and a password callback named "Keystore
     * password:". The type of the key store will be based on the supplied key store type parameter or if blank, based
     * on the default type.
     *
     * @param storePath
     *            the location of the key store
     * @param type
     *            one of the known key store types or null for the default key store type
     * @param provider
     *            the provider name or null for the default provider
     * @param callbackHandler
     *            a handler that is called to return the password for the key store when opening it
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public KeyStoreLoader(String storePath, String type, String provider, CallbackHandler callbackHandler) throws IOException, GeneralSecurityException {
        this.callbackHandler = callbackHandler;
        this.providerName = provider;
        // A null type selects KeyStore.getDefaultType(); the pkcs11 check below ignores case.
        this.storeType = (type == null ? KeyStore.getDefaultType() : type);
        // PKCS11 stores have no file: keyStoreFileName stays null, load gets a null stream and
        // storePath is not read.
        if (this.storeType.equalsIgnoreCase("pkcs11")) {
            fromClassPath = false;
            this.keyStoreFileName = null;
        } else {
            fromClassPath = storePath.startsWith("classpath:");
            if (fromClassPath) {
                // E.g. classpath:/certs/a.jks becomes certs/a.jks: the text after the first ':'
                // with one leading '/' removed, since class loader resource names take no leading
                // slash.
                keyStoreFileName = StringUtils.removeStart(storePath.substring(storePath.indexOf(':') + 1), "/");
            } else {
                File store = new File(storePath);
                // A missing file fails here, before any KeyStore is created; the canonical path is
                // kept for opening and logging.
                if (!store.exists()) {
                    throw new IOException(store.getAbsolutePath() + " does not exist");
                }
                keyStoreFileName = store.getCanonicalPath();
            }
        }
        // Runs last so every final field is set before loading.
        initialize();
    }

    /**
     * Get the KeyStore.
     *
     * @return the keyStore
     */
    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * Check if the keystore contains an entry with the supplied alias.
     *
     * @param alias
     *            the alias to check
     * @return true if the keystore can return an entry for the alias
     */
    public boolean containsAlias(String alias) {
        boolean result = false;
        // A null alias or a store error gives false rather than an exception.
        if (alias != null) {
            try {
                result = keyStore.containsAlias(alias);
            } catch (KeyStoreException e) {
                LOGGER.error("Failed to query key store for alias {}", alias, e);
            }
        }
        return result;
    }

    /**
     * Get the key store password, returning no password if the callback handler was not supplied during construction.
     *
     * @return the key store password
     */
    public char[] getPassword() {
        // Without a handler this is an empty array, although load was given null.
        return callbackHandler == null ? new char[0] : passwordCallback.getPassword();
    }

    /**
     * Load the keystore into memory.
     *
     * @throws GeneralSecurityException
     * @throws IOException
     */
    private void initialize() throws GeneralSecurityException, IOException {
        LOGGER.info("Using keystore type {} provider {}", storeType, providerName);
        if (providerName == null) {
            keyStore = KeyStore.getInstance(storeType);
        } else {
            keyStore = KeyStore.getInstance(storeType, providerName);
        }

        if (callbackHandler != null) {
            try {
                // The handler is asked exactly once per instance. A rejected callback is logged
                // and loading goes on with the callback's password, null if it was never set.
                callbackHandler.handle(new Callback[] { passwordCallback });
            } catch (UnsupportedCallbackException e) {
                LOGGER.error("Impossible exception", e);
            }
        }

        InputStream ksStream = null;
        if (keyStoreFileName != null) {
            if (fromClassPath) {
                // Resources are looked up through the system class loader only.
                ksStream = ClassLoader.getSystemClassLoader().getResourceAsStream(keyStoreFileName);
                if (ksStream == null) {
                    throw new FileNotFoundException("Resource " + keyStoreFileName + " cannot be found");
                }
            } else {
                ksStream = new FileInputStream(keyStoreFileName);
            }
        }
        try {
            // Load with the password from the callback, if any
            if (callbackHandler == null) {
                // A null password loads the store without an integrity check.
                keyStore.load(ksStream, null);
            } else {
                char[] keyStorePass = passwordCallback.getPassword();
                keyStore.load(ksStream, keyStorePass);
            }
        } finally {
            // The stream is closed even when load fails, e.g. on a wrong password.
            if (ksStream != null) {
                ksStream.close();
            }
        }

        // A store with no aliases is rejected, so the constructor fails instead of returning a
        // loader with nothing to use.
        if (!keyStore.aliases().hasMoreElements()) {
            LOGGER.error("The keystore is empty");
            throw new KeyStoreException("The keystore is empty");
        }
        LOGGER.info("Using key store type {} location {}", storeType, keyStoreFileName == null ? "NONE" : keyStoreFileName);
    }
}
