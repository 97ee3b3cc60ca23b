package com.gallatix.commons.security.keys;

import com.gallatix.commons.Constants;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.util.io.pem.PemObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to help add support for reading X509 Keys/Certificates from PEM files.
 * 
 */
public final class PemKeyCertHelper {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(PemKeyCertHelper.class);

	/**
	 * Singleton instance of the class.
	 */
	private static final PemKeyCertHelper INSTANCE = new PemKeyCertHelper();

	/**
	 * Retrieve a singleton instance of this class.
	 * 
	 * @return Instance.
	 */
	public static PemKeyCertHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * Hide the constructor.
	 */
	private PemKeyCertHelper() {
		// not used
	}

	/**
	 * Convert the array of certificates to an array of X509Certificates.
	 * 
	 * @param certs
	 *            Array of certificates to convert.
	 * @return Array of X509Certificates.
	 */
	public X509Certificate[] convertToX509(final Certificate[] certs) {
		// The result has the same length and order as certs. A null element stays null, and an
		// element that is not an X509Certificate throws ClassCastException here, before anything
		// is written.
		X509Certificate[] certChain = new X509Certificate[certs.length];
		for (int i = 0; i < certChain.length; i++) {
			certChain[i] = (X509Certificate) certs[i];
		}
		return certChain;
	}

	/**
	 * Read X509 Certificate from the file specified (a "classpath:" prefix reads it from the classpath).
	 * 
	 * @param fileName
	 *            Filename to read the PEM encoded certificate from.
	 * @return X509Certificate or null if there was a problem reading/parsing the certificate.
	 * @throws IOException
	 *             Error reading file.
	 */
	public X509Certificate readX509Certificate(final String fileName) throws IOException {
		// Only an exact lower-case "classpath:" prefix is stripped. The rest is looked up through
		// the system class loader, so resource names take no leading slash.
		if (fileName.startsWith("classpath:")) {
			String fname = fileName.substring("classpath:".length());
			try (InputStream stream = ClassLoader.getSystemClassLoader().getResourceAsStream(fname)) {
				// A missing resource becomes FileNotFoundException, so callers see the same
				// exception type as for a missing file on disk.
				if (stream == null) {
					throw new FileNotFoundException(fname + " not found on classpath");
				}
				return readX509Certificate(stream);
			}
		} else {
			return readX509Certificate(new File(fileName));
		}
	}
	
	/**
	 * Read X509 Certificate from the file specified.
	 * 
	 * @param file
	 *            File to read the PEM encoded certificate from.
	 * @return X509Certificate or null if there was a problem reading/parsing the certificate.
	 * @throws IOException
	 *             Error reading file.
	 */
	public X509Certificate readX509Certificate(final File file) throws IOException {
		try (FileInputStream stream = new FileInputStream(file)) {
			return readX509Certificate(stream);
		}
	}

	/**
	 * Read X509 Certificate from the InputStream specified.
	 * 
	 * @param inStream
	 *            Input stream to read the PEM encoded certificate from.
	 * @return X509Certificate or null if there was a problem reading/parsing the certificate.
	 */
	public X509Certificate readX509Certificate(final InputStream inStream) {
		CertificateFactory certFactory = null;
		X509Certificate cert = null;
		try {
			// The "SUN" provider is named explicitly. If it is absent, or the data does not parse,
			// the exception is only logged and null is returned. Only the first certificate in the
			// stream is read, and inStream is left open for the caller.
			certFactory = CertificateFactory.getInstance("X.509", "SUN");
			cert = (X509Certificate) certFactory.generateCertificate(inStream);
		} catch (CertificateException | NoSuchProviderException e) {
			LOGGER.warn("Unexpected exception", e);
		}
		return cert;
	}

	/**
	 * Read certificate chain from the file specified in PEM format.
	 * 
	 * @param fileName
	 *            Filename to read from.
	 * @return Array of X509Certificates or an empty array (never null).
	 * @throws IOException
	 *             Error reading file.
	 */
	public X509Certificate[] readX509CertChainFromPEM(final String fileName) throws IOException {
		if (fileName.startsWith("classpath:")) {
			String fname = fileName.substring("classpath:".length());
			try (InputStream stream = ClassLoader.getSystemClassLoader().getResourceAsStream(fname)) {
				if (stream == null) {
					throw new FileNotFoundException(fname + " not found on classpath");
				}
				return readX509CertChainFromPEM(stream);
			}
		} else {
			return readX509CertChainFromPEM(new File(fileName));
		}
	}
	
