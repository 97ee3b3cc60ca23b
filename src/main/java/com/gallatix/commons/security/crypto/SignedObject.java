package com.gallatix.commons.security.crypto;

import com.gallatix.commons.Constants;
import com.gallatix.commons.Mutex;
import com.gallatix.commons.i18n.I18nText;
import com.gallatix.commons.i18n.I18nTextFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The abstract Class SignedObject provides a framework for accessing objects which are
 * signed with the {@link Signature} class in the security package of Java. To use this,
 * you need to derive a class implementing the abstract doUpdateSig method to
 * update the signature at the appropriate place. This class will manage performing those
 * calls, as well as maintaining any needed transient state data, and the
 * Signature algorithm name to use. The signature bytes and Signature algorithm are serialized
 * with this object, along with the subclass data defined but not the transient state information.
 *
 *<p>The signature algorithm can be chosen in the constructor or by calling the
 * setSignatureAlgorithm method before performing a sign.
 *
 *
 */

public abstract class SignedObject implements Serializable {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 1171219365022265258L;

  /** The Constant LOGGER is the logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(SignedObject.class);

  /** The SIG_WRONG_KEY is an error message when the public key changes on verify.
   */
  private static final String SIG_WRONG_KEY =
      I18nText.markKey("The public key presented has changed since the last verification");

  /** The DEF_ALGORITHM is the default signature algorithm to use if a null is passed for the signature algorithm. */
  private static final String DEF_ALGORITHM = "SHA256withRSA";

  /**
   * mutex is the object used to synchronize access to this object.
   */
  private final Mutex mutex = new Mutex();

  /**
   * signature is the array of bytes of the signature.
   */
  private byte[] signature;

  /**
   * signatureAlgorithm is the name of the algorithm used to sign this object.
   */
  private String signatureAlgorithm;

  /**
   * lastPublicKey is the public key used in the last successful verification.
   */
  private transient PublicKey lastPublicKey;

  /**
   * signatureVerificationState is the status of the verification with this signature.
   */
  private transient SignatureVerificationState signatureVerificationState;

  /**
   * Instantiates a new signed object using the default signature algorithm.
   */
  protected SignedObject() {
    // A null algorithm selects DEF_ALGORITHM.
    this(null);
  }

  /**
   * Constructor with setting the signature algorithm.
   *
   * Instantiates a new signed object.
   *
   * @param signatureAlgorithm is the signature algorithm name to use from the {@link CryptoSpec},
   * or pass in null to choose the default.
   */
  protected SignedObject(final String signatureAlgorithm) {
    // A new object is UNSIGNED and has an empty signature array, never a null one.
    this.signatureAlgorithm = signatureAlgorithm == null ? DEF_ALGORITHM : signatureAlgorithm;
    this.signatureVerificationState = SignatureVerificationState.UNSIGNED;
    this.signature = new byte[0];
  }

  /**
   * Do update sig to allow the subclass to update the Signature hash with the data
   * from the subclass to include in the signature. This should call the update method on the signature
   * object passed in with the data to be included in that hash. You can pass one or more parameters this way.
   *
   * @param sig is the signature object to update with the data values that need
   * to be included in the hash signed by the signature.
   * @throws SignatureException can be thrown with an updating the signature
   */
  protected abstract void doUpdateSig(Signature sig) throws SignatureException;

  /**
   * Gets the sign error text.
   *
   * @return the sign error text message if there is a failure signing this object.
   */
  protected abstract String getSignErrorText();

  /**
   * Gets the invalid signature text message used when the object has not been successfully verified,
   * but a verification has been attempted.
   *
   * @return the invalid signature text message
   */
  protected abstract String getInvalidSignatureText();

  /**
   * Gets the signature for the object.
   *
   * @return the signature in bytes.
   */
  public byte[] getSignature() {
    synchronized (mutex) {
      // A copy is returned so callers cannot change the stored signature bytes.
      return Arrays.copyOf(signature, signature.length);
    }
  }

