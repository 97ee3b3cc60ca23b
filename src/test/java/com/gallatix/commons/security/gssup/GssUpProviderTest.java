/*
 * Exercises GssUpProviderImpl in its three construction modes: per-target credentials read from an
 * XML file (by classpath: prefix or plain path), one fixed user and password returned for every
 * target, and a mode that propagates the received context and refuses to build tokens. Each mode
 * is checked by reading the InitialContextToken byte fields back as UTF-8 strings. The last test
 * covers the GssUpAuth value type's equals/hashCode contract and its rejection of blank or null
 * user names and passwords.
 */
package com.gallatix.commons.security.gssup;

import com.gallatix.commons.Constants;
import com.gallatix.commons.passwd.Password;

import java.io.FileNotFoundException;

import org.junit.Assert;
import org.junit.Test;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.GSSUP.InitialContextToken;

public class GssUpProviderTest {

	@Test
	public void checkWithXml() throws Exception {
		// The classpath: prefix makes the provider look the XML up as a resource; the second
		// argument becomes the target name placed in every token.
		GssUpProviderImpl provider = new GssUpProviderImpl("classpath:Authentication1.xml", "ADDC_Security");
		Assert.assertEquals("ADDC_Security", provider.getTargetName());
		Assert.assertFalse(provider.isContextPropagated());
		// The argument picks an entry from the XML, which supplies username and password, while
		// target_name always carries the provider's own target name, not the requested key.
		InitialContextToken token = provider.getInitialContextToken("Notary");
		Assert.assertEquals("feed", new String(token.username, Constants.UTF8));
		Assert.assertEquals("ADDC_Security", new String(token.target_name, Constants.UTF8));
		Assert.assertEquals("googlee", new String(token.password, Constants.UTF8));
		
		token = provider.getInitialContextToken("MasterChainWriter");
		Assert.assertEquals("acmecorp", new String(token.username, Constants.UTF8));
		Assert.assertEquals("ADDC_Security", new String(token.target_name, Constants.UTF8));
		Assert.assertEquals("acmecorp", new String(token.password, Constants.UTF8));

		// A key with no entry must fail with NO_PERMISSION whose message names the missing target,
		// rather than return an empty token.
		try {
			provider.getInitialContextToken("Elsewhere");
			Assert.fail();
		} catch (NO_PERMISSION e) {
			Assert.assertEquals("No authentication for target Elsewhere", e.getMessage());
		}
		
		// Same file loaded by a path relative to the working directory, to check the non-classpath
		// branch yields the same configuration.
		provider = new GssUpProviderImpl("src/test/resources/Authentication1.xml", "ADDC_Security");
		Assert.assertEquals("ADDC_Security", provider.getTargetName());
		Assert.assertFalse(provider.isContextPropagated());
	}
	
	@Test
	public void checkBadXmlFile() throws Exception {
		// The two branches report a missing file differently: the classpath lookup builds its own
		// "cannot be found" message, while the plain path passes on the file-open error text.
		try {
			new GssUpProviderImpl("classpath:file.does.not.exist", "ADDC_Security");	
			Assert.fail();
		} catch (FileNotFoundException e) {
			Assert.assertEquals("classpath:file.does.not.exist cannot be found", e.getMessage());
		}
		
		try {
			new GssUpProviderImpl("src/test/resources/file.does.not.exist", "ADDC_Security");	
			Assert.fail();
		} catch (FileNotFoundException e) {
			// This text is the operating system's error as reported by the file stream, so the
			// exact match holds on Unix-like platforms.
			Assert.assertEquals("src/test/resources/file.does.not.exist (No such file or directory)", e.getMessage());
		}
	}
	
	@Test
	public void checkFixed() throws Exception {
		// Arguments are user, password and target name; the fixed credentials are returned
		// whatever key is requested, as the two lookups below show.
		GssUpProviderImpl provider = new GssUpProviderImpl("testuser", "whoopsy", "ADDC_Security");
		Assert.assertEquals("ADDC_Security", provider.getTargetName());
		Assert.assertFalse(provider.isContextPropagated());
		InitialContextToken token = provider.getInitialContextToken("Notary");
		Assert.assertEquals("testuser", new String(token.username, Constants.UTF8));
		Assert.assertEquals("ADDC_Security", new String(token.target_name, Constants.UTF8));
		Assert.assertEquals("whoopsy", new String(token.password, Constants.UTF8));
		
		token = provider.getInitialContextToken("MasterChainWriter");
		Assert.assertEquals("testuser", new String(token.username, Constants.UTF8));
		Assert.assertEquals("ADDC_Security", new String(token.target_name, Constants.UTF8));
		Assert.assertEquals("whoopsy", new String(token.password, Constants.UTF8));
	}
	
