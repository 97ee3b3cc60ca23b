package com.gallatix.commons.security.callbacks;

import com.gallatix.commons.passwd.PasswordEncryptor;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets a password from a file.
 *
 */
public class FilePasswordCallbackHandler extends SimplePasswordCallbackHandler {

    private static final int BUFFER_SIZE = 1024;

    private static final Logger LOGGER = LoggerFactory.getLogger(FilePasswordCallbackHandler.class);

    /** A File containing the password. */
    private File passwordFile;
    /** Tells if the passwordFile should be deleted after being read. */
    private boolean deleteAfterRead;

    /**
     * passwordFile must be set through setPasswordFileName before this runs.
     */
    @Override
    protected char[] getPassword() throws IOException {
        LOGGER.info("Reading password " + getQuotedFileAbsolutePath());
        // The password is taken from one read of at most BUFFER_SIZE (1024) characters; nothing in
        // the file past what that read returns becomes part of it.
        char[] passwordBuffer = new char[BUFFER_SIZE];
        FileReader passwordReader = null;
        int read;
        try {
            passwordReader = new FileReader(passwordFile);
            // an empty file (-1 at end of stream) holds an empty password
            read = Math.max(passwordReader.read(passwordBuffer), 0);
        } finally {
            // The reader is closed even when the read throws, and before any decryption or
            // deletion below.
            if (passwordReader != null) {
                passwordReader.close();
            }
        }
        // extract password
        // remove trailing whitespace
        while (read > 0 && Character.isWhitespace(passwordBuffer[read - 1])) {
            read--;
        }
        char[] password = new char[read];
        System.arraycopy(passwordBuffer, 0, password, 0, read);

        String pass = new String(password);
        // A value starting with "enc:" is handed whole, prefix included, to PasswordEncryptor, and
        // the decrypted text replaces it.
        if (pass.startsWith("enc:")) {
            PasswordEncryptor cipher = new PasswordEncryptor();
            try {
                pass = cipher.decrypt(pass);
                password = pass.toCharArray();
            }
            catch (GeneralSecurityException e) {
                throw new IOException("Invalid password " + pass, e);
            }
        }

        // Deletion runs only after the read and any decryption succeeded, so a failure above
        // leaves the file in place. A failed delete is only logged as a warning, and the password
        // is still returned.
        if (deleteAfterRead) {
            LOGGER.info("Destroying password file " + getQuotedFileAbsolutePath());
            if (!passwordFile.delete()) {
                LOGGER.warn("Password file " + getQuotedFileAbsolutePath() + " could not be destroyed");
            }
        }

        return password;
    }

    /**
     * Set the file containing the password.
     * 
     * @param passwordFileName
     *            The name of the file.
     */
    public void setPasswordFileName(String passwordFileName) {
        this.passwordFile = new File(passwordFileName);
    }

    /**
     * Sets if the password file will be deleted after extracting the password.
     * 
     * @param delete
     *            <code>true</code>if the password file must be deleted, <code>false</code>otherwise.
     */
    public void setDeleteAfterRead(boolean delete) {
        this.deleteAfterRead = delete;
    }

    /**
     * Gets the absolute path of the password file decorated with <code>&lt;</code> and <code>&gt;</code>.
     * 
     * @return The absolute path of the password file surrounded with <code>&lt;</code> and <code>&gt;</code>.
     */
    private String getQuotedFileAbsolutePath() {
        return "<" + passwordFile.getAbsolutePath() + ">";
    }
}
