/*
 * Checks how CryptoSpec picks providers, a symmetric encrypt and decrypt round trip, and its
 * signing. BouncyCastle is registered once before the tests, so the provider map can name "BC" for
 * the symmetric cipher while the message digest stays with SUN. An RSA pair is then used to sign a
 * spec and verify it. Changing the HMAC name afterwards must make verification fail and be
 * recorded in the verification state.
 */
package com.gallatix.commons.security.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.gallatix.commons.Constants;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

public class CryptoSpecTest {

	@BeforeClass
	public static void beforeClass() throws Exception {
		// Looking up a cipher from the provider named "BC" needs this provider registered first.
		Security.addProvider(new BouncyCastleProvider());
	}

	@Test
	public void checkProvidersAndCipher() throws Exception {
		Properties props = new Properties();
		props.setProperty(CryptoSpec.DEF_SYM_CIPHER_NAME, "BC");
		// Only the 128-bit key size and the provider map are given here; the 128 is why the
		// generated key below has 16 bytes (128 / 8).
		CryptoSpec spec = new CryptoSpec(null, null, null, null, null, 128, null, null, null, new ProviderMap(props));
		Cipher cipher = spec.getSymmetricCipher();
		assertEquals("BC", cipher.getProvider().getName());
		assertEquals("SUN", spec.getMessageDigest().getProvider().getName());

		SecretKey key = spec.getSymmetricCipherKeyGenerator().generateKey();
		assertEquals(16, key.getEncoded().length);
		// The IV is sized by the spec and filled from its secure random, and decryption reuses the
		// same IV so the text comes back unchanged.
		byte[] iv = new byte[spec.getIvSize()];
		spec.getSecureRandom().nextBytes(iv);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal("Hallo World".getBytes(Constants.UTF8));
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		assertArrayEquals("Hallo World".getBytes(Constants.UTF8), cipher.doFinal(encrypted));
	}

	@Test
	public void checkSignature() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024, new SecureRandom());
		KeyPair keyPair = kpg.generateKeyPair();
		CryptoSpec spec = new CryptoSpec();
		// The spec is signed with the private key and checked with the public key of the same
		// pair, so verification must succeed.
		spec.sign(keyPair.getPrivate(), spec);
		spec.checkSignature(keyPair.getPublic(), spec);
		assertEquals(SignatureVerificationState.VERIFIED, spec.getSignatureVerificationState());

		// Changing the HMAC name after signing must break verification: the check throws
		// SignedObjectException and leaves the state at VERIFY_FAILED.
		spec.setHmacName("HmacSHA512");
		try {
			spec.checkSignature(keyPair.getPublic(), spec);
			fail();
		} catch (SignedObjectException e) {
			assertEquals("The signature of the CryptoSpec is wrong", e.getMessage());
		}
		assertEquals(SignatureVerificationState.VERIFY_FAILED, spec.getSignatureVerificationState());
	}
}