  /**
   * Sets the signature for the object.
   *
   * @param signature - the signature in bytes.
   */
  public void setSignature(final byte[] signature) {
    synchronized (mutex) {
      // Any bytes set from outside count as unverified, and lastPublicKey is cleared. A null
      // argument throws NullPointerException at signature.length.
      this.signature = Arrays.copyOf(signature, signature.length);
      setSignatureVerificationState(SignatureVerificationState.UNVERIFIED);
    }
  }

  /**
   * Gets the signature algorithm used for this object.
   *
   * @return the the signature algorithm name
   */
  public String getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  /**
   * Sets the signature algorithm name to use for signing this object.
   *
   * @param signatureAlgorithm - the signature algorithm name
   */
  public void setSignatureAlgorithm(final String signatureAlgorithm) {
    synchronized (mutex) {
      // The algorithm name is itself part of the signed data, so changing it throws away the
      // signature and resets to UNSIGNED. Setting the same name keeps the existing signature.
      if (!this.signatureAlgorithm.equals(signatureAlgorithm)) {
        this.signatureAlgorithm = signatureAlgorithm;
        setSignatureVerificationState(SignatureVerificationState.UNSIGNED);
        signature = new byte[0];
      }
    }
  }

  /**
   * Gets the signature verification status.
   *
   * @return the signature verification status
   */
  public SignatureVerificationState getSignatureVerificationState() {
    synchronized (mutex) {
      return signatureVerificationState;
    }
  }

  /**
   * Sets the signature verification status.
   *
   * @param signatureVerificationState the new signature verification state
   */
  public void setSignatureVerificationState(final SignatureVerificationState signatureVerificationState) {
    synchronized (mutex) {
      this.signatureVerificationState = signatureVerificationState;
      // Leaving VERIFIED clears the remembered key, so the key-change check in checkSignature
      // applies only after a successful verification.
      if (signatureVerificationState != SignatureVerificationState.VERIFIED) {
        lastPublicKey = null;
      }
    }
  }

  /**
   * Check signature associated with this object.
   *
   * @param publicKey is the public key to use in checking the signature
   * @param cryptoSpec the crypto spec which specifies the signature algorithm.
   * @throws SignedObjectException if the signature is missing, empty or invalid
   */
  public void checkSignature(final PublicKey publicKey, final CryptoSpec cryptoSpec) throws SignedObjectException {
    synchronized (mutex) {
      // This fails before any crypto work when there is nothing to verify.
      if (signatureVerificationState == SignatureVerificationState.UNSIGNED || signature.length == 0) {
        throw new SignedObjectException(getInvalidSignatureText());
      }

      // After a successful verify, a different key is refused and the state drops to
      // VERIFY_FAILED. Verifying again with the same key goes through the full check.
      if (signatureVerificationState == SignatureVerificationState.VERIFIED && !lastPublicKey.equals(publicKey)) {
        setSignatureVerificationState(SignatureVerificationState.VERIFY_FAILED);
        throw new SignedObjectException(
            I18nTextFactory.getTranslator("com.gallatix.commons.Messages").translate(SIG_WRONG_KEY));
      }

      try {
        final Signature sig = getSigObject(cryptoSpec);
        sig.initVerify(publicKey);
        doUpdateSig(sig);
        // The algorithm name is fed in after the subclass data, in the same order as in sign.
        // Changing the order on either side breaks every existing signature.
        sig.update(signatureAlgorithm.getBytes(Constants.UTF8));

        if (!sig.verify(getSignature())) {
          lastPublicKey = null;
          setSignatureVerificationState(SignatureVerificationState.VERIFY_FAILED);
          throw new SignedObjectException(getInvalidSignatureText());
        }

        // The state is set before the key because setting VERIFIED does not clear lastPublicKey.
        // The key assigned next therefore survives.
        setSignatureVerificationState(SignatureVerificationState.VERIFIED);
        lastPublicKey = publicKey;
      } catch (GeneralSecurityException e) {
        LOGGER.warn("Error verifying signature", e);
        lastPublicKey = null;
        setSignatureVerificationState(SignatureVerificationState.VERIFY_FAILED);
        throw new SignedObjectException(getSignErrorText(), e);
      }
    }
  }

