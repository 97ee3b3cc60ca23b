/*
 * Tests SigningOutputStream, which passes every byte written to it to a JCA Signature and exposes
 * the resulting signature only after close. Errors thrown by the Signature reach the caller as
 * IOException with the same message. Once close has been called, even if it failed, any further
 * write throws IllegalStateException.
 */
package com.gallatix.commons.security.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class SigningOutputStreamTest {
	private CryptoSpec spec;
	private Signature signature;
	@Before
	public void before() throws Exception {
		this.spec = new CryptoSpec();
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024, new SecureRandom());
		KeyPair keyPair = kpg.generateKeyPair();
		// getSignatureObject with a private key returns a Signature already initialized for
		// signing, which the stream needs before it can accept bytes.
		this.signature = this.spec.getSignatureObject(keyPair.getPrivate());
	}
	@Test
	public void checkSignOK() throws Exception {
		byte[] data = new byte[128];
		Random rand = new Random();
		rand.nextBytes(data);
		// A reference signature is computed directly first; sign() resets the Signature, so the
		// same object then starts the stream with no pending data.
		this.signature.update(data);
		byte[] expected = this.signature.sign();
		
		SigningOutputStream stream = new SigningOutputStream(this.signature);
		try {
			stream.getSignature();
			fail();
		}
		catch (IllegalStateException e) {
			assertEquals("Cannot get the signature for an open stream", e.getMessage());
		}
		// The 128 bytes go in as 1, then 63, then 64 from offset 64, with flushes in between, to
		// show that how writes are split and flushed does not change the signature.
		stream.write(data[0]);
		byte[] sub = new byte[63];
		System.arraycopy(data, 1, sub, 0, 63);
		stream.write(sub);
		stream.flush();
		stream.write(data, 64, 64);
		stream.flush();
		stream.close();
		assertTrue(Arrays.equals(expected, stream.getSignature()));
	}
	@Test
	public void checkSignFail() throws Exception {
		byte[] data = new byte[128];
		Random rand = new Random();
		rand.nextBytes(data);
		// Without a key the Signature is never initialized, so every update inside write fails
		// with the JCA message wrapped as an IOException.
		this.signature = this.spec.getSignatureObject();
		
		SigningOutputStream stream = new SigningOutputStream(this.signature);
		try {
			stream.getSignature();
			fail();
		}
		catch (IllegalStateException e) {
			assertEquals("Cannot get the signature for an open stream", e.getMessage());
		}
		try {
			stream.write(data[0]);
			fail();
		} catch (IOException e) {
			assertEquals("object not initialized for signature or verification", e.getMessage());
		}
		byte[] sub = new byte[63];
		System.arraycopy(data, 1, sub, 0, 63);
		try {
			stream.write(sub);
			fail();
		} catch (IOException e) {
			assertEquals("object not initialized for signature or verification", e.getMessage());
		}
		// flush does not touch the Signature, so it succeeds even though the Signature is not
		// initialized.
		stream.flush();
		try {
			stream.write(data, 64, 64);
			fail();
		} catch (IOException e) {
			assertEquals("object not initialized for signature or verification", e.getMessage());
		}
		try {
			// close computes the signature, so it fails here with the signing message, yet the
			// stream still ends up marked closed, as the following writes show.
			stream.close();
			fail();
		}
		catch (IOException e) {
			assertEquals("object not initialized for signing", e.getMessage());
		}
		try {
			stream.write(data[0]);
			fail();
		}
		catch (IllegalStateException e) {
			assertEquals("Cannot write to closed stream", e.getMessage());
		}
		try {
			stream.write(sub);
			fail();
		}
		catch (IllegalStateException e) {
			assertEquals("Cannot write to closed stream", e.getMessage());
		}
		try {
			stream.write(data, 64, 64);
			fail();
		}
		catch (IllegalStateException e) {
			assertEquals("Cannot write to closed stream", e.getMessage());
		}
	}
	@Test
	public void checkNullSig() throws Exception {
		try {
			// The constructor rejects a null Signature straight away with a NullPointerException
			// and this message.
			new SigningOutputStream(null);
			fail();
		}
		catch(NullPointerException e) {
			assertEquals("The Signature is required", e.getMessage());
		}
	}
}
