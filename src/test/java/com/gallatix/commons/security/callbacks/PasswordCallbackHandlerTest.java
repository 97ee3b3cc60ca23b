/*
 * Tests the password callback handlers by giving each one a single PasswordCallback and reading
 * back the password it sets. The file handler is tried on a line with trailing whitespace, on an
 * empty file, and on an enc: value with delete-after-read set. The simple handler is tried on an
 * enc: value that is not Base64, and the console handler where no console is attached.
 */
package com.gallatix.commons.security.callbacks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PasswordCallbackHandlerTest {

	/** "the password", encrypted with the README's openssl recipe. */
	private static final String ENCRYPTED = "enc:BJvbcHQqm5rzbWACY3kYhEje3aAucZOSuGRCUnz1VbU=";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The handler receives a one-element array and must set the password on that same callback,
	 * which is then read back as a String.
	 */
	private static String handOver(CallbackHandler handler) throws Exception {
		PasswordCallback callback = new PasswordCallback("Password:", false);
		handler.handle(new Callback[] { callback });
		return new String(callback.getPassword());
	}

	private static FilePasswordCallbackHandler fileHandler(File file) {
		FilePasswordCallbackHandler handler = new FilePasswordCallbackHandler();
		handler.setPasswordFileName(file.getPath());
		return handler;
	}

	@Test
	public void checkPasswordFile() throws Exception {
		File file = folder.newFile();
		// The trailing space and newline must be dropped from the password, and the file must stay
		// in place when delete-after-read is not set.
		Files.writeString(file.toPath(), "acmecorp \n");
		Assert.assertEquals("acmecorp", handOver(fileHandler(file)));
		Assert.assertTrue(file.exists());

		// An empty file yields an empty password rather than an error.
		Files.writeString(file.toPath(), "");
		Assert.assertEquals("", handOver(fileHandler(file)));

		Files.writeString(file.toPath(), ENCRYPTED + "\n");
		FilePasswordCallbackHandler handler = fileHandler(file);
		// With delete-after-read set, the handler both decrypts the enc: value and removes the
		// file once it has been read.
		handler.setDeleteAfterRead(true);
		Assert.assertEquals("the password", handOver(handler));
		Assert.assertFalse(file.exists());
	}

	@Test
	public void checkInvalidEncryptedPassword() throws Exception {
		SimplePasswordCallbackHandler handler = new SimplePasswordCallbackHandler();
		// The space and "!" are outside the Base64 alphabet, so decryption fails, and the handler
		// must report this as an IOException naming the value.
		handler.setPassword("enc:not base64!");
		try {
			handOver(handler);
			Assert.fail();
		} catch (IOException e) {
			Assert.assertEquals("Invalid password enc:not base64!", e.getMessage());
		}
	}

	@Test
	public void checkNoConsole() throws Exception {
		// Expects the test to run without a console attached, so the handler aborts with an
		// IOException instead of prompting.
		try {
			handOver(new ConsolePasswordCallbackHandler());
			Assert.fail();
		} catch (IOException e) {
			Assert.assertEquals("There is no console available to read the password from, aborting.", e.getMessage());
		}
	}
}
