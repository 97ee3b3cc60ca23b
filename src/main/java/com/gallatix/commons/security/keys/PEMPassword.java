package com.gallatix.commons.security.keys;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.openssl.PasswordFinder;

/**
 * <p>
 * An implementation of {@link PasswordFinder} that is the simplest possible
 * way: it is given the password directly as input to the constructor.
 * </p>
 * <p>
 * If an empty constructor is used, an empty password is provided back.
 * </p>
 * 
 */
public class PEMPassword implements PasswordFinder {

    /** private copy of the given password */
    private char[] passwd;

    /** construct a new, empty password */
    public PEMPassword() {
    }

    /**
     * construct a new password
     * 
     * @param password
     *            what password (clear text) to use
     */
    public PEMPassword(final String password) {
        // A null, empty or whitespace-only password leaves passwd null, so it is treated as no
        // password at all.
        if (StringUtils.isNotBlank(password)) {
            this.passwd = password.toCharArray();
        }
    }

    /** {@inheritDoc} */
    @Override
    public char[] getPassword() {
        // Callers always get an array, never null; an empty one when no password was given.
        if (passwd == null) {
            return new char[0];
        }
        // A copy, so a caller clearing or changing the result leaves the stored password intact.
        return Arrays.copyOf(passwd, passwd.length);
    }

}
