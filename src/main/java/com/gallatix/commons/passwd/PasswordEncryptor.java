package com.gallatix.commons.passwd;

import com.gallatix.commons.Constants;

import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the passwords written as <code>enc:</code> followed by the Base64 text of a 16-byte IV and the
 * AES/CBC/PKCS5Padding ciphertext of the UTF-8 password under this class's own 128-bit key. Any other value is a
 * clear text password.
 *
 */
public class PasswordEncryptor {

    private static final String PREFIX = "enc:";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final int IV_SIZE = 16;

    /** This class's own 128-bit AES key; the README shows how to encrypt a password with it. */
    private static final byte[] KEY = HexFormat.of().parseHex("73381240216992d3970fd5d0a590626d");

    /**
     * Decrypt a password.
     *
     * @param value
     *            an <code>enc:</code> value, or a clear text password
     * @return the clear text password
     * @throws GeneralSecurityException
     *             if the <code>enc:</code> value is not Base64 or does not decrypt
     */
    public String decrypt(String value) throws GeneralSecurityException {
        if (!value.startsWith(PREFIX)) {
            return value;
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(value.substring(PREFIX.length()));
        }
        catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("The encrypted password is not Base64", e);
        }
        if (data.length <= IV_SIZE) {
            throw new GeneralSecurityException("The encrypted password holds no ciphertext after its IV");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(data, 0, IV_SIZE));
        return new String(cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE), Constants.UTF8);
    }
}
