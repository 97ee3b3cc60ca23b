package com.gallatix.commons.security.callbacks;

import com.gallatix.commons.passwd.PasswordEncryptor;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Callback handler that sets a password either passed to it or queried.
 *
 */
public class SimplePasswordCallbackHandler implements CallbackHandler {
    /** The password to set. */
    private String password;

    /**
     * Set the password.
     * 
     * @param password
     *            The password to set.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Get the password to set.
     * 
     * @return A char array representation of the password.
     * @throws IOException
     *             if the encrypted password cannot be decrypted.
     */
    protected char[] getPassword() throws IOException {
        // setPassword must have been called before this runs. The decrypted text is stored back in
        // the field, so later calls return it without decrypting again.
        if (password.startsWith("enc:")) {
            PasswordEncryptor cipher = new PasswordEncryptor();
            try {
                password = cipher.decrypt(password);
            }
            catch (GeneralSecurityException e) {
                throw new IOException("Invalid password " + password, e);
            }
        }
        return password.toCharArray();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        // Callbacks other than PasswordCallback are skipped without raising
        // UnsupportedCallbackException. getPassword runs afresh for every PasswordCallback in the
        // array.
        for (Callback callback : callbacks) {
            if (callback instanceof PasswordCallback) {
                PasswordCallback pwc = (PasswordCallback) callback;
                pwc.clearPassword();
                pwc.setPassword(getPassword());
            }
        }
    }
}
