package com.gallatix.commons.security.keys;

import com.gallatix.commons.date.DateUtils;
import com.gallatix.commons.i18n.I18nText;
import com.gallatix.commons.i18n.I18nTextFactory;
import com.gallatix.commons.i18n.Translator;
import com.gallatix.commons.string.ByteArrayFormatter;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.SecretKey;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.jce.provider.JCEECPublicKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to describe the entry for an alias in a keystore.
 *
 */
public class KeyStoreEntryInfo {
    /**
     * No instance state: every method works only from its arguments and static constants, so one
     * instance can be shared freely.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(KeyStoreEntryInfo.class);

    private static final String KEY_USAGE = I18nText.markKey("Key Usage: ");
    private static final String EXT_KEY_USAGE = I18nText.markKey("Extended Key Usage: ");
    private static final String FALSE = I18nText.markKey("false");
    private static final String UNKNOWN = I18nText.markKey("Unknown");
    private static final String TRUE = I18nText.markKey("true");
    private static final String CRITICALITY = I18nText.markKey(" Criticality=");
    private static final String EXTENSIONS = I18nText.markKey("Extensions:");
    private static final String FINGERPRINTS = I18nText.markKey("Certificate fingerprints:");
    private static final String CA = I18nText.markKey("CA: ");
    private static final String PATH_LENGTH = I18nText.markKey("path length: ");
    private static final String VALID_TO = I18nText.markKey(" to ");
    private static final String VALID_FROM = I18nText.markKey("Valid from ");
    private static final String SERIAL_NUMBER = I18nText.markKey("Serial number: ");
    private static final String ISSUER = I18nText.markKey("Issuer: ");
    private static final String OWNER = I18nText.markKey("Owner: ");
    private static final String PUBLIC_KEY = I18nText.markKey("Public key: ");
    private static final String SECRET_KEY = I18nText.markKey("Secret key: ");
    private static final String PROTECTED = I18nText.markKey("Protected");
    private static final String VERSION = I18nText.markKey("Version: ");
    private static final String CERTIFICATE = I18nText.markKey("Certificate[");
    private static final String ENTRY_TYPE = I18nText.markKey("Entry type: ");
    private static final String CREATION_DATE = I18nText.markKey("Creation Date: ");
    private static final String ALIAS_NAME = I18nText.markKey("Alias name: ");
    private static final String CERT_CHAIN_LEN = I18nText.markKey("Certificate chain length: ");
    private static final String SIG_ALG_NAME = I18nText.markKey("Signature algorithm name: ");
    /**
     * Lowercase digits indexed by nibble value 0 to 15, so hex dumps always print lowercase.
     */
    private static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
            'e', 'f',};
    private static final String BASIC_CONSTRAINTS = "BasicConstraints:";

    /**
     * Create a description of an entry in a KeyStore.
     *
     * @param keyStore
     *            the key store to read
     * @param alias
     *            the alias to get the information for
     * @param locale
     *            the locale for internationalisation of messages
     * @param detailed
     *            should the output be detailed or not
     * @param eol
     *            end of line characters to be used
     * @param pad
     *            padding to be used for each line
     * @param padChar
     *            padding characters to be used for each line
     * @param indent
     *            indenting to be used within lines
     * @param ksPass
     *            password to use to open the key store
     * @throws GeneralSecurityException
     */
    public String getEntryDescription(KeyStore keyStore, String alias, Locale locale, boolean detailed, String eol,
            String pad, String padChar, String indent, String ksPass) throws GeneralSecurityException {
        LOGGER.debug("Get entry description for alias {}", alias);
        Translator tr = I18nTextFactory.getTranslator("com.gallatix.commons.Messages", locale);
        StringBuilder sb = new StringBuilder();
        sb.append(tr.translate(ALIAS_NAME)).append(alias).append(eol);
        sb.append(tr.translate(CREATION_DATE)).append(
                DateUtils.getISO8601DateFormatForDisplay().format(keyStore.getCreationDate(alias)))
                .append(eol);

        // Entry kinds are tested in this order; anything that is neither a private key nor a
        // secret key entry is described as a trusted certificate.
        if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
            sb.append(tr.translate(ENTRY_TYPE)).append(KeyStore.PrivateKeyEntry.class.getSimpleName()).append(eol);
            // Every certificate in the chain must be an X509Certificate, because the cast below
            // throws ClassCastException otherwise; they are printed from index 0 upwards.
            Certificate[] certs = keyStore.getCertificateChain(alias);
            sb.append(tr.translate(CERT_CHAIN_LEN)).append(certs.length).append(eol);

            for (int i = 0; i < certs.length; i++) {
                sb.append(eol).append(tr.translate(CERTIFICATE)).append(i).append(']').append(eol);
                sb.append(getCertificateString((X509Certificate) certs[i], tr, detailed, eol, pad, padChar, indent));
            }
        } else if (keyStore.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class)) {
            sb.append(tr.translate(ENTRY_TYPE)).append(KeyStore.SecretKeyEntry.class.getSimpleName()).append(eol);
            try {
                // The store password ksPass is also used as the entry password. A wrong one raises
                // UnrecoverableKeyException, which is shown as Protected instead of failing the
                // whole description.
                SecretKey key = (SecretKey) keyStore.getKey(alias, ksPass.toCharArray());
                sb.append(tr.translate(SECRET_KEY)).append(key.getAlgorithm()).append(' ')
                        .append(key.getFormat());
                // Size in bits comes from the encoded length, e.g. a 16-byte key shows (128) and a
                // 32-byte key (256).
                sb.append(" (").append(key.getEncoded().length * 8).append(')').append(eol);
            } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
                LOGGER.warn("Cannot recover the secret key - {}", e.getMessage());
                sb.append(tr.translate(SECRET_KEY)).append(tr.translate(PROTECTED)).append(eol);
            }
        } else {
            sb.append(tr.translate(ENTRY_TYPE)).append(KeyStore.TrustedCertificateEntry.class.getSimpleName())
                    .append(eol);
            // Must be an X509Certificate, as for the chain above.
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
            sb.append(getCertificateString(cert, tr, detailed, eol, pad, padChar, indent));
        }

        return sb.toString();
    }

    /**
     * Create a string representation of a certificate.
     *
     * @param cert
     *            the certificate to parse
     * @param tr
     *            the translator
     * @param detailed
     *            do we want to have all information or a minimal form
     * @param eol
     *            end of line characters to be used
     * @param pad
     *            padding to be used for each line
     * @param padChar
     *            padding characters to be used for each line
     * @param indent
     *            indenting to be used within lines
     * @return the certificate description
     */
    public String getCertificateString(X509Certificate cert, Translator tr, boolean detailed, String eol, String pad,
            String padChar, String indent) {
        // Summary lines always appear. Basic constraints, key usages and other extensions appear
        // only when detailed is true, and fingerprints always come last.
        LOGGER.debug("Extract the certificate parts");
        StringBuilder sb = new StringBuilder();
        PublicKey publicKey = cert.getPublicKey();
        sb.append(pad).append(tr.translate(VERSION)).append(cert.getVersion()).append(eol);
        sb.append(pad).append(tr.translate(PUBLIC_KEY)).append(publicKey.getAlgorithm()).append('(')
                .append(getKeyLength(publicKey)).append(')').append(eol);
        sb.append(pad).append(tr.translate(SIG_ALG_NAME)).append(cert.getSigAlgName()).append(eol);
        sb.append(pad).append(tr.translate(OWNER)).append(cert.getSubjectDN()).append(eol);
        sb.append(pad).append(tr.translate(ISSUER)).append(cert.getIssuerDN()).append(eol);
        sb.append(pad).append(tr.translate(SERIAL_NUMBER)).append(cert.getSerialNumber()).append(eol);
        // Start and end of validity share one line: no eol is added until after the end date.
        sb.append(pad).append(tr.translate(VALID_FROM)).append(
                DateUtils.getISO8601DateFormatForDisplay().format(cert.getNotBefore()));
        sb.append(tr.translate(VALID_TO)).append(
                DateUtils.getISO8601DateFormatForDisplay().format(cert.getNotAfter())).append(eol);
        sb.append(getSubjectAlternativeNames(cert, pad, indent, padChar, eol));

        if (detailed) {
            // getBasicConstraints returns -1 for a non-CA certificate, otherwise the path length
            // limit, or Integer.MAX_VALUE when unlimited; that value is printed as is.
            if (cert.getBasicConstraints() >= 0) {
                sb.append(pad).append(tr.translate(BASIC_CONSTRAINTS)).append(eol);
                sb.append(pad).append(indent).append(tr.translate(CA)).append(tr.translate(TRUE)).append(eol);
                sb.append(pad).append(indent).append(tr.translate(PATH_LENGTH))
                        .append(cert.getBasicConstraints())
                        .append(eol);
            } else {
                sb.append(pad).append(tr.translate(BASIC_CONSTRAINTS)).append(eol);
                sb.append(pad).append(indent).append(tr.translate(CA)).append(tr.translate(FALSE)).append(eol);
            }

            sb.append(getKeyUsage(cert, tr, pad, indent, eol));
            sb.append(getExtendedKeyUsage(cert, tr, pad, indent, eol));
            sb.append(getExtensions(cert, tr, pad, indent, padChar, eol));
        }

        sb.append(pad).append(tr.translate(FINGERPRINTS)).append(eol);
        try {
            // Digests are taken over the DER encoding, with ':' passed as byte separator: 16 bytes
            // for MD5, 20 for SHA1, 32 for SHA256.
            byte[] certBytes = cert.getEncoded();
            sb.append(pad).append(indent).append("MD5: ")
                    .append(ByteArrayFormatter.displayByteArray(DigestUtils.md5(certBytes), ':'))
                    .append(eol);
            sb.append(pad).append(indent).append("SHA1: ")
                    .append(ByteArrayFormatter.displayByteArray(DigestUtils.sha1(certBytes), ':'))
                    .append(eol);
            sb.append(pad).append(indent).append("SHA256: ")
                    .append(ByteArrayFormatter.displayByteArray(DigestUtils.sha256(certBytes), ':'))
                    .append(eol);
        } catch (CertificateEncodingException e) {
            LOGGER.error("Impossible exception", e);
        }

        return sb.toString();
    }

    /**
     * Get the length of a public key in bits.
     *
     * @param pk
     *            the public key to check
     * @return the length in bits
     */
    public int getKeyLength(PublicKey pk) {
        // Returns -1 for key types not listed. RSA gives the modulus bit length, e.g. 2048; EC
        // gives the bit length of the group order, e.g. 256 for a P-256 key; DSA gives that of
        // prime p.
        LOGGER.debug("Extract key size");
        int len = -1;

        if (pk instanceof RSAPublicKey) {
            RSAPublicKey rsapub = (RSAPublicKey) pk;
            len = rsapub.getModulus().bitLength();
        } else if (pk instanceof JCEECPublicKey) {
            len = ((JCEECPublicKey) pk).getParameters().getN().bitLength();
        } else if (pk instanceof ECPublicKey) {
            len = ((ECPublicKey) pk).getParams().getOrder().bitLength();
        } else if (pk instanceof DSAPublicKey) {
            len = ((DSAPublicKey) pk).getParams().getP().bitLength();
        }

        return len;
    }

    /**
     * Get the Subject Alternative Names within the certificate.
     *
     * @param cert
     *            the certificate to parse
     * @param pad
     *            padding to be used for each line
     * @param indent
     *            indenting to be used within lines
     * @param padChar
     *            padding characters to be used for each line
     * @param eol
     *            end of line characters to be used
     * @return a string representation of the Subject Alternative Names
     */
    private String getSubjectAlternativeNames(X509Certificate cert, String pad, String indent, String padChar, String eol) {
        // A parsing failure is logged and returns whatever was built so far rather than throwing.
        LOGGER.debug("Extract Subject alternative names");
        StringBuilder sb = new StringBuilder();
        try {
            Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
            // null means the certificate has no alternative names extension; then not even the
            // heading is written.
            if (altNames != null) {
                sb.append(pad).append("SubjectAlternativeNames:").append(eol);
                for (List<?> an : altNames) {
                    // Each entry is a two-element list: an Integer name type, then the value. The
                    // listed types carry a String value; the others (otherName, x400Address,
                    // ediPartyName) carry a DER-encoded byte array, which is hex-dumped.
                    Integer type = (Integer) an.get(0);
                    switch (type) {
                    case GeneralName.rfc822Name:
                    case GeneralName.dNSName:
                    case GeneralName.directoryName:
                    case GeneralName.uniformResourceIdentifier:
                    case GeneralName.iPAddress:
                    case GeneralName.registeredID:
                        sb.append(pad).append(indent).append(an.get(1)).append(eol);
                        break;
                    default:
                        sb.append(displayByteArrayWithCharBlock((byte[]) an.get(1), pad, indent, padChar, eol));
                    }
                }
            }
        } catch (CertificateParsingException e) {
            LOGGER.error("Unexpected error getting subject alernative names", e);
        }
        return sb.toString();
    }

    /**
     * Get extensions that are not key usage, extended usage or basic constraints.
     *
     * @param cert
     *            the certificate to parse
     * @param tr
     *            the translator
     * @param pad
     *            padding to be used for each line
     * @param indent
     *            indenting to be used within lines
     * @param padChar
     *            padding characters to be used for each line
     * @param eol
     *            end of line characters to be used
     * @return a string representation of the extensions
     */
    private String getExtensions(X509Certificate cert, Translator tr, String pad, String indent, String padChar,
            String eol) {
        // OIDs in X509CertConstants.EXCLUDED_EXTENSIONS are skipped, but the heading is still
        // written whenever any extension exists, even if all are skipped.
        LOGGER.debug("Extract extensions that are not key usage, extended key usage or basic constraints");
        StringBuilder sb = new StringBuilder();
        // Numbering runs on from the critical set into the non-critical set, so each #n is unique
        // across both.
        int count = 1;
        Set<String> criticalOids = cert.getCriticalExtensionOIDs();
        Set<String> nonCriticalOids = cert.getNonCriticalExtensionOIDs();
        // Both sets are null when the certificate has no extensions at all.
        if (criticalOids != null || nonCriticalOids != null) {
            sb.append(pad).append(tr.translate(EXTENSIONS)).append(eol);

            if (criticalOids != null) {
                for (String oid : criticalOids) {
                    if (!X509CertConstants.EXCLUDED_EXTENSIONS.contains(oid)) {
                        // An OID without a description prints the translated Unknown label.
                        String desc = X509CertConstants.CERTIFICATE_EXTENSIONS.get(oid);
                        sb.append(pad).append('#').append(count++).append(": ObjectId: ").append(oid)
                                .append(tr.translate(CRITICALITY)).append(tr.translate(TRUE)).append(eol);
                        sb.append(pad).append(indent).append(desc == null ? tr.translate(UNKNOWN) : desc)
                                .append(eol);
                        // getExtensionValue returns the DER-encoded OCTET STRING wrapping the
                        // extension, so the dump begins with that wrapper's tag and length bytes.
                        sb.append(displayByteArrayWithCharBlock(cert.getExtensionValue(oid), pad, indent,
                                padChar, eol)).append(eol);
                    }
                }
            }

            if (nonCriticalOids != null) {
                for (String oid : nonCriticalOids) {
                    if (!X509CertConstants.EXCLUDED_EXTENSIONS.contains(oid)) {
                        String desc = X509CertConstants.CERTIFICATE_EXTENSIONS.get(oid);
                        sb.append(pad).append('#').append(count++).append(": ObjectId: ").append(oid)
                                .append(tr.translate(CRITICALITY)).append(tr.translate(FALSE)).append(eol);
                        sb.append(pad).append(indent).append(desc == null ? tr.translate(UNKNOWN) : desc)
                                .append(eol);
                        sb.append(displayByteArrayWithCharBlock(cert.getExtensionValue(oid), pad, indent,
                                padChar, eol)).append(eol);
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * Get the extended key usage extension of a certificate.
     *
     * @param cert
     *            the certificate to parse
     * @param tr
     *            the translator
     * @param pad
     *            padding to be used for each line
     * @param indent
     *            indenting to be used within lines
     * @param eol
     *            end of line characters to be used
     * @return a string with the contents of the key usage extension for the certificate
     */
    private String getExtendedKeyUsage(X509Certificate cert, Translator tr, String pad, String indent, String eol) {
        LOGGER.debug("Extract extended key usage extension");
        StringBuilder sb = new StringBuilder();

        try {
            List<String> extendedKeyUsage = cert.getExtendedKeyUsage();
            // null when the certificate has no extended key usage extension; then no heading is
            // written.
            if (extendedKeyUsage != null) {
                sb.append(pad).append(tr.translate(EXT_KEY_USAGE)).append(eol);
                for (String oid : extendedKeyUsage) {
                    sb.append(pad).append(indent).append(X509CertConstants.EXTENDED_KEY_USAGES.get(oid))
                            .append(eol);
                }
            }
        } catch (CertificateParsingException e) {
            LOGGER.error("Unexpected error getting extended key usage", e);
        }

        return sb.toString();
    }

    /**
     * Get the key usage extension of a certificate.
     *
     * @param cert
     *            the certificate to parse
     * @param tr
     *            the translator
     * @param pad
     *            padding to be used for each line
     * @param indent
     *            indenting to be used within lines
     * @param eol
     *            end of line characters to be used
     * @return a string with the contents of the key usage extension for the certificate
     */
    private String getKeyUsage(X509Certificate cert, Translator tr, String pad, String indent, String eol) {
        LOGGER.debug("Extract key usage extension");
        StringBuilder sb = new StringBuilder();

        // Index i is the key usage bit number, e.g. 0 digitalSignature, 5 keyCertSign. Only set
        // bits are listed, each looked up in KEY_USAGES by that position.
        boolean[] usage = cert.getKeyUsage();
        if (usage != null) {
            sb.append(pad).append(tr.translate(KEY_USAGE)).append(eol);
            for (int i = 0; i < usage.length; i++) {
                if (usage[i]) {
                    sb.append(pad).append(indent).append(X509CertConstants.KEY_USAGES.get(i)).append(eol);
                }
            }
        }

        return sb.toString();
    }

    /**
     * Display blocks of 16 bytes on a line for reliable checking of byte arrays. Each line ends with a block of text
     * equivalent of the bytes.
     *
     * @param octets
     *            the byte array to display
     * @param pad
     *            padding to be used for each line
     * @param indent
     *            indenting to be used within lines
     * @param padChar
     *            padding characters to be used for each line
     * @param eol
     *            end of line characters to be used
     * @return a string describing the byte array
     */
    private String displayByteArrayWithCharBlock(byte[] octets, String pad, String indent, String padChar, String eol) {
        // null gives an empty string. An empty array still yields one line made of pad, indent and
        // 52 copies of padChar.
        if (octets == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        int len = octets.length;
        StringBuilder hex = new StringBuilder();
        StringBuilder chars = new StringBuilder();
        int i, j, k, hexChars = 0;
        for (i = 0; i < len; i++) {
            // Flush the previous 16 bytes before bytes 16, 32, and so on. The first byte never
            // flushes; the last line, full or partial, is flushed after the loop.
            if (i % 16 == 0 && i > 0) {
                // End of line
                sb.append(makeLine(hex.toString(), chars.toString(), pad, indent, padChar, eol, hexChars));
                hex = new StringBuilder();
                chars = new StringBuilder();
                hexChars = 0;
            }

            // Mask before shifting, because bytes are signed and a negative byte would otherwise
            // give a negative index. E.g. 0xAB (-85) gives j=10 'a' and k=11 'b'.
            j = (octets[i] & 0xf0) >> 4;
            k = octets[i] & 0xf;
            hex.append(HEX_CHARS[j]);
            hexChars++;
            hex.append(HEX_CHARS[k]);
            hexChars++;

            if (i < len - 1) {
                hex.append(padChar);
                hexChars++;
            }

            // Only alphabetic values and space show as themselves; digits, punctuation and
            // negative bytes show as '.'.
            if (Character.isAlphabetic(octets[i]) || octets[i] == ' ') {
                chars.append((char) octets[i]);
            } else {
                chars.append('.');
            }
        }

        sb.append(makeLine(hex.toString(), chars.toString(), pad, indent, padChar, eol, hexChars));

        return sb.toString();
    }

    /**
     * Make a line.
     *
     * @param hex
     *            hex codes
     * @param chars
     *            character codes
     * @param pad
     *            padding to be used for each line
     * @param indent
     *            indenting to be used within lines
     * @param padChar
     *            padding characters to be used for each line
     * @param eol
     *            end of line characters to be used
     * @param hexChars
     *            number of hex characters
     * @return a string describing the character arrays
     */
    private String makeLine(String hex, String chars, String pad, String indent, String padChar, String eol,
            int hexChars) {
        StringBuilder sb = new StringBuilder();
        // Pads the hex column to 52 units so the text column lines up, each padChar append
        // counting as one unit. E.g. a full middle line uses 48 and gets 4 pads; a 3-byte last
        // line uses 2+1+2+1+2 = 8 and gets 44.
        int len = 52 - hexChars;

        sb.append(pad).append(indent).append(hex);
        for (int i = 0; i < len; i++) {
            sb.append(padChar);
        }
        sb.append(chars).append(eol);

        return sb.toString();
    }
}