	@Test
	public void checkPropatedCtx() throws Exception {
		GssUpProviderImpl provider = new GssUpProviderImpl("ADDC_Security");
		Assert.assertTrue(provider.isContextPropagated());
		Assert.assertEquals("ADDC_Security", provider.getTargetName());
		// In propagation mode no token may be built; the expected INTERNAL carries minor code 0
		// and COMPLETED_NO, meaning the operation did not run.
		try {
			provider.getInitialContextToken("Notary");
			Assert.fail();
		} catch (INTERNAL e) {

			Assert.assertEquals("Policy is to propagate received security context", e.getMessage());
			Assert.assertEquals(0, e.minor);
			Assert.assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
		}
	}
	
	@Test
	public void textAuth() throws Exception {
		// Both objects share one Password instance, so equality here rests only on the user name
		// and password value.
		Password passwd = new Password("password");
		GssUpProviderImpl.GssUpAuth auth1 = new GssUpProviderImpl.GssUpAuth("user", passwd);
		GssUpProviderImpl.GssUpAuth auth2 = new GssUpProviderImpl.GssUpAuth("user", passwd);
		
		// Covers the equals contract: reflexive, symmetric, false for null and for an object of
		// another type, and equal objects hash equally.
		Assert.assertEquals(auth1.hashCode(), auth2.hashCode());
		Assert.assertTrue(auth1.equals(auth2));
		Assert.assertTrue(auth1.equals(auth1));
		Assert.assertTrue(auth2.equals(auth1));
		Assert.assertFalse(auth1.equals(null));
		Assert.assertFalse(auth1.equals(passwd));
		
		// Changing only the user name must change equality and the hash code; the hash assertion
		// relies on these inputs not colliding.
		auth2 = new GssUpProviderImpl.GssUpAuth("user2", passwd);
		Assert.assertNotEquals(auth1.hashCode(), auth2.hashCode());
		Assert.assertFalse(auth1.equals(auth2));
		
		// Same user with different password text must also be unequal, so the password contents
		// take part in equals and hashCode.
		passwd = new Password("passwd");
		auth2 = new GssUpProviderImpl.GssUpAuth("user", passwd);
		Assert.assertNotEquals(auth1.hashCode(), auth2.hashCode());
		Assert.assertFalse(auth1.equals(auth2));
		
		// Every invalid case, null or empty password text, a null Password, an empty or null user,
		// must throw NullPointerException with the same message, even the empty ones.
		passwd = new Password(null);
		try {
			new GssUpProviderImpl.GssUpAuth("user", passwd);
			Assert.fail();
		} catch (NullPointerException e) {
			Assert.assertEquals("Neither the user name nor the password may be blank or null", e.getMessage());
		}
		
		passwd = new Password("");
		try {
			new GssUpProviderImpl.GssUpAuth("user", passwd);
			Assert.fail();
		} catch (NullPointerException e) {
			Assert.assertEquals("Neither the user name nor the password may be blank or null", e.getMessage());
		}
		
		try {
			new GssUpProviderImpl.GssUpAuth("user", null);
			Assert.fail();
		} catch (NullPointerException e) {
			Assert.assertEquals("Neither the user name nor the password may be blank or null", e.getMessage());
		}
		
		// A valid password again, so the last two cases isolate the user name check.
		passwd = new Password("password");
		try {
			new GssUpProviderImpl.GssUpAuth("", passwd);
			Assert.fail();
		} catch (NullPointerException e) {
			Assert.assertEquals("Neither the user name nor the password may be blank or null", e.getMessage());
		}
		
		try {
			new GssUpProviderImpl.GssUpAuth(null, passwd);
			Assert.fail();
		} catch (NullPointerException e) {
			Assert.assertEquals("Neither the user name nor the password may be blank or null", e.getMessage());
		}
	}
	
}
