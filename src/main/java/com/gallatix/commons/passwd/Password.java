package com.gallatix.commons.passwd;

import java.util.Objects;

/**
 * Holds a clear text password.
 *
 */
public class Password {

    /** The password, or <code>null</code>. */
    private final String passwd;

    /**
     * Creates a password.
     *
     * @param passwd
     *            the clear text password, may be <code>null</code>
     */
    public Password(String passwd) {
        this.passwd = passwd;
    }

    /**
     * Gets the password.
     *
     * @return the clear text password, or <code>null</code>
     */
    public String getPasswd() {
        return passwd;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(passwd);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Two passwords are equal when they hold the same text.
     * </p>
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Password && Objects.equals(passwd, ((Password) obj).passwd);
    }
}
