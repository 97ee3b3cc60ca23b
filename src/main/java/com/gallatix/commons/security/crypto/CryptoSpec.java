package com.gallatix.commons.security.crypto;

import com.gallatix.commons.Constants;
import com.gallatix.commons.annotation.CoberturaIgnore;
import com.gallatix.commons.convertion.BytesConverter;
import com.gallatix.commons.date.JulianDate;
import com.gallatix.commons.i18n.I18nText;
import com.gallatix.commons.i18n.I18nTextFactory;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPathBuilder;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to hold an specification of the algorithms and providers to use in a cryptographic transaction.
 * 
 */
public class CryptoSpec extends SignedObject {

    private static final String FOUND_CL_ALG_PROV = "Found class {} for algoritm {} with provider {}";

    /**
     * Changing this value makes instances serialized under the old value unreadable.
     */
    private static final long serialVersionUID = -2103542104677298840L;

    private static final String SIG_IS_WRONG = I18nText.markKey("The signature of the CryptoSpec is wrong");

    private static final String SIG_ERROR = I18nText.markKey("Error creating signature for CryptoSpec");

    /** HMAC algorithm. Must conform to the Hmac specification for use in the JCA. */
    public static final String DEF_HMAC_NAME = "HmacSHA256";
    /** SIGNATURE algorithm. Must conform to the Signature specification for use in the JCA. */
    public static final String DEF_SIG_NAME = "SHA256withRSA";
    /** Asymmetric CIPHER algorithm. Must conform to the Cipher specification for use in the JCA. */
    public static final String DEF_ASYM_CIPHER_NAME = "RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING";
    /** RANDOM algorithm. Must conform to the SecureRandom specification for use in the JCA. */
    public static final String DEF_RANDOM_NAME = "SHA1PRNG";
    /** SYMETRIC CIPHER algorithm. Must conform to the Cipher specification for use in the JCA. */
    public static final String DEF_SYM_CIPHER_NAME = "AES/CBC/PKCS5Padding";
    /** SYMETRIC CIPHER KEY GENERATOR algorithm. Must conform to the KeyGenerator specification for use in the JCA. */
    public static final String DEF_SYM_CIPHER_GEN_NAME = "AES";
    /** DIGEST algorithm. Must conform to the MessageDigest specification for use in the JCA. */
    public static final String DEF_DIGEST_NAME = "SHA-256";
    /**
     * CERTIFICATE PATH VALIDATOR algorithm. Must conform to the CertPathBuilder specification for use in the JCA.
     */
    public static final String DEF_CERT_PATH_BUILDER_NAME = "PKIX";
    /** SYMETRIC CIPHER KEY GENERATOR key size. */
    public static final int DEF_SYM_CIPHER_KEY_SIZE = 256;

    private static final Logger LOGGER = LoggerFactory.getLogger(CryptoSpec.class);

    /** The id for this crypto spec. By default it is set to the julian day of creation. */
    private long id;

    /** HMAC algorithm. Must conform to the Hmac specification for use in the JCA. */
    private String hmacName;
    /** SIGNATURE algorithm. Must conform to the Signature specification for use in the JCA. */
    private String signatureName;
    /** SYMETRIC CIPHER algorithm. Must conform to the Cipher specification for use in the JCA. */
    private String symmetricCipherName;
    /** SYMETRIC CIPHER KEY GENERATOR algorithm. Must conform to the KeyGenerator specification for use in the JCA. */
    private String symmetricCipherKeyGeneratorName;
    /** Asymmetric CIPHER algorithm. Must conform to the Cipher specification for use in the JCA. */
    private String asymmetricCipherName;
    /** SYMETRIC CIPHER KEY GENERATOR key size. */
    private int symmetricCipherKeySize;
    /** RANDOM algorithm. Must conform to the SecureRandom specification for use in the JCA. */
    private String secureRandomName;
    /** DIGEST algorithm. Must conform to the MessageDigest specification for use in the JCA. */
    private String messageDigestName;
    /**
     * CERTIFICATE PATH VALIDATOR algorithm. Must conform to the CertPathBuilder specification for use in the JCA.
     */
    private String certPathBuilderName;
    /** Specifies the provider to use for every algorithm. */
    private ProviderMap providers;
    /** The size of the initialization vector (IV) to use in the encryption. */
    private int ivSize = 16;