  /**
   * Signs this object.
   *
   * @param privateKey is the private key used to do the signing
   * @param cryptoSpec the crypto spec which specifies the signature algorithm.
   * @throws SignedObjectException  if there is a failure in signing.
   */
  public void sign(final PrivateKey privateKey, final CryptoSpec cryptoSpec) throws SignedObjectException {
    synchronized (mutex) {
      try {
        final Signature sig = getSigObject(cryptoSpec);
        sig.initSign(privateKey);
        doUpdateSig(sig);
        sig.update(signatureAlgorithm.getBytes(Constants.UTF8));
        signature = sig.sign();
        // A freshly signed object is UNVERIFIED, not VERIFIED. Only checkSignature can reach
        // VERIFIED.
        setSignatureVerificationState(SignatureVerificationState.UNVERIFIED);
      } catch (GeneralSecurityException e) {
        LOGGER.warn("Error signing object", e);
        // After a failure the signature is empty, so a later checkSignature rejects the object
        // before verifying.
        setSignatureVerificationState(SignatureVerificationState.SIGN_FAILED);
        signature = new byte[0];
        throw new SignedObjectException(getSignErrorText(), e);
      }
    }
  }

  /**
   * Hash code.
   *
   * @return the hash code
   */
  @Override
  public int hashCode() {
    // Only the algorithm name counts, which matches equals. The signature bytes and the subclass
    // data are ignored unless a subclass overrides these methods.
    final int prime = 31;
    int result = 1;
    result = prime * result + signatureAlgorithm.hashCode();
    return result;
  }

  /**
   * Equals in comparing to another object.
   *
   * @param obj the object to compare to
   * @return true, if the other object is a SignedObject with the same signature algorithm
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == null) {
      return false;
    }

    if (!(obj instanceof SignedObject)) {
      return false;
    }

    final SignedObject other = (SignedObject) obj;
    if (!signatureAlgorithm.equals(other.signatureAlgorithm)) {
      return false;
    }

    return true;
  }

  /**
   * Gets the Signature object for this object's signature algorithm.
   *
   * @param cryptoSpec is the crypto spec specifying the signing provider
   * @return the signature object to use.
   * @throws NoSuchAlgorithmException the no such algorithm exception if the requested signing algorithm is not available
   */
  private Signature getSigObject(final CryptoSpec cryptoSpec) throws NoSuchAlgorithmException {
    Signature sig;

    final String signatureName = cryptoSpec.getSignatureName();

    // The CryptoSpec's ready Signature object is used only when its algorithm matches this
    // object's. Otherwise a Signature for this object's own algorithm is requested.
    if (signatureAlgorithm.equals(signatureName)) {
      sig = cryptoSpec.getSignatureObject();
    } else {
      LOGGER.info(
          "Signing with algorithm {} instead of CryptoSpec algorithm {}",
          this.signatureAlgorithm,
          cryptoSpec.getSignatureAlgorithm());
      sig = cryptoSpec.getSignature(signatureAlgorithm);
    }

    return sig;
  }

  /**
   * Read object.
   * Overridden to initialize the signature verification state
   *
   * @param ois is the object input stream to read from
   * @throws IOException Signals that an I/O exception has occurred.
   * @throws ClassNotFoundException the class not found exception
   */
  private void readObject(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
    // Transient fields come back null. The state is rebuilt from the signature bytes: null or
    // empty gives UNSIGNED, anything else gives UNVERIFIED. A deserialized object must always be
    // verified again.
    ois.defaultReadObject();
    if (signature == null || signature.length == 0) {
      signatureVerificationState = SignatureVerificationState.UNSIGNED;
    } else {
      signatureVerificationState = SignatureVerificationState.UNVERIFIED;
    }
    lastPublicKey = null;
  }
}