	/**
	 * Read certificate chain from the file specified in PEM format.
	 * 
	 * @param file
	 *            File to read from.
	 * @return Array of X509Certificates or an empty array (never null).
	 * @throws IOException
	 *             Error reading file.
	 */
	public X509Certificate[] readX509CertChainFromPEM(final File file) throws IOException {
		try (FileInputStream stream = new FileInputStream(file)) {
			return readX509CertChainFromPEM(stream);
		}
	}
	
	/**
	 * Read certificate chain from the InputStream specified in PEM format.
	 * 
	 * @param inStream
	 *            Input stream to read from.
	 * @return Array of X509Certificates or an empty array (never null).
	 */
	public X509Certificate[] readX509CertChainFromPEM(final InputStream inStream) {
		List<X509Certificate> certs = new ArrayList<>();
		Object object = null;
		try {
			// This uses the default provider, not "SUN" as in the single-certificate reader.
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// Closing the parser also closes inStream, so the caller's stream cannot be reused
			// after this call.
			try (PEMParser pemParser = new PEMParser(new BufferedReader(new InputStreamReader(inStream)))) {

				// Every PEM object is read in order. Non-certificate objects such as keys are
				// skipped. A parse error stops the loop, and the certificates gathered before it
				// are still returned.
				while ((object = pemParser.readObject()) != null) {
					if (object instanceof X509CertificateHolder) {
						X509CertificateHolder holder = (X509CertificateHolder) object;
						ByteArrayInputStream bais = new ByteArrayInputStream(holder.getEncoded());
						certs.add((X509Certificate) cf.generateCertificate(bais));
					}
				}
			} catch (IOException | CertificateException e) {
				LOGGER.warn("Error opening PEM Reader.", e);
			}
		} catch (CertificateException ex) {
			LOGGER.error("failed to create certificate generator", ex);
		}
		// Returns an empty array, never null, when nothing was found or the factory could not be
		// created.
		return certs.toArray(new X509Certificate[0]);
	}

	/**
	 * Read a private key from a PEM encoded file.
	 * 
	 * @param fileName
	 *            Filename to read from.
	 * @param passwd
	 *            The password to decrypt the private key.
	 * @return Read private key or null.
	 * @throws GeneralSecurityException
	 *             Problem reading the private key.
	 * @throws IOException
	 *             Error reading file.
	 */

	public PrivateKey readPrivateKeyFromPEM(final String fileName, final String passwd) throws GeneralSecurityException,
	IOException {
		// read the private key (PKCS8 Encoding)
		if (fileName.startsWith("classpath:")) {
			String fname = fileName.substring("classpath:".length());
			try (InputStream stream = ClassLoader.getSystemClassLoader().getResourceAsStream(fname)) {
				if (stream == null) {
					throw new FileNotFoundException(fname + " not found on classpath");
				}
				return readPrivateKeyFromPEM(stream, passwd);
			}
		} else {
			return readPrivateKeyFromPEM(new File(fileName), passwd);
		}
	}
	
	/**
	 * Read a private key from a PEM encoded file.
	 * 
	 * @param file
	 *            File to read from.
	 * @param passwd
	 *            The password to decrypt the private key.
	 * @return Read private key or null.
	 * @throws GeneralSecurityException
	 *             Problem reading the private key.
	 * @throws IOException
	 *             Error reading file.
	 */
	public PrivateKey readPrivateKeyFromPEM(final File file, final String passwd) throws GeneralSecurityException,
			IOException {
		// read the private key (PKCS8 Encoding)
		try (FileInputStream stream = new FileInputStream(file)) {
			return readPrivateKeyFromPEM(stream, passwd);
		}
	}
	
