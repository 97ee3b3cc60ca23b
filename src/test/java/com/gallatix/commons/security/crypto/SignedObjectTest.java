/*
 * Exercises a signed object's signature lifecycle through MockSignedObject, which wraps a string
 * payload. The state begins at UNSIGNED, sign moves it to UNVERIFIED, and checkSignature moves it
 * to VERIFIED. Failures set SIGN_FAILED or VERIFY_FAILED and throw SignedObjectException.
 * setSignature resets the state to UNVERIFIED, and setSignatureAlgorithm resets it to UNSIGNED.
 * Before every test a new 1024-bit RSA key pair and a default CryptoSpec are created, and the sign
 * and verify calls use them.
 */
package com.gallatix.commons.security.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gallatix.commons.serialization.JavaObjectSerializerEngine;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class SignedObjectTest {
	private CryptoSpec cryptoSpec;
	private KeyPair keyPair;
	private KeyPairGenerator kpg;
	@Before
	public void before() throws Exception {
		this.cryptoSpec = new CryptoSpec();
		this.kpg = KeyPairGenerator.getInstance("RSA");
		this.kpg.initialize(1024, new SecureRandom());
		this.keyPair = kpg.generateKeyPair();
	}

	@Test
	public void checkEqualsHash() throws Exception {
		MockSignedObject obj = new MockSignedObject("Hallo World");
		assertNotNull(obj.getSignature());
		// An unsigned object holds an empty signature array, never null, and falls back to
		// SHA256withRSA when no algorithm is supplied.
		assertEquals(0, obj.getSignature().length);
		assertEquals("SHA256withRSA", obj.getSignatureAlgorithm());
		assertEquals(SignatureVerificationState.UNSIGNED, obj.getSignatureVerificationState());
		
		MockSignedObject obj2 = new MockSignedObject("SHA256withRSA", "Hallo World");
		assertNotNull(obj2.getSignature());
		assertEquals(0, obj2.getSignature().length);
		assertEquals("SHA256withRSA", obj2.getSignatureAlgorithm());
		assertEquals(SignatureVerificationState.UNSIGNED, obj2.getSignatureVerificationState());
		// Two unsigned objects with the same payload and algorithm are equal and hash alike,
		// whichever constructor built them.
		assertEquals(obj.hashCode(), obj2.hashCode());
		assertTrue(obj.equals(obj2));
		assertTrue(obj.equals(obj));
		assertTrue(obj2.equals(obj));
		assertTrue(obj2.equals(obj2));
		assertFalse(obj.equals(null));
		assertFalse(obj.equals("Hallo World"));
		
		// Because the algorithm is part of equality, changing it alone makes the two objects
		// unequal and gives them different hashes.
		obj2.setSignatureAlgorithm("SHA1withDSA");
		assertNotEquals(obj.hashCode(), obj2.hashCode());
		assertFalse(obj.equals(obj2));
	}
	@Test
	public void checkStatus() throws Exception {
		MockSignedObject obj = new MockSignedObject("Hallo World");
		assertNotNull(obj.getSignature());
		assertEquals(0, obj.getSignature().length);
		assertEquals("SHA256withRSA", obj.getSignatureAlgorithm());
		assertEquals(SignatureVerificationState.UNSIGNED, obj.getSignatureVerificationState());
		obj.sign(keyPair.getPrivate(), cryptoSpec);
		assertEquals(SignatureVerificationState.UNVERIFIED, obj.getSignatureVerificationState());
		obj.checkSignature(keyPair.getPublic(), cryptoSpec);
		assertEquals(SignatureVerificationState.VERIFIED, obj.getSignatureVerificationState());
		
		// The first four bytes of a valid signature are zeroed, then the array is stored through
		// setSignature; storing any signature puts the state back to UNVERIFIED until it is
		// checked.
		byte[] sig = obj.getSignature();
		sig[0] = 0;
		sig[1] = 0;
		sig[2] = 0;
		sig[3] = 0;
		obj.setSignature(sig);
		
		assertEquals(SignatureVerificationState.UNVERIFIED, obj.getSignatureVerificationState());
		try {
			obj.checkSignature(keyPair.getPublic(), cryptoSpec);
			fail();
		}
		catch (SignedObjectException e) {
			// A signature that fails verification raises this message and leaves the state at
			// VERIFY_FAILED; signing again and checking again brings it back to VERIFIED.
			assertEquals("Invalid signature object", e.getMessage());
		}
		assertEquals(SignatureVerificationState.VERIFY_FAILED, obj.getSignatureVerificationState());
		obj.sign(keyPair.getPrivate(), cryptoSpec);
		assertEquals(SignatureVerificationState.UNVERIFIED, obj.getSignatureVerificationState());
		obj.checkSignature(keyPair.getPublic(), cryptoSpec);
		assertEquals(SignatureVerificationState.VERIFIED, obj.getSignatureVerificationState());
		
		// Changing the algorithm discards the old signature's standing, giving UNSIGNED; checking
		// in that state throws the same message, but the state stays UNSIGNED instead of
		// VERIFY_FAILED.
		obj.setSignatureAlgorithm("SHA1withRSA");
		assertEquals(SignatureVerificationState.UNSIGNED, obj.getSignatureVerificationState());
		try {
			obj.checkSignature(keyPair.getPublic(), cryptoSpec);
			fail();
		}
		catch (SignedObjectException e) {
			assertEquals("Invalid signature object", e.getMessage());
		}
		assertEquals(SignatureVerificationState.UNSIGNED, obj.getSignatureVerificationState());
	}
	@Test
	public void checkSerialization() throws Exception {
		MockSignedObject obj = new MockSignedObject("Hallo World");
		// Round-trips the object through Java serialization, before and after signing; the copy
		// equals the original and keeps its algorithm and verification state, UNVERIFIED once
		// signed.
		JavaObjectSerializerEngine<MockSignedObject> serializer = new JavaObjectSerializerEngine<>();
		byte[] data = serializer.serialize(obj);
		MockSignedObject obj2 = serializer.deserialize(data);
		assertNotNull(obj2);
		assertTrue(obj.equals(obj2));
		assertEquals("SHA256withRSA", obj2.getSignatureAlgorithm());
		assertEquals(SignatureVerificationState.UNSIGNED, obj2.getSignatureVerificationState());
		obj.sign(keyPair.getPrivate(), cryptoSpec);
		assertEquals(SignatureVerificationState.UNVERIFIED, obj.getSignatureVerificationState());
		data = serializer.serialize(obj);
		obj2 = serializer.deserialize(data);
		assertNotNull(obj2);
		assertTrue(obj.equals(obj2));
		assertEquals("SHA256withRSA", obj2.getSignatureAlgorithm());
		assertEquals(SignatureVerificationState.UNVERIFIED, obj2.getSignatureVerificationState());
	}
	@Test
	public void checkChageAlg() throws Exception {
		MockSignedObject obj = new MockSignedObject("Hallo World");
		obj.sign(keyPair.getPrivate(), cryptoSpec);
		assertEquals(SignatureVerificationState.UNVERIFIED, obj.getSignatureVerificationState());
		byte[] sig1 = obj.getSignature();
		obj.checkSignature(keyPair.getPublic(), cryptoSpec);
		assertEquals(SignatureVerificationState.VERIFIED, obj.getSignatureVerificationState());
		// Re-signing after switching to SHA1withRSA verifies with the same key, and it must
		// produce a signature different from the SHA-256 one.
		obj.setSignatureAlgorithm("SHA1withRSA");
		assertEquals("SHA1withRSA", obj.getSignatureAlgorithm());
		assertEquals(SignatureVerificationState.UNSIGNED, obj.getSignatureVerificationState());
		obj.sign(keyPair.getPrivate(), cryptoSpec);
		assertEquals(SignatureVerificationState.UNVERIFIED, obj.getSignatureVerificationState());
		byte[] sig2 = obj.getSignature();
		obj.checkSignature(keyPair.getPublic(), cryptoSpec);
		assertEquals(SignatureVerificationState.VERIFIED, obj.getSignatureVerificationState());
		assertFalse(Arrays.equals(sig1, sig2));
	}
	@Test
	public void checkSecurityExceptions() throws Exception {
		// A DSA key does not match the RSA signature algorithm, so signing with its private key
		// fails, sets SIGN_FAILED and leaves the signature empty.
		KeyPairGenerator kpg2 = KeyPairGenerator.getInstance("DSA");
		kpg2.initialize(1024, new SecureRandom());
		KeyPair keyPair2 = kpg2.generateKeyPair();
		MockSignedObject obj = new MockSignedObject("Hallo World");
		try {
			obj.sign(keyPair2.getPrivate(), cryptoSpec);
		}
		catch (SignedObjectException e) {
			assertEquals("Error signing or verifying the object", e.getMessage());
		}
		assertEquals(SignatureVerificationState.SIGN_FAILED, obj.getSignatureVerificationState());
		assertEquals(0, obj.getSignature().length);
		obj.sign(keyPair.getPrivate(), cryptoSpec);
		assertEquals(SignatureVerificationState.UNVERIFIED, obj.getSignatureVerificationState());
		try {
			// Verifying with the mismatched DSA public key sets VERIFY_FAILED, and a later check
			// with the correct RSA key still reaches VERIFIED, so a failed check is not permanent.
			obj.checkSignature(keyPair2.getPublic(), cryptoSpec);
		}
		catch (SignedObjectException e) {
			assertEquals("Error signing or verifying the object", e.getMessage());
		}
		assertEquals(SignatureVerificationState.VERIFY_FAILED, obj.getSignatureVerificationState());
		obj.checkSignature(keyPair.getPublic(), cryptoSpec);
		assertEquals(SignatureVerificationState.VERIFIED, obj.getSignatureVerificationState());
	}
}
