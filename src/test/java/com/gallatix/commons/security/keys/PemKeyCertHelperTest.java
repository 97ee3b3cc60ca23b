/*
 * Round-trips a private key and a certificate chain through PEM files with PemKeyCertHelper,
 * taking both from one entry of a JCEKS store loaded from the class path. It also checks the error
 * given for a class path resource that does not exist.
 */
package com.gallatix.commons.security.keys;

import com.gallatix.commons.security.callbacks.SimplePasswordCallbackHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PemKeyCertHelperTest {

	private static final String PASSWORD = "Mog#77gLi";

	/**
	 * Static so that the store is loaded once for the whole class in beforeClass, not once per
	 * test.
	 */
	private static KeyStore keyStore;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PemKeyCertHelper helper = PemKeyCertHelper.getInstance();

	@BeforeClass
	public static void beforeClass() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		SimplePasswordCallbackHandler callbackHandler = new SimplePasswordCallbackHandler();
		callbackHandler.setPassword(PASSWORD);
		// The store is read from the class path as JCEKS with the SunJCE provider; the same
		// password opens both the store and the key entry used below.
		keyStore = new KeyStoreLoader("classpath:hostTls.jceks", "JCEKS", "SunJCE", callbackHandler).getKeyStore();
	}

	@Test
	public void checkPrivateKey() throws Exception {
		PrivateKey key = (PrivateKey) keyStore.getKey("vulcan", PASSWORD.toCharArray());
		File file = folder.newFile("vulcan.key");
		// The key is written under its own passphrase, and reading it back needs that same
		// passphrase; equal encoded bytes show the key came through unchanged.
		Assert.assertTrue(helper.writePrivateKeyToPEM(file.getPath(), key, "s3cret") > 0);
		PrivateKey read = helper.readPrivateKeyFromPEM(file.getPath(), "s3cret");
		Assert.assertArrayEquals(key.getEncoded(), read.getEncoded());
	}

	@Test
	public void checkCertificateChain() throws Exception {
		Certificate[] chain = keyStore.getCertificateChain("vulcan");
		File file = folder.newFile("vulcan.pem");
		Assert.assertTrue(helper.writeX509CertChainToPEM(file.getPath(), chain) > 0);
		// The whole chain must read back equal and in the same order, and reading a single
		// certificate from that file must give the first one.
		Assert.assertArrayEquals(chain, helper.readX509CertChainFromPEM(file.getPath()));
		Assert.assertEquals(chain[0], helper.readX509Certificate(file.getPath()));
	}

	@Test
	public void checkMissingResource() throws Exception {
		try {
			// The classpath: prefix sends the lookup to the class path, and a missing resource
			// must fail with FileNotFoundException and this message.
			helper.readX509Certificate("classpath:not.there.pem");
			Assert.fail();
		} catch (FileNotFoundException e) {
			Assert.assertEquals("not.there.pem not found on classpath", e.getMessage());
		}
	}
}
