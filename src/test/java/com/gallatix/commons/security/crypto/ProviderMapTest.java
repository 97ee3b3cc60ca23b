/*
 * Checks that ProviderMap resolves algorithm names to installed JCA providers when built in each
 * of three ways: with no arguments, from a classpath resource, or from a Properties object whose
 * keys are algorithm names and whose values are provider names. All lookups go through
 * getProvider, and getProviders exposes the whole mapping. Names that have no entry, or whose
 * provider is not installed, come back as null rather than throwing. The last test shows that
 * equals and hashCode depend on the mapping's contents and not on where it was loaded from.
 */
package com.gallatix.commons.security.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.Provider;
import java.security.Security;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProviderMapTest {
	private static final String PROVIDER_NAME = "BC";

	/**
	 * Runs once before all tests, so that the name "BC" can be resolved by every test below;
	 * without the BouncyCastle registration, every expected "BC" lookup would fail.
	 */
	@BeforeClass
	public static void beforeClass() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
	}
	@Test
	public void checkDefCtor() throws Exception {
		ProviderMap pMap = new ProviderMap();
		Map<String, Provider> map = pMap.getProviders();
		assertNotNull(map);
		assertTrue(map.isEmpty());
		// A default-built map holds no entries, so even algorithms that the installed providers
		// support yield null instead of a default provider.
		assertNull(pMap.getProvider("HmacSHA256"));
		assertNull(pMap.getProvider("SHA256withRSA"));
		assertNull(pMap.getProvider("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING"));
		assertNull(pMap.getProvider("SHA1PRNG"));
		assertNull(pMap.getProvider("AES"));
		assertNull(pMap.getProvider("AES/CBC/PKCS5Padding"));
		assertNull(pMap.getProvider("SHA-256"));
		assertNull(pMap.getProvider("PKIX"));
	}
	@Test
	public void checkFileCtor() throws Exception {
		// The classpath: prefix makes the constructor read the mappings from a test resource.
		ProviderMap pMap = new ProviderMap("classpath:provider.properties");
		Map<String, Provider> map = pMap.getProviders();
		assertNotNull(map);
		assertFalse(map.isEmpty());
		// The resource maps HmacSHA256, AES, AES/CBC/PKCS5Padding, SHA-256 and PKIX to "BC"; the
		// three algorithms it leaves out resolve to null.
		assertEquals(PROVIDER_NAME, pMap.getProvider("HmacSHA256").getName());
		assertNull(pMap.getProvider("SHA256withRSA"));
		assertNull(pMap.getProvider("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING"));
		assertNull(pMap.getProvider("SHA1PRNG"));
		assertEquals(PROVIDER_NAME, pMap.getProvider("AES").getName());
		assertEquals(PROVIDER_NAME, pMap.getProvider("AES/CBC/PKCS5Padding").getName());
		assertEquals(PROVIDER_NAME, pMap.getProvider("SHA-256").getName());
		assertEquals(PROVIDER_NAME, pMap.getProvider("PKIX").getName());
	}
	@Test
	public void checkNoFileCtor() throws Exception {
		// A resource that does not exist does not make the constructor throw; the map is simply
		// left empty.
		ProviderMap pMap = new ProviderMap("classpath:file.does.not.exist");
		Map<String, Provider> map = pMap.getProviders();
		assertNotNull(map);
		assertTrue(map.isEmpty());
		assertNull(pMap.getProvider("HmacSHA256"));
		assertNull(pMap.getProvider("SHA256withRSA"));
		assertNull(pMap.getProvider("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING"));
		assertNull(pMap.getProvider("SHA1PRNG"));
		assertNull(pMap.getProvider("AES"));
		assertNull(pMap.getProvider("AES/CBC/PKCS5Padding"));
		assertNull(pMap.getProvider("SHA-256"));
		assertNull(pMap.getProvider("PKIX"));
	}
	@Test
	public void checkPropsCtor() throws Exception {
		Properties props = new Properties();
		props.setProperty("HmacSHA256", PROVIDER_NAME);
		props.setProperty("AES", PROVIDER_NAME);
		props.setProperty("AES/CBC/PKCS5Padding", PROVIDER_NAME);
		ProviderMap pMap = new ProviderMap(props);
		Map<String, Provider> map = pMap.getProviders();
		assertNotNull(map);
		assertFalse(map.isEmpty());
		assertEquals(PROVIDER_NAME, pMap.getProvider("HmacSHA256").getName());
		assertNull(pMap.getProvider("SHA256withRSA"));
		assertNull(pMap.getProvider("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING"));
		assertNull(pMap.getProvider("SHA1PRNG"));
		assertEquals(PROVIDER_NAME, pMap.getProvider("AES").getName());
		assertEquals(PROVIDER_NAME, pMap.getProvider("AES/CBC/PKCS5Padding").getName());
	}
	@Test
	public void checkPropsCtorInexistantprovider() throws Exception {
		Properties props = new Properties();
		props.setProperty("HmacSHA256", PROVIDER_NAME);
		props.setProperty("AES", PROVIDER_NAME);
		props.setProperty("AES/CBC/PKCS5Padding", PROVIDER_NAME);
		// "SUN" and "SunRsaSign" are providers the JDK installs by default, so these two entries
		// resolve even though this class never registers them.
		props.setProperty("SHA1PRNG", "SUN");
		props.setProperty("SHA256withRSA", "SunRsaSign");
		// No provider with this name is installed, so the entry is left out and getProvider
		// returns null for SHA-256 further down, while the other entries still load.
		props.setProperty("SHA-256", "GobbleDeGook");
		ProviderMap pMap = new ProviderMap(props);
		Map<String, Provider> map = pMap.getProviders();
		assertNotNull(map);
		assertFalse(map.isEmpty());
		assertEquals(PROVIDER_NAME, pMap.getProvider("HmacSHA256").getName());
		assertEquals("SunRsaSign", pMap.getProvider("SHA256withRSA").getName());
		assertNull(pMap.getProvider("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING"));
		assertEquals("SUN", pMap.getProvider("SHA1PRNG").getName());
		assertEquals(PROVIDER_NAME, pMap.getProvider("AES").getName());
		assertEquals(PROVIDER_NAME, pMap.getProvider("AES/CBC/PKCS5Padding").getName());
		assertNull(pMap.getProvider("SHA-256"));
	}
	@Test
	public void checkHashEquals() throws Exception {
		ProviderMap pMap1 = new ProviderMap();
		ProviderMap pMap2 = new ProviderMap();
		assertEquals(pMap1.hashCode(), pMap2.hashCode());
		assertTrue(pMap1.equals(pMap2));
		assertTrue(pMap1.equals(pMap1));
		assertFalse(pMap1.equals(null));
		assertFalse(pMap1.equals("gobbledegook"));
		// The string form prints the backing map, which shows as {} when no entries are present.
		assertEquals("ProviderMap [providers={}]", pMap1.toString());
		pMap2 = new ProviderMap("classpath:provider.properties");
		assertFalse(pMap1.equals(pMap2));
		assertNotEquals(pMap1.hashCode(), pMap2.hashCode());
		Properties props = new Properties();
		props.setProperty("HmacSHA256", PROVIDER_NAME);
		props.setProperty("AES", PROVIDER_NAME);
		props.setProperty("AES/CBC/PKCS5Padding", PROVIDER_NAME);
		props.setProperty("SHA-256", PROVIDER_NAME);
		props.setProperty("PKIX", PROVIDER_NAME);
		// These five entries are the ones the resource was shown to resolve above, so a map built
		// from Properties compares equal to the file-loaded one, and both give the same hash.
		pMap1 = new ProviderMap(props);
		assertTrue(pMap1.equals(pMap2));
		assertEquals(pMap1.hashCode(), pMap2.hashCode());
	}
}