    /**
     * Builds a CryptoSpec initialized with the default algorithm names, key sizes and no providers.
     */
    public CryptoSpec() {
        // With all nulls, the other constructor applies every default and an empty ProviderMap;
        // the id is still the day of creation.
        this(null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Construct a instance with the information for the parameters.
     * 
     * @param hmacName
     *            HMAC algorithm name. If <code>null</code>, default algorithm is used.
     * @param signatureName
     *            SIGNATURE algorithm name. If <code>null</code>, default algorithm is used.
     * @param symmetricCipherName
     *            SYMMETRIC CIPHER algorithm name. If <code>null</code>, default algorithm is used.
     * @param symmetricCipherKeyGeneratorName
     *            SYMMETRIC CIPHER KEY GENERATOR algorithm name. If <code>null</code>, default algorithm is used.
     * @param asymmetricCipherName
     *            Asymmetric CIPHER algorithm name. If <code>null</code>, default algorithm is used.
     * @param symmetricCipherKeySize
     *            SYMMETRIC CIPHER KEY GENERATOR algorithm key size. If <code>null</code>, default key size is used.
     * @param secureRandomName
     *            RANDOM algorithm name. If <code>null</code>, default algorithm is used.
     * @param messageDigestName
     *            DIGEST algorithm name. If <code>null</code>, default algorithm is used.
     * @param certPathBuilderName
     *            CERTIFICATE PATH VALIDATOR algorithm name. If <code>null</code>, default algorithm is used.
     * @param providers
     *            The providers to use for each algorithm. If <code>null</code>, an empty provider map is used.
     */
    public CryptoSpec(String hmacName, String signatureName, String asymmetricCipherName, String symmetricCipherName,
            String symmetricCipherKeyGeneratorName, Integer symmetricCipherKeySize, String secureRandomName,
            String messageDigestName, String certPathBuilderName, ProviderMap providers) {
        // Arguments arrive as hmac, signature, asymmetric cipher, symmetric cipher, key generator,
        // key size, random, digest, cert path builder, providers, so the asymmetric name comes
        // before the symmetric one. The superclass receives signatureName as passed, possibly
        // null, before the default is applied below.
        super(signatureName);
        // The id is the julian day number. equals and hashCode include it, so specs with identical
        // settings built on different days are unequal, while those built on the same day are
        // equal.
        setId(JulianDate.today().getJulianDay());
        setHmacName(hmacName == null ? DEF_HMAC_NAME : hmacName);
        setSignatureName(signatureName == null ? DEF_SIG_NAME : signatureName);
        setSymmetricCipherName(symmetricCipherName == null ? DEF_SYM_CIPHER_NAME : symmetricCipherName);
        // The size is in bits, as KeyGenerator.init expects; the default 256 gives a 32-byte AES
        // key.
        setSymmetricCipherKeySize(symmetricCipherKeySize == null ? DEF_SYM_CIPHER_KEY_SIZE : symmetricCipherKeySize);
        setSymmetricCipherKeyGeneratorName(symmetricCipherKeyGeneratorName == null ? DEF_SYM_CIPHER_GEN_NAME
                                                                                  : symmetricCipherKeyGeneratorName);
        setAsymmetricCipherName(asymmetricCipherName == null ? DEF_ASYM_CIPHER_NAME : asymmetricCipherName);
        setSecureRandomName(secureRandomName == null ? DEF_RANDOM_NAME : secureRandomName);
        setMessageDigestName(messageDigestName == null ? DEF_DIGEST_NAME : messageDigestName);
        setCertPathBuilderName(certPathBuilderName == null ? DEF_CERT_PATH_BUILDER_NAME : certPathBuilderName);
        // A null map is replaced here because every factory method calls getProvider on it without
        // a null check.
        setProviders(providers == null ? new ProviderMap() : providers);
    }

    /**
     * Gets the id assigned to this cryptoSpec. By default this id is set to the julian date of creation.
     * 
     * @return The id assigned to this cryptoSpec
     */
    public long getId() {
        return id;
    }

    /**
     * Sets the id assigned to this cryptoSpec.
     * 
     * @param id
     *            The id assigned to this cryptoSpec.
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Get HMAC algorithm name.
     * 
     * @return HMAC algorithm name.
     */
    public String getHmacName() {
        return hmacName;
    }

    /**
     * Set HMAC algorithm name. Name must conform to the Hmac specification for use in the JCA.
     * 
     * @param hmacName
     *            The HMAC algorithm to set.
     */
    public void setHmacName(String hmacName) {
        this.hmacName = hmacName;
    }

    /**
     * Get SIGNATURE algorithm name.
     * 
     * @return SIGNATURE algorithm name.
     */
    public String getSignatureName() {
        return signatureName;
    }

    /**
     * Set SIGNATURE algorithm name. Name must conform to the Signature specification for use in the JCA.
     * 
     * @param signatureName
     *            The SIGNATURE algorithm to set.
     */
    public void setSignatureName(String signatureName) {
        this.signatureName = signatureName;
    }

    /**
     * Get SYMMETRIC CIPHER algorithm name.
     * 
     * @return SYMMETRIC CIPHER algorithm name.
     */
    public String getSymmetricCipherName() {
        return symmetricCipherName;
    }

    /**
     * Set SYMMETRIC CIPHER algorithm name. Name must conform to the Cipher specification for use in the JCA.
     * 
     * @param symmetricCipherName
     *            The SYMMETRIC CIPHER algorithm to set.
     */
    public void setSymmetricCipherName(String symmetricCipherName) {
        this.symmetricCipherName = symmetricCipherName;
    }

    /**
     * Get SYMMETRIC CIPHER KEY GENERATOR algorithm name.
     * 
     * @return SYMMETRIC CIPHER KEY GENERATOR algorithm name.
     */
    public String getSymmetricCipherKeyGeneratorName() {
        return symmetricCipherKeyGeneratorName;
    }

    /**
     * Set SYMMETRIC CIPHER KEY GENERATOR algorithm name. Name must conform to the KeyGenerator specification for use in
     * the JCA.
     * 
     * @param symmetricCipherKeyGeneratorName
     *            The SYMMETRIC CIPHER KEY GENERATOR algorithm to set.
     */
    public void setSymmetricCipherKeyGeneratorName(String symmetricCipherKeyGeneratorName) {
        this.symmetricCipherKeyGeneratorName = symmetricCipherKeyGeneratorName;
    }

    /**
     * Get Asymmetric CIPHER algorithm name.
     * 
     * @return Asymmetric CIPHER algorithm name.
     */
    public String getAsymmetricCipherName() {
        return asymmetricCipherName;
    }

    /**
     * Sets Asymmetric CIPHER algorithm name. Name must conform to the Cipher specification for use in the JCA.
     * 
     * @param asymmetricCipherName
     *            The Asymmetric CIPHER algorithm to set.
     */
    public void setAsymmetricCipherName(String asymmetricCipherName) {
        this.asymmetricCipherName = asymmetricCipherName;
    }

    /**
     * Gets the size of the key for the SYMMETRIC CIPHER algorithm.
     * 
     * @return The size of the key for the SYMMETRIC CIPHER algorithm.
     */
    public int getSymmetricCipherKeySize() {
        return symmetricCipherKeySize;
    }

    /**
     * Sets the size of the key for the SYMMETRIC CIPHER algorithm.
     * 
     * @param symmetricCipherKeySize
     *            The size of the key for the SYMMETRIC CIPHER algorithm to set.
     */
    public void setSymmetricCipherKeySize(int symmetricCipherKeySize) {
        // Value in bits. It is one of the fields doUpdateSig feeds to the signature, and it is
        // part of equality.
        this.symmetricCipherKeySize = symmetricCipherKeySize;
    }

    /**
     * Get RANDOM algorithm name.
     * 
     * @return RANDOM algorithm name.
     */
    public String getSecureRandomName() {
        return secureRandomName;
    }

    /**
     * Set RANDOM algorithm name. Name must conform to the SecureRandom specification for use in the JCA.
     * 
     * @param secureRandomName
     *            The RANDOM algorithm to set.
     */
    public void setSecureRandomName(String secureRandomName) {
        this.secureRandomName = secureRandomName;
    }

    /**
     * Get DIGEST algorithm name.
     * 
     * @return DIGEST algorithm name.
     */
    public String getMessageDigestName() {
        return messageDigestName;
    }

    /**
     * Set DIGEST algorithm name. Name must conform to the MessageDigest specification for use in the JCA.
     * 
     * @param messageDigestName
     *            The DIGEST algorithm to set.
     */
    public void setMessageDigestName(String messageDigestName) {
        this.messageDigestName = messageDigestName;
    }

    /**
     * Get CERTIFICATE PATH VALIDATOR algorithm name.
     * 
     * @return CERTIFICATE PATH VALIDATOR algorithm name.
     */
    public String getCertPathBuilderName() {
        return certPathBuilderName;
    }

    /**
     * Set CERTIFICATE PATH VALIDATOR algorithm name. Name must conform to the CertPathBuilder specification for use in
     * the JCA.
     * 
     * @param certPathBuilderName
     *            The CERTIFICATE PATH VALIDATOR algorithm to set.
     */
    public void setCertPathBuilderName(String certPathBuilderName) {
        this.certPathBuilderName = certPathBuilderName;
    }

    /**
     * Set providers.
     * 
     * @param providers
     *            A ProviderMap with the providers to use for each algorithm.
     */
    public void setProviders(ProviderMap providers) {
        // Must not be null, since every factory method calls getProvider on this map without a
        // check.
        this.providers = providers;
    }

    /**
     * Get a Mac object that implements the specified Hmac algorithm.
     * 
     * @return the new Mac object
     * 
     * @throws NoSuchAlgorithmException
     *             if no implementing class for the specified algorithm is found in the providers.
     */
    public Mac getMac() throws NoSuchAlgorithmException {
        String name = this.getHmacName();
        Mac mac;
        // A name with no entry in the map gives null, and getInstance then searches the installed
        // JCA providers in preference order. The other factory methods below follow the same rule.
        Provider provider = this.providers.getProvider(name);
        if (provider == null) {
            mac = Mac.getInstance(name);
        }
        else {
            mac = Mac.getInstance(name, provider);
        }
        LOGGER.debug(FOUND_CL_ALG_PROV, new Object[] { mac.getClass().getSimpleName(), name,
            mac.getProvider().getName() });
        return mac;
    }

    /**
     * Get a Mac object that implements the specified HMAC algorithm and that has been initialized with the specified
     * key.
     * 
     * @param key
     *            The key for the MAC.
     * @return The initialized mac.
     * @throws NoSuchAlgorithmException
     *             If no implementing class for the specified algorithm is found in the providers.
     * @throws InvalidKeyException
     *             If the specified key is invalid.
     */
    public Mac getMac(Key key) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = this.getMac();
        // Each call builds and initializes a new Mac, so callers never share one instance's state.
        mac.init(key);
        LOGGER.debug("Instantiated algorithm {} with provider {}", hmacName, mac.getProvider().getInfo());
        return mac;
    }

    /**
     * Get a signature object that implements the SIGNATURE algorithm of this crypto specification.
     * 
     * @return the new Signature object
     * @throws NoSuchAlgorithmException
     *             if no Provider supports a Signature implementation for the specified algorithm.
     */
    public Signature getSignatureObject() throws NoSuchAlgorithmException {
        String name = this.getSignatureName();
        Signature signature;
        Provider provider = this.providers.getProvider(name);
        if (provider == null) {
            signature = Signature.getInstance(name);
        }
        else {
            signature = Signature.getInstance(name, provider);
        }
        LOGGER.debug(FOUND_CL_ALG_PROV, new Object[] { signature.getClass().getSimpleName(), name,
            signature.getProvider().getName() });
        return signature;
    }

    /**
     * Get a signature object initialized to sign.
     * 
     * @param key
     *            The key for the SIGNATURE algorithm.
     * @return The initialized signature object.
     * @throws NoSuchAlgorithmException
     *             If no Provider supports a Signature implementation for the specified algorithm.
     * @throws InvalidKeyException
     *             If the specified key is invalid.
     */
    public Signature getSignatureObject(PrivateKey key) throws InvalidKeyException, NoSuchAlgorithmException {
        Signature signature = this.getSignatureObject();
        // initSign leaves the object ready for signing only; verifying needs getSignatureObject()
        // and initVerify by the caller.
        signature.initSign(key);
        LOGGER.debug("Instantiated algorithm {} with provider {}", signatureName, signature.getProvider().getInfo());
        return signature;
    }

    /**
     * Get a Cipher object that implements the specified algorithm.
     * 
     * @return the new Cipher object
     * 
     * @throws NoSuchAlgorithmException
     *             if no Provider supports a Cipher implementation for the specified algorithm.
     * @throws NoSuchPaddingException
     *             if transformation contains a padding scheme that is not available
     */
    public Cipher getSymmetricCipher() throws GeneralSecurityException {
        // The cipher is returned uninitialized. The caller supplies the key and, for a mode such
        // as the default CBC, an IV of getIvSize() bytes.
        String name = this.getSymmetricCipherName();
        Cipher cipher;
        Provider provider = this.providers.getProvider(name);
        if (provider == null) {
            cipher = Cipher.getInstance(name);
        }
        else {
            cipher = Cipher.getInstance(name, provider);
        }
        LOGGER.debug(FOUND_CL_ALG_PROV, new Object[] { cipher.getClass().getSimpleName(), name,
            cipher.getProvider().getName() });
        return cipher;
    }

    /**
     * Get a CIPHER object that implements the asymmetric algorithm specified in the cryptoSpec.
     * 
     * @return the new Cipher object
     * @throws NoSuchAlgorithmException
     *             if no Provider supports a Cipher implementation for the specified algorithm.
     * @throws NoSuchPaddingException
     *             iftransformation contains a padding scheme that is not available
     */
    public Cipher getAsymmetricEncryptionCipher() throws GeneralSecurityException {
        // Returned uninitialized; the caller chooses encrypt or decrypt mode and the key in init.
        String name = this.getAsymmetricCipherName();
        Cipher cipher;
        Provider provider = this.providers.getProvider(name);
        if (provider == null) {
            cipher = Cipher.getInstance(name);
        }
        else {
            cipher = Cipher.getInstance(name, provider);
        }
        LOGGER.debug(FOUND_CL_ALG_PROV, new Object[] { cipher.getClass().getSimpleName(), name,
            cipher.getProvider().getName() });
        return cipher;
    }

    /**
     * Get a KeyGenerator object for generating secret keys for the HMAC algorithm specified in this crypto
     * specification.
     * 
     * @return the new KeyGenerator object
     * @throws NoSuchAlgorithmException
     *             if no Provider supports a KeyGeneratorSpi implementation for the specified algorithm
     */
    public KeyGenerator getHMacKeyGenerator() throws NoSuchAlgorithmException {
        // The HMAC name also serves as the KeyGenerator algorithm, so a name given to setHmacName
        // must be valid for both Mac and KeyGenerator, as "HmacSHA256" is.
        String name = this.getHmacName();
        KeyGenerator keyGenerator;
        Provider provider = this.providers.getProvider(name);
        if (provider == null) {
            keyGenerator = KeyGenerator.getInstance(name);
        }
        else {
            keyGenerator = KeyGenerator.getInstance(name, provider);
        }
        LOGGER.debug(FOUND_CL_ALG_PROV, new Object[] { keyGenerator.getClass().getSimpleName(), name,
            keyGenerator.getProvider().getName() });
        return keyGenerator;
    }

    /**
     * Get a KeyGenerator object for generating secret keys for the symmetric key algorithm specified in this crypto
     * specification. The generator is initialized to the key size specified in this crypto specification.
     * 
     * @return the new KeyGenerator object
     * @throws NoSuchAlgorithmException
     *             if no Provider supports a KeyGeneratorSpi implementation for the specified algorithm
     * @throws InvalidParameterException
     *             if the keysize exceeds the maximum allowable keysize (as determined from the configured jurisdiction
     *             policy files)
     */
    public KeyGenerator getSymmetricCipherKeyGenerator() throws NoSuchAlgorithmException {
        String name = this.getSymmetricCipherKeyGeneratorName();
        KeyGenerator keyGenerator;
        Provider provider = this.providers.getProvider(name);
        if (provider == null) {
            keyGenerator = KeyGenerator.getInstance(name);
        }
        else {
            keyGenerator = KeyGenerator.getInstance(name, provider);
        }
        LOGGER.debug(FOUND_CL_ALG_PROV, new Object[] { keyGenerator.getClass().getSimpleName(), name,
            keyGenerator.getProvider().getName() });
        // Initialized with this spec's key size and a new SecureRandom built from this spec. A
        // size the provider rejects surfaces here as an unchecked InvalidParameterException.
        keyGenerator.init(symmetricCipherKeySize, this.getSecureRandom());
        return keyGenerator;
    }

    /**
     * Get a MessageDigest object for generating digests using the specified algorithm in the crypto specification.
     * 
     * @return the new MessageDigest object
     * @throws NoSuchAlgorithmException
     *             if no Provider supports a MessageDigestSpi implementation for the specified algorithm
     */
    public MessageDigest getMessageDigest() throws NoSuchAlgorithmException {
        String name = this.getMessageDigestName();
        MessageDigest messageDigest;
        Provider provider = this.providers.getProvider(name);
        if (provider == null) {
            messageDigest = MessageDigest.getInstance(name);
        }
        else {
            messageDigest = MessageDigest.getInstance(name, provider);
        }
        LOGGER.debug(FOUND_CL_ALG_PROV, new Object[] { messageDigest.getClass().getSimpleName(), name,
            messageDigest.getProvider().getName() });
        return messageDigest;
    }

    /**
     * Get a CertPathBuilder object that implements the given algorithm specified in the crypto specification.
     * 
     * @return the new CertPathBuilder object
     * @throws NoSuchAlgorithmException
     *             if no Provider supports a CertPathBuilderSpi implementation for the specified algorithm
     */
    public CertPathBuilder getCertPathBuilder() throws NoSuchAlgorithmException {
        String name = this.getCertPathBuilderName();
        CertPathBuilder certPathBuilder;
        Provider provider = this.providers.getProvider(name);
        if (provider == null) {
            certPathBuilder = CertPathBuilder.getInstance(name);
        }
        else {
            certPathBuilder = CertPathBuilder.getInstance(name, provider);
        }
        LOGGER.debug(FOUND_CL_ALG_PROV, new Object[] { certPathBuilder.getClass().getName(), name,
            certPathBuilder.getProvider().getName() });
        return certPathBuilder;
    }

    /**
     * Get a secure random generator that implements the algorithm specified in the crypto specification.
     * 
     * @return the new SecureRandom object
     * @throws NoSuchAlgorithmException
     *             if no Provider supports a SecureRandomSpi implementation for the specified algorithm
     */
    public SecureRandom getSecureRandom() throws NoSuchAlgorithmException {
        // Every call returns a new SecureRandom instance of the configured algorithm.
        String name = this.getSecureRandomName();
        SecureRandom secureRandom;
        Provider provider = this.providers.getProvider(name);
        if (provider == null) {
            secureRandom = SecureRandom.getInstance(name);
        }
        else {
            secureRandom = SecureRandom.getInstance(name, provider);
        }
        LOGGER.debug(FOUND_CL_ALG_PROV, new Object[] { secureRandom.getClass().getSimpleName(), name,
            secureRandom.getProvider().getName() });
        return secureRandom;
    }

    /**
     * Set the number of bytes to use for the initialization vector.
     * 
     * @param ivSize
     *            The number of bytes to use for the initialization vector.
     */
    public void setIvSize(int ivSize) {
        // The default of 16 bytes equals the AES block size, which is the IV length CBC mode
        // requires. A different value must match the block size of symmetricCipherName, and ivSize
        // is part of the signed data and of equality.
        this.ivSize = ivSize;
    }

    /**
     * Get the number of bytes to use for the initialization vector.
     * 
     * @return The number of bytes to use for the initialization vector.
     */
    public int getIvSize() {
        return ivSize;
    }

    /**
     * Get the providers in use.
     * 
     * @return the providers.
     */
    public ProviderMap getProviders() {
        return providers;
    }

    /**
     * Get a signature algorithm.
     * 
     * @param name
     *            The name of the algorithms
     * @return The requested signature algorithm.
     * @throws NoSuchAlgorithmException
     *             If there is no implementation for the specified algorithm name.
     */
    Signature getSignature(String name) throws NoSuchAlgorithmException {
        // The algorithm name comes from the caller rather than from signatureName, but the
        // provider is still chosen from this spec's map.
        Signature signature;
        Provider provider = this.providers.getProvider(name);
        if (provider == null) {
            signature = Signature.getInstance(name);
        }
        else {
            signature = Signature.getInstance(name, provider);
        }
        LOGGER.debug(FOUND_CL_ALG_PROV, new Object[] { signature.getClass().getSimpleName(), name,
            signature.getProvider().getName() });
        return signature;
    }

    /**
     * {@inheritDoc} subclasses override this method to update the signature with the class data member to be protected
     * 
     * @param sig
     *            the signature object to update.
     * @throws SignatureException
     *             if an exception occurrs while signing.
     */
    @Override
    protected void doUpdateSig(Signature sig) throws SignatureException {
        // The order and encoding of these updates define the signed bytes. Reordering, adding or
        // dropping a field makes signatures made before the change fail to verify.
        sig.update(BytesConverter.getInstance().longToBytes(id));
        updateSigString(sig, hmacName);
        updateSigString(sig, signatureName);
        updateSigString(sig, symmetricCipherName);
        updateSigString(sig, symmetricCipherKeyGeneratorName);
        updateSigString(sig, asymmetricCipherName);
        sig.update(BytesConverter.getInstance().intToBytes(symmetricCipherKeySize));
        updateSigString(sig, secureRandomName);
        updateSigString(sig, messageDigestName);
        updateSigString(sig, certPathBuilderName);
        sig.update(BytesConverter.getInstance().intToBytes(ivSize));
    }

    private void updateSigString(Signature sig, String value) throws SignatureException {
        // A null name adds no bytes to the signature.
        if (value != null) {
            // UTF-8 is fixed so the signed bytes do not depend on the platform default charset.
            sig.update(value.getBytes(Constants.UTF8));
        }
    }

    /** {@inheritDoc} */
    @Override
    protected String getSignErrorText() {
        return I18nTextFactory.getTranslator("com.gallatix.commons.Messages").translate(SIG_ERROR);
    }

    /** {@inheritDoc} */
    @Override
    protected String getInvalidSignatureText() {
        return I18nTextFactory.getTranslator("com.gallatix.commons.Messages").translate(SIG_IS_WRONG);
    }

    /**
     * {@inheritDoc}
     * <p>
     * The hash code is calculated with the fields that define a CryptoSpec.
     * </p>
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // The hash starts from super.hashCode because equals also requires super.equals. Any field
        // added to equals must be added here too, and the reverse.
        int result = super.hashCode();
        result = prime * result + ((asymmetricCipherName == null) ? 0 : asymmetricCipherName.hashCode());
        result = prime * result + ((certPathBuilderName == null) ? 0 : certPathBuilderName.hashCode());
        result = prime * result + ((hmacName == null) ? 0 : hmacName.hashCode());
        // The long id is folded into an int by XORing its high and low 32 bits, as Long.hashCode
        // does.
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + ivSize;
        result = prime * result + ((messageDigestName == null) ? 0 : messageDigestName.hashCode());
        result = prime * result + ((providers == null) ? 0 : providers.hashCode());
        result = prime * result + ((secureRandomName == null) ? 0 : secureRandomName.hashCode());
        result = prime * result + ((signatureName == null) ? 0 : signatureName.hashCode());
        result = prime * result + ((symmetricCipherKeyGeneratorName == null) ? 0 : symmetricCipherKeyGeneratorName.hashCode());
        result = prime * result + symmetricCipherKeySize;
        result = prime * result + ((symmetricCipherName == null) ? 0 : symmetricCipherName.hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     * <p>
     * The comparison is done with the fields that define a CryptoSpec.
     * </p>
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The superclass comparison runs first, so specs with equal fields here still differ when
        // the superclass state differs.
        if (!super.equals(obj)) {
            return false;
        }
        // Guards the cast below.
        if (!(obj instanceof CryptoSpec)) {
            return false;
        }
        CryptoSpec other = (CryptoSpec) obj;
        if (asymmetricCipherName == null) {
            if (other.asymmetricCipherName != null) {
                return false;
            }
        }
        else if (!asymmetricCipherName.equals(other.asymmetricCipherName)) {
            return false;
        }
        if (certPathBuilderName == null) {
            if (other.certPathBuilderName != null) {
                return false;
            }
        }
        else if (!certPathBuilderName.equals(other.certPathBuilderName)) {
            return false;
        }
        if (hmacName == null) {
            if (other.hmacName != null) {
                return false;
            }
        }
        else if (!hmacName.equals(other.hmacName)) {
            return false;
        }
        if (id != other.id) {
            return false;
        }
        if (ivSize != other.ivSize) {
            return false;
        }
        if (messageDigestName == null) {
            if (other.messageDigestName != null) {
                return false;
            }
        }
        else if (!messageDigestName.equals(other.messageDigestName)) {
            return false;
        }
        // The provider map takes part in equality, so specs with the same algorithm names but
        // different providers are unequal.
        if (providers == null) {
            if (other.providers != null) {
                return false;
            }
        }
        else if (!providers.equals(other.providers)) {
            return false;
        }
        if (secureRandomName == null) {
            if (other.secureRandomName != null) {
                return false;
            }
        }
        else if (!secureRandomName.equals(other.secureRandomName)) {
            return false;
        }
        if (signatureName == null) {
            if (other.signatureName != null) {
                return false;
            }
        }
        else if (!signatureName.equals(other.signatureName)) {
            return false;
        }
        if (symmetricCipherKeyGeneratorName == null) {
            if (other.symmetricCipherKeyGeneratorName != null) {
                return false;
            }
        }
        else if (!symmetricCipherKeyGeneratorName.equals(other.symmetricCipherKeyGeneratorName)) {
            return false;
        }
        if (symmetricCipherKeySize != other.symmetricCipherKeySize) {
            return false;
        }
        if (symmetricCipherName == null) {
            if (other.symmetricCipherName != null) {
                return false;
            }
        }
        else if (!symmetricCipherName.equals(other.symmetricCipherName)) {
            return false;
        }
        return true;
    }

    @Override
    @CoberturaIgnore
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CryptoSpec [id=");
        builder.append(id);
        builder.append(", hmacName=");
        builder.append(hmacName);
        builder.append(", signatureName=");
        builder.append(signatureName);
        builder.append(", symmetricCipherName=");
        builder.append(symmetricCipherName);
        builder.append(", symmetricCipherKeyGeneratorName=");
        builder.append(symmetricCipherKeyGeneratorName);
        builder.append(", asymmetricCipherName=");
        builder.append(asymmetricCipherName);
        builder.append(", symmetricCipherKeySize=");
        builder.append(symmetricCipherKeySize);
        builder.append(", secureRandomName=");
        builder.append(secureRandomName);
        builder.append(", messageDigestName=");
        builder.append(messageDigestName);
        builder.append(", certPathBuilderName=");
        builder.append(certPathBuilderName);
        builder.append(", providers=");
        builder.append(providers);
        builder.append(", ivSize=");
        builder.append(ivSize);
        builder.append(']');
        return builder.toString();
    }

}
