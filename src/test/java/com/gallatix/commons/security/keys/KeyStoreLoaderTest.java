/*
 * Tests KeyStoreLoader, which opens a key store from a filesystem path or a classpath: resource,
 * optionally with an explicit store type and provider and a callback handler that supplies the
 * password. The constructors do all the loading, so each failure case is asserted through the
 * exception and message a constructor throws. The before method resets a shared handler to the
 * correct password, and one test then changes it to force a wrong-password failure. The last test
 * stubs the static KeyStore.getInstance through PowerMock to simulate a PKCS11 store given a null
 * location.
 */
package com.gallatix.commons.security.keys;

import com.gallatix.commons.security.callbacks.SimplePasswordCallbackHandler;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * The PowerMock runner serves the static mock in the last test; javax.management classes are left
 * to the system class loader to avoid class-loading clashes under PowerMock's loader.
 */
@RunWith(PowerMockRunner.class)
@PowerMockIgnore("javax.management.*")
public class KeyStoreLoaderTest {

	private SimplePasswordCallbackHandler callback;
	
	@Before
	public void before() throws Exception {
		// Recreated before each test so a password changed in one test cannot carry over into
		// another.
		callback = new SimplePasswordCallbackHandler();
		callback.setPassword("acmecorp");
	}
	
	@Test
	public void checkCtorsFile() throws Exception {
		// With no type given the loader uses KeyStore.getDefaultType(), as the type assertion
		// shows.
		KeyStoreLoader loader = new KeyStoreLoader("src/test/resources/unit_test.jks");
		Assert.assertNotNull(loader);
		Assert.assertTrue(loader.containsAlias("receiver"));
		Assert.assertNotNull(loader.getKeyStore());
		Assert.assertEquals(KeyStore.getDefaultType(), loader.getKeyStore().getType());

		loader = new KeyStoreLoader("src/test/resources/unit_test.jks", "JKS", "SUN");
		Assert.assertNotNull(loader);
		Assert.assertTrue(loader.containsAlias("receiver"));
		Assert.assertNotNull(loader.getKeyStore());
		Assert.assertEquals("JKS", loader.getKeyStore().getType());
		
		loader = new KeyStoreLoader("src/test/resources/unit_test.jks", callback);
		Assert.assertNotNull(loader);
		Assert.assertTrue(loader.containsAlias("receiver"));
		Assert.assertNotNull(loader.getKeyStore());
		Assert.assertEquals(KeyStore.getDefaultType(), loader.getKeyStore().getType());

		loader = new KeyStoreLoader("src/test/resources/unit_test.jks", "JKS", "SUN", callback);
		Assert.assertNotNull(loader);
		Assert.assertTrue(loader.containsAlias("receiver"));
		Assert.assertNotNull(loader.getKeyStore());
		Assert.assertEquals("JKS", loader.getKeyStore().getType());
		
		// A null provider lets the JDK choose any installed provider offering PKCS12.
		loader = new KeyStoreLoader("src/test/resources/unit_test.p12", "PKCS12", null, callback);
		Assert.assertNotNull(loader);
		Assert.assertTrue(loader.containsAlias("receiver"));
		Assert.assertNotNull(loader.getKeyStore());
		Assert.assertEquals("PKCS12", loader.getKeyStore().getType());
	}
	
	@Test
	public void checkCtorsClasspath() throws Exception {
		KeyStoreLoader loader = new KeyStoreLoader("classpath:unit_test.jks");
		Assert.assertNotNull(loader);
		Assert.assertTrue(loader.containsAlias("receiver"));
		Assert.assertNotNull(loader.getKeyStore());
		Assert.assertEquals(KeyStore.getDefaultType(), loader.getKeyStore().getType());

		loader = new KeyStoreLoader("classpath:unit_test.jks", "JKS", "SUN");
		Assert.assertNotNull(loader);
		Assert.assertTrue(loader.containsAlias("receiver"));
		Assert.assertNotNull(loader.getKeyStore());
		Assert.assertEquals("JKS", loader.getKeyStore().getType());
		
		loader = new KeyStoreLoader("classpath:unit_test.jks", callback);
		Assert.assertNotNull(loader);
		Assert.assertTrue(loader.containsAlias("receiver"));
		Assert.assertNotNull(loader.getKeyStore());
		Assert.assertEquals(KeyStore.getDefaultType(), loader.getKeyStore().getType());

		loader = new KeyStoreLoader("classpath:unit_test.jks", "JKS", "SUN", callback);
		Assert.assertNotNull(loader);
		Assert.assertTrue(loader.containsAlias("receiver"));
		Assert.assertNotNull(loader.getKeyStore());
		Assert.assertEquals("JKS", loader.getKeyStore().getType());
		
		loader = new KeyStoreLoader("classpath:unit_test.p12", "PKCS12", null, callback);
		Assert.assertNotNull(loader);
		Assert.assertTrue(loader.containsAlias("receiver"));
		Assert.assertNotNull(loader.getKeyStore());
		Assert.assertEquals("PKCS12", loader.getKeyStore().getType());

		// A leading slash after the classpath: prefix must resolve to the same resource.
		loader = new KeyStoreLoader("classpath:/unit_test.jks", callback);
		Assert.assertTrue(loader.containsAlias("receiver"));
	}
	