	/**
	 * Read a private key from a PEM encoded InputStream.
	 * 
	 * @param inStream
	 *            Input stream to read from.
	 * @param passwd
	 *            The password to decrypt the private key.
	 * @return Read private key or null.
	 * @throws GeneralSecurityException
	 *             Problem reading the private key.
	 * @throws IOException
	 *             Error reading the stream.
	 */
	public PrivateKey readPrivateKeyFromPEM(final InputStream inStream, final String passwd)
			throws GeneralSecurityException, IOException {
		// read the private key (PKCS8 Encoding)
		JceOpenSSLPKCS8DecryptorProviderBuilder builder = new JceOpenSSLPKCS8DecryptorProviderBuilder();
		// Requires a provider registered under the name "BC". Nothing in this class registers it.
		builder.setProvider("BC");
		InputDecryptorProvider decryptorProvider;
		try {
			// passwd must be non-null even if the input is not encrypted, because the decryptor is
			// built before anything is read.
			decryptorProvider = builder.build(passwd.toCharArray());
		} catch (OperatorCreationException e) {
			LOGGER.error("Problem creating decryptor", e);
			throw new GeneralSecurityException("Problem creating decryptor", e);
		}

		// Closing the reader also closes inStream.
		try (PEMParser reader = new PEMParser(new BufferedReader(new InputStreamReader(inStream)))) {
			// Only the first PEM object is examined. An empty stream, or a first object that is
			// not an encrypted PKCS8 key (for example an unencrypted key block), falls through to
			// the null return.
			Object object = reader.readObject();
			if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
				PKCS8EncryptedPrivateKeyInfo encKeyInfo = (PKCS8EncryptedPrivateKeyInfo) object;
				// A wrong password shows up as PKCSException. It is logged below and turned into a
				// null return, not thrown.
				PrivateKeyInfo keyInfo = encKeyInfo.decryptPrivateKeyInfo(decryptorProvider);
				// The KeyFactory is looked up by the key's algorithm OID string, so one path
				// serves any key type that BC registers under its OID.
				KeyFactory keyFactory = KeyFactory.getInstance(keyInfo.getPrivateKeyAlgorithm().getAlgorithm().getId(),
						"BC");
				return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyInfo.getEncoded()));
			}
		} catch (PKCSException e) {
			LOGGER.error("", e);
		}
		// Reached when the first object is not an encrypted PKCS8 key or decryption failed.
		return null;
	}

	/**
	 * Write Private key to a PEM encoded file.
	 * 
	 * @param fileName
	 *            Filename to write to.
	 * @param key
	 *            Private key to write.
	 * @param passwd
	 *            The password to encrypt the private key.
	 * @return Number of bytes written to the file.
	 * @throws GeneralSecurityException
	 *             Issue with certificate(s).
	 * @throws IOException
	 *             Error writing file.
	 */
	public int writePrivateKeyToPEM(final String fileName, final PrivateKey key, final String passwd)
			throws GeneralSecurityException, IOException {
		// Unlike the readers, there is no "classpath:" handling here. fileName is always a
		// filesystem path.
		return writePrivateKeyToPEM(new File(fileName), key, passwd);
	}
	
	/**
	 * Write Private key to a PEM encoded file.
	 * 
	 * @param file
	 *            File to write to.
	 * @param key
	 *            Private key to write.
	 * @param passwd
	 *            The password to encrypt the private key.
	 * @return Number of bytes written to the file.
	 * @throws GeneralSecurityException
	 *             Issue with certificate(s).
	 * @throws IOException
	 *             Error writing file.
	 */
	public int writePrivateKeyToPEM(final File file, final PrivateKey key, final String passwd)
			throws GeneralSecurityException, IOException {
		// write the private key
		try (FileOutputStream stream = new FileOutputStream(file)) {
			// FileOutputStream truncates an existing file before writing.
			return writePrivateKeyToPEM(stream, key, passwd);
		}
	}
	
	/**
	 * Write Private key to a PEM encoded file.
	 * 
	 * @param outStream
	 *            OutputStream to write to.
	 * @param key
	 *            Private key to write.
	 * @param passwd
	 *            The password to encrypt the private key.
	 * @return Number of bytes written to the file.
	 * @throws GeneralSecurityException
	 *             Issue with certificate(s).
	 * @throws IOException
	 *             Error writing file.
	 */
	public int writePrivateKeyToPEM(final OutputStream outStream, final PrivateKey key, final String passwd)
			throws GeneralSecurityException, IOException {
		// Writes an encrypted PKCS8 block, the only form readPrivateKeyFromPEM accepts, so output
		// from here can be read back with the same password.
		JceOpenSSLPKCS8EncryptorBuilder encryptorBuilder = new JceOpenSSLPKCS8EncryptorBuilder(
				PKCS8Generator.PBE_SHA1_3DES);
		// Supplies the randomness used for the encryption salt, so writing the same key twice
		// gives different output.
		encryptorBuilder.setRandom(new SecureRandom());
		encryptorBuilder.setPasssword(passwd.toCharArray());
		OutputEncryptor oe = null;
		try {
			oe = encryptorBuilder.build();
		} catch (OperatorCreationException e) {
			LOGGER.error(e.getMessage(), e);
			throw new GeneralSecurityException(e.getMessage(), e);
		}
		JcaPKCS8Generator generator = new JcaPKCS8Generator(key, oe);
		// Closing the writer also closes outStream. This differs from the certificate chain
		// writer, which leaves the caller's stream open.
		try (JcaPEMWriter writer = new JcaPEMWriter(new OutputStreamWriter(outStream, Constants.UTF8))) {
			PemObject pemObject = generator.generate();
			writer.writeObject(pemObject);
			writer.flush();
			// The count is computed from the PEM object rather than measured. PEM is ASCII, so
			// under UTF-8 the character count equals the byte count.
			return writer.getOutputSize(pemObject);
		}
	}
	
	/**
	 * Write certificate chain to PEM encoded file.
	 * 
	 * @param fileName
	 *            The file name to write to.
	 * @param certs
	 *            Array of certificates.
	 * @return Number of bytes written to the file.
	 * @throws IOException
	 *             Problem writing to the file.
	 */
	public int writeX509CertChainToPEM(final String fileName, final Certificate[] certs)
			throws IOException {
			// Like the private key writer, fileName is always a plain filesystem path; there is no
			// "classpath:" prefix here.
			return writeX509CertChainToPEM(new File(fileName), certs);
	}
	
	/**
	 * Write certificate chain to PEM encoded file.
	 * 
	 * @param file
	 *            The file to write to.
	 * @param certs
	 *            Array of certificates.
	 * @return Number of bytes written to the file.
	 * @throws IOException
	 *             Problem writing to the file.
	 */
	public int writeX509CertChainToPEM(final File file, final Certificate[] certs)
			throws IOException {
		try (FileOutputStream stream = new FileOutputStream(file)) {
			return writeX509CertChainToPEM(stream, certs);
		}
	}
	
	/**
	 * Write certificate chain to PEM encoded file.
	 * 
	 * @param outStream
	 *            OutputStream to write to.
	 * @param certs
	 *            Array of certificates.
	 * @return Number of bytes written to the file.
	 * @throws IOException
	 *             Problem writing to the file.
	 */
	public int writeX509CertChainToPEM(final OutputStream outStream, final Certificate[] certs)
			throws IOException {
		// A ClassCastException from the conversion happens before any byte reaches outStream.
		X509Certificate[] certChain = convertToX509(certs);
		return writeX509CertChainToPEM(outStream, certChain);
	}
	
	/**
	 * Write certificate chain to PEM encoded file.
	 * 
	 * @param outStream
	 *            OutputStream to write to.
	 * @param certChain
	 *            Array of certificates.
	 * @return Number of bytes written to the file.
	 * @throws IOException
	 *             Problem writing to the file.
	 */
	public int writeX509CertChainToPEM(final OutputStream outStream, final X509Certificate[] certChain)
			throws IOException {
		// write certificate chain to PEM
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The output is buffered in memory so the returned count is the exact number of bytes
		// written. outStream is flushed but never closed here.
		JcaPEMWriter writer = new JcaPEMWriter(new OutputStreamWriter(baos, Constants.UTF8));
		// An empty chain writes nothing and returns 0.
		for (X509Certificate certificate : certChain) {
			writer.writeObject(certificate);
		}
		// close must come before toByteArray. Without it, characters still buffered in the writer
		// never reach baos and the output is cut short.
		writer.close();
		byte[] data = baos.toByteArray();
		int bytesWritten = data.length;
		outStream.write(data);
		outStream.flush();
		return bytesWritten;
	}
}
