package com.gallatix.commons.security.crypto;

/**
 * The SignedObjectException is thrown by any method in the {@link SignedObject}
 * abstract class. This failure may be thrown when signing or verifying the signature.
 *
 */
public class SignedObjectException extends Exception {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 1340847990815732059L;

  /**
   * Instantiates a new signed object exception with the message text.
   *
   * @param message is an I18n message string.
   */
  public SignedObjectException(final String message) {
    // The message is shown as is, so callers pass text that is already translated, such as
    // getInvalidSignatureText().
    super(message);
  }

  /**
   * Instantiates a new signed object exception with the cause.
   *
   * @param cause the cause
   */
  public SignedObjectException(final Throwable cause) {
    super(cause);
  }

  /**
   * Instantiates a new signed object exception with the message text.
   *
   * @param message the message text
   * @param cause the cause of this throwable
   */
  public SignedObjectException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
