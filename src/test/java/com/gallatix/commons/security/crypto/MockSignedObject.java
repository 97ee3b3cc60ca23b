package com.gallatix.commons.security.crypto;

import com.gallatix.commons.Constants;

import java.security.Signature;
import java.security.SignatureException;

/**
 * A SignedObject whose signed data is a string, for the tests.
 */
public class MockSignedObject extends SignedObject {

  private static final long serialVersionUID = 1L;

  /** The data signed. */
  private final String data;

  /**
   * Instantiates an object signed with the default algorithm.
   *
   * @param data the data to sign
   */
  public MockSignedObject(final String data) {
    // No algorithm is given, so the superclass default applies, which the tests expect to be
    // SHA256withRSA.
    this.data = data;
  }

  /**
   * Instantiates an object signed with the given algorithm.
   *
   * @param signatureAlgorithm the signature algorithm name
   * @param data the data to sign
   */
  public MockSignedObject(final String signatureAlgorithm, final String data) {
    super(signatureAlgorithm);
    this.data = data;
  }

  @Override
  protected void doUpdateSig(final Signature sig) throws SignatureException {
    // Only the string's UTF-8 bytes are signed, so objects with equal data and algorithm feed the
    // same input to the signature.
    sig.update(data.getBytes(Constants.UTF8));
  }

  @Override
  protected String getSignErrorText() {
    // The tests compare exceptions against these two texts word for word, so changing either
    // breaks their assertions.
    return "Error signing or verifying the object";
  }

  @Override
  protected String getInvalidSignatureText() {
    return "Invalid signature object";
  }
}
