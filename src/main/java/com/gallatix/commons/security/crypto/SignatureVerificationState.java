package com.gallatix.commons.security.crypto;

/**
 * The SignatureVerificationState enumeration is the status value used
 * to store the verification status of a signed object. It indicates
 * whether the signature has been verified yet, and if so, whether it
 * was valid.
 *
 */
public enum SignatureVerificationState {

  /** Unsigned. */
  UNSIGNED,

  /** Sign operation failed. */
  SIGN_FAILED,

  /** Unverified. */
  UNVERIFIED,

  /** Verified OK. */
  VERIFIED,

  /** Verification failed. */
  VERIFY_FAILED
}
