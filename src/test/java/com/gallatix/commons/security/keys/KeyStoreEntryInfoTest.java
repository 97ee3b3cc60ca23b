/*
 * Checks KeyStoreEntryInfo, which builds a description of a named key store entry from
 * caller-supplied separator and indent strings, and reports the bit length of public keys. The
 * description tests load real stores through KeyStoreLoader, with a SimplePasswordCallbackHandler
 * supplying the store password, and assert only a non-null result. The key length test generates
 * RSA, DSA and EC pairs of known sizes, including EC pairs from the Bouncy Castle provider, and
 * expects the reported length to equal the requested size.
 */
package com.gallatix.commons.security.keys;

import com.gallatix.commons.security.callbacks.SimplePasswordCallbackHandler;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Locale;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class KeyStoreEntryInfoTest {

	/**
	 * Set inside each description test; the info instance is recreated before every test.
	 */
	private KeyStore keyStore;
	private KeyStoreEntryInfo info;
	
	@Before
	public void before() throws Exception{
		info = new KeyStoreEntryInfo();
		// Needed for KeyPairGenerator.getInstance("EC", "BC"); addProvider returns -1 and changes
		// nothing if the provider is already installed, so repeating it before each test is
		// harmless.
		Security.addProvider(new BouncyCastleProvider());
	}
		
	@Test
	public void checkEntryString() throws Exception {
		SimplePasswordCallbackHandler callbackHandler = new SimplePasswordCallbackHandler();
		callbackHandler.setPassword("Mog#77gLi");
		
		// A JCEKS store loaded with an explicit SunJCE provider; the handler supplies the store
		// password.
		KeyStoreLoader loader = new KeyStoreLoader("classpath:hostTls.jceks", "JCEKS", "SunJCE", callbackHandler);
		keyStore = loader.getKeyStore();
		
		// The last argument is the entry password; each alias is a separate entry and only a
		// non-null description is checked.
		Assert.assertNotNull(info.getEntryDescription(keyStore, "vulcan", Locale.ENGLISH, true, "<br>", "&nbsp;&nbsp;&nbsp;&nbsp;", "&nbsp;", "&nbsp;&nbsp;&nbsp;&nbsp;", "Mog#77gLi"));
		Assert.assertNotNull(info.getEntryDescription(keyStore, "rootca", Locale.ENGLISH, false, "<br>", "&nbsp;&nbsp;&nbsp;&nbsp;", "&nbsp;", "&nbsp;&nbsp;&nbsp;&nbsp;", "Mog#77gLi"));
		Assert.assertNotNull(info.getEntryDescription(keyStore, "secret", Locale.ENGLISH, false, "<br>", "&nbsp;&nbsp;&nbsp;&nbsp;", "&nbsp;", "&nbsp;&nbsp;&nbsp;&nbsp;", "Mog#77gLi"));
		Assert.assertNotNull(info.getEntryDescription(keyStore, "mykey", Locale.ENGLISH, false, "<br>", "&nbsp;&nbsp;&nbsp;&nbsp;", "&nbsp;", "&nbsp;&nbsp;&nbsp;&nbsp;", "Mog#77gLi"));
		
		// This alias is not in the store, and the test pins the NullPointerException that results.
		try {
			info.getEntryDescription(keyStore, "root", Locale.ENGLISH, false, "<br>", "&nbsp;&nbsp;&nbsp;&nbsp;", "&nbsp;", "&nbsp;&nbsp;&nbsp;&nbsp;", "Mog#77gLi");
			Assert.fail();
		} catch (NullPointerException e) {
			// This is intentional
		}
	}
	
	@Test
	public void checkNoExtensions() throws Exception {
		SimplePasswordCallbackHandler callbackHandler = new SimplePasswordCallbackHandler();
		callbackHandler.setPassword("acmecorp");
		
		KeyStoreLoader loader = new KeyStoreLoader("classpath:tlsVulcan.jks", callbackHandler);
		keyStore = loader.getKeyStore();
		
		Assert.assertNotNull(info.getEntryDescription(keyStore, "vulcan", Locale.ENGLISH, true, "<br>", "&nbsp;&nbsp;&nbsp;&nbsp;", "&nbsp;", "&nbsp;&nbsp;&nbsp;&nbsp;", "acmecorp"));
	}
	
	@Test
	public void checkKeyLengths() throws Exception {
		SecureRandom srand = new SecureRandom();
		
		// Let's make sure we get back a key length for the RSA public key
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		// For RSA the requested size is the modulus length in bits, so exactly 1024 must come
		// back.
		kpg.initialize(1024, srand);
		KeyPair keyPair = kpg.generateKeyPair();
		Assert.assertEquals(1024, info.getKeyLength(keyPair.getPublic()));
		// Re-initializing the same generator changes the size only for the next pair.
		kpg.initialize(512, srand);
		keyPair = kpg.generateKeyPair();
		Assert.assertEquals(512, info.getKeyLength(keyPair.getPublic()));
		
		// Let's make sure we get back a key length for the DSA public key
		kpg = KeyPairGenerator.getInstance("DSA");
		// For DSA the size is the bit length of the prime modulus.
		kpg.initialize(1024, srand);
		keyPair = kpg.generateKeyPair();
		Assert.assertEquals(1024, info.getKeyLength(keyPair.getPublic()));
		kpg.initialize(512, srand);
		keyPair = kpg.generateKeyPair();
		Assert.assertEquals(512, info.getKeyLength(keyPair.getPublic()));
		
		// Let's make sure we get back a key length for the EC public key
		kpg = KeyPairGenerator.getInstance("EC");
		// For EC, initialize(int) selects a curve of that field size; 521 checks that a length not
		// a multiple of 8 is reported exactly, not rounded to bytes.
		kpg.initialize(384);
		keyPair = kpg.generateKeyPair();
		Assert.assertEquals(384, info.getKeyLength(keyPair.getPublic()));
		kpg.initialize(256);
		keyPair = kpg.generateKeyPair();
		Assert.assertEquals(256, info.getKeyLength(keyPair.getPublic()));
		kpg.initialize(521);
		keyPair = kpg.generateKeyPair();
		Assert.assertEquals(521, info.getKeyLength(keyPair.getPublic()));
		
		// Let's make sure we get back a key length for the BC/EC public key
		kpg = KeyPairGenerator.getInstance("EC", "BC");
		kpg.initialize(192);
		keyPair = kpg.generateKeyPair();
		Assert.assertEquals(192, info.getKeyLength(keyPair.getPublic()));
		kpg.initialize(256);
		keyPair = kpg.generateKeyPair();
		Assert.assertEquals(256, info.getKeyLength(keyPair.getPublic()));
	}
}
