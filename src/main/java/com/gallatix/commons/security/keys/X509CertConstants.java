/*
 * Builds four read-only lookup tables once, when the class loads: two maps from object identifier
 * strings to display names, a set of extension identifiers, and an ordered list of key usage
 * names. Each table is filled in a local collection inside the static block and then published
 * only through an unmodifiable wrapper, so its contents are fixed and any attempt to change them
 * throws UnsupportedOperationException.
 */
package com.gallatix.commons.security.keys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * Constants used with X509 Certificates.
 * 
 */
public final class X509CertConstants {

	/**
	 * Extended Key usage names.
	 */
	public static final Map<String, String> EXTENDED_KEY_USAGES;
	/**
	 * Certificate Extensions.
	 */
	public static final Map<String, String> CERTIFICATE_EXTENSIONS;
	/**
	 * Define a list of extensions that should be ignored.
	 */
	public static final Set<String> EXCLUDED_EXTENSIONS;
	/**
	 * List of possible key usages.
	 */
	public static final List<String> KEY_USAGES;

	// Static initializers so we don't do this at runtime every time
	static {
		// Setup extended key usages
		Map<String, String> extendedKeyUsages = new HashMap<>();
		extendedKeyUsages.put(KeyPurposeId.anyExtendedKeyUsage.getId(), "AnyExtendedKeyUsage");
		extendedKeyUsages.put(KeyPurposeId.id_kp_serverAuth.getId(), "ServerAuth");
		extendedKeyUsages.put(KeyPurposeId.id_kp_clientAuth.getId(), "ClientAuth");
		extendedKeyUsages.put(KeyPurposeId.id_kp_codeSigning.getId(), "CodeSigning");
		extendedKeyUsages.put(KeyPurposeId.id_kp_emailProtection.getId(), "EmailProtection");
		extendedKeyUsages.put(KeyPurposeId.id_kp_timeStamping.getId(), "TimeStamping");
		extendedKeyUsages.put(KeyPurposeId.id_kp_OCSPSigning.getId(), "OCSPSigning");

		EXTENDED_KEY_USAGES = Collections.unmodifiableMap(extendedKeyUsages);

		// Certificate Extensions
		Map<String, String> certificateExtensions = new HashMap<>();
		certificateExtensions.put(Extension.authorityInfoAccess.getId(), "AuthorityInfoAccess");
		certificateExtensions.put(Extension.authorityKeyIdentifier.getId(), "AuthorityKeyIdentifier");
		certificateExtensions.put(Extension.certificatePolicies.getId(), "CertificatePolicies");
		certificateExtensions.put(Extension.inhibitAnyPolicy.getId(), "InhibitAnyPolicy");
		certificateExtensions.put(Extension.issuerAlternativeName.getId(), "IssuerAlternativeName");
		certificateExtensions.put(Extension.nameConstraints.getId(), "NameConstraints");
		certificateExtensions.put(Extension.policyConstraints.getId(), "PolicyConstraints");
		certificateExtensions.put(Extension.policyMappings.getId(), "PolicyMappings");
		// The subject alternative name identifier is also added to EXCLUDED_EXTENSIONS below, so
		// it is present in both tables.
		certificateExtensions.put(Extension.subjectAlternativeName.getId(), "SubjectAlternativeName");
		certificateExtensions.put(Extension.subjectDirectoryAttributes.getId(), "SubjectDirectoryAttributes");
		certificateExtensions.put(Extension.subjectInfoAccess.getId(), "SubjectInfoAccess");
		certificateExtensions.put(Extension.subjectKeyIdentifier.getId(), "SubjectKeyIdentifier");
		certificateExtensions.put(Extension.privateKeyUsagePeriod.getId(), "PrivateKeyUsagePeriod");

		CERTIFICATE_EXTENSIONS = Collections.unmodifiableMap(certificateExtensions);

		// Excluded Extensions
		Set<String> excludedExtensions = new HashSet<>();
		// Holds identifiers only, with no names; basic constraints, key usage and extended key
		// usage appear here but not in CERTIFICATE_EXTENSIONS.
		excludedExtensions.add(Extension.basicConstraints.getId());
		excludedExtensions.add(Extension.keyUsage.getId());
		excludedExtensions.add(Extension.extendedKeyUsage.getId());
		excludedExtensions.add(Extension.subjectAlternativeName.getId());

		EXCLUDED_EXTENSIONS = Collections.unmodifiableSet(excludedExtensions);

		// Key usage values
		List<String> keyUsages = new ArrayList<>();
		// The order follows bits 0 to 8 of the X.509 KeyUsage extension, the same indexes as the
		// boolean array from X509Certificate.getKeyUsage(), so index 2 names KeyEncipherment and
		// reordering would shift every name.
		keyUsages.add("DigitalSignature");
		keyUsages.add("NonRepudiation");
		keyUsages.add("KeyEncipherment");
		keyUsages.add("DataEncipherment");
		keyUsages.add("KeyAgreement");
		keyUsages.add("KeyCertSign");
		keyUsages.add("CRLSign");
		keyUsages.add("EncipherOnly");
		keyUsages.add("DecipherOnly");

		// Unlike the HashMap and HashSet tables above, whose iteration order is unspecified, this
		// list keeps the insertion order shown.
		KEY_USAGES = Collections.unmodifiableList(keyUsages);
	}

	/**
	 * Hide the constructor.
	 */
	private X509CertConstants() {
		// not used.
	}
}