	@Test
	public void checkInvalidProviderOrType() throws Exception {
		try {
			// An unregistered provider name surfaces as the JDK's NoSuchProviderException.
			new KeyStoreLoader("classpath:unit_test.jks", "JKS", "NoProvider", callback);
			Assert.fail();
		} catch (NoSuchProviderException e) {
			Assert.assertEquals("no such provider: NoProvider", e.getMessage());
		}
		
		try {
			// SunJCE is installed but offers no PKCS12 store, so the lookup fails with
			// KeyStoreException instead of NoSuchProviderException.
			new KeyStoreLoader("classpath:unit_test.p12", "PKCS12", "SunJCE", callback);
			Assert.fail();
		} catch (KeyStoreException e) {
			Assert.assertEquals("PKCS12 not found", e.getMessage());
		}
	}
	
	@Test
	public void testLoadNotStore() throws Exception {
		try {
			// A properties file is not a key store, so parsing it as JKS fails with an
			// IOException.
			new KeyStoreLoader("target/test-classes/keys.properties", "JKS", null);
			Assert.fail();
		} catch (IOException e) {
			Assert.assertEquals("Invalid keystore format", e.getMessage());
		}
		
		try {
			// The loader treats a store with no entries as an error; the lowercase type still
			// resolves because JCA type names are matched without regard to case.
			new KeyStoreLoader("classpath:empty.jks", "jks", null, callback);
			Assert.fail();
		} catch (KeyStoreException e) {
			Assert.assertEquals("The keystore is empty", e.getMessage());
		}
	}
	
	@Test
	public void testLoadWrongPasswd() throws Exception {
		// Overrides the password set in before; the failed integrity check is reported as an
		// IOException.
		callback.setPassword("wrong");
		 
		try {
			new KeyStoreLoader("classpath:unit_test.jks", callback);
			Assert.fail();
		} catch (IOException e) {
			Assert.assertEquals("Keystore was tampered with, or password was incorrect", e.getMessage());
		}
	}
	
	@Test
	public void testLoadNoFileOrResource() throws Exception {
		try {
			// Only the end of the message is checked because its beginning varies with the working
			// directory.
			new KeyStoreLoader("target/file.not.there");
			Assert.fail();
		} catch (IOException e) {
			Assert.assertTrue(e.getMessage().endsWith("/target/file.not.there does not exist"));
		}

		try {
			new KeyStoreLoader("classpath:file.not.there");
			Assert.fail();
		} catch (IOException e) {
			// The classpath branch reports the resource name without its prefix.
			Assert.assertEquals("Resource file.not.there cannot be found", e.getMessage());
		}
	}
	
	@Test
	public void checkMethods() throws Exception {
		
		KeyStoreLoader loader = new KeyStoreLoader("classpath:unit_test.jks", "JKS", null, callback);
		// getPassword returns the characters the handler supplied.
		Assert.assertTrue(Arrays.equals("acmecorp".toCharArray(), loader.getPassword()));
		Assert.assertTrue(loader.containsAlias("financials"));
		Assert.assertFalse(loader.containsAlias("fananceels"));
		// A null alias yields false rather than an exception.
		Assert.assertFalse(loader.containsAlias(null));
		
		loader = new KeyStoreLoader("classpath:unit_test.jks");
		// Without a handler the password is an empty array, not null.
		Assert.assertEquals(0, loader.getPassword().length);
	}
	
	/**
	 * KeyStoreLoader is prepared as well because PowerMock intercepts a system class's static
	 * method by rewriting the class that calls it.
	 */
	@PrepareForTest({KeyStore.class, KeyStoreLoader.class})
	@Test
	public void checkPkcs11() throws Exception {
		PowerMockito.mockStatic(KeyStore.class);
		KeyStore store = PowerMockito.mock(KeyStore.class);
		// Matchers.matches takes a regular expression; only the PKCS11 type is stubbed, and any
		// other type returns the mock default of null.
		PowerMockito.when(KeyStore.getInstance(Matchers.matches("PKCS11"))).thenReturn(store);
		Vector<String> aliases = new Vector<String>();
		aliases.add("auditor");
		aliases.add("notary");
		// Only "auditor" is stubbed as present, and aliases returns a two-element enumeration so
		// the store reports entries.
		PowerMockito.when(store.containsAlias(Matchers.matches("auditor"))).thenReturn(true);
		PowerMockito.when(store.aliases()).thenReturn(aliases.elements());
		PowerMockito.when(store.getType()).thenReturn("PKCS11");
		
		// A null location with type PKCS11 is accepted here, with the stubbed store standing in
		// for whatever getInstance would return.
		KeyStoreLoader loader = new KeyStoreLoader(null, "PKCS11", null, callback);
		Assert.assertNotNull(loader);
		Assert.assertNotNull(loader.getKeyStore());
		Assert.assertTrue(loader.containsAlias("auditor"));
		Assert.assertEquals("PKCS11", loader.getKeyStore().getType());
	}
}
