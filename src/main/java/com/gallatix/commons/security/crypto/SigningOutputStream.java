package com.gallatix.commons.security.crypto;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class SigningOutputStream is an output stream sub class which
 * will update a Signature object with the data written to it and sign it when the stream is closed.
 * The data itself is not written anywhere else.
 *
 *<p>Usage is to pass the {@link Signature} object in the SigningOutputStream's constructor.
 * Then, this stream can be written to by the caller. On closing the stream,
 * the signature can be retrieved by calling the {@link #getSignature()} method to get
 * the signature bytes.
 *
 *
 */
public class SigningOutputStream extends OutputStream {

  /** The Constant LOGGER is the logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(SigningOutputStream.class);

  /** The signer is the Signature object to update. */
  private final Signature signer;

  /** The closed.
   * Indicates the stream has been closed.
   */
  private boolean closed;

  /** The signature as bytes on the data written up to when the stream is closed. */
  private byte[] signature;

  /**
   * Instantiates the SigningOutputStream with the Signature object to use for this.
   * This Signature will be updated as bytes are written to the stream.
   * Once the object is closed, the {@link #getSignature()} method can be called
   * to get the signature if the calls to update the output stream were successful.
   *
   * @param signer is the Signature signature to update with the calls
   * to the methods of this stream. This object cannot be null.
   */
  public SigningOutputStream(final Signature signer) {
    super();

    if (signer == null) {
      // A null signer is rejected here instead of at the first write.
      throw new NullPointerException("The Signature is required");
    }
    this.signer = signer;
  }

  /* (non-Javadoc)
   * @see java.io.OutputStream#write(int)
   */
  @Override
  public void write(final int b) throws IOException {
    if (closed) {
      // A write after close throws IllegalStateException, not IOException.
      throw new IllegalStateException("Cannot write to closed stream");
    }
    try {
      // Only the low 8 bits of b are signed, as the OutputStream contract requires.
      signer.update((byte) b);
    } catch (SignatureException e) {
      LOGGER.error("Error updating signature", e);
      // Only the message is kept; the SignatureException is logged but not chained as the cause.
      throw new IOException(e.getMessage());
    }
  }

  /* (non-Javadoc)
   * @see java.io.OutputStream#write(byte[])
   */
  @Override
  public void write(final byte[] b) throws IOException {
    if (closed) {
      throw new IllegalStateException("Cannot write to closed stream");
    }
    try {
      signer.update(b);
    } catch (SignatureException e) {
      LOGGER.error("Error updating signature", e);
      throw new IOException(e.getMessage());
    }
  }

  /* (non-Javadoc)
   * @see java.io.OutputStream#write(byte[], int, int)
   */
  @Override
  public void write(final byte[] b, final int off, final int len) throws IOException {
    if (closed) {
      throw new IllegalStateException("Cannot write to closed stream");
    }
    // Only the requested slice is signed. For example, off=2 and len=3 signs b[2], b[3] and b[4].
    // Bad bounds throw from System.arraycopy.
    final byte[] ba = new byte[len];
    System.arraycopy(b, off, ba, 0, len);

    try {
      signer.update(ba);
    } catch (SignatureException e) {
      LOGGER.error("Error updating signature", e);
      throw new IOException(e.getMessage());
    }
  }

  /* (non-Javadoc)
   * @see java.io.OutputStream#close()
   */
  @Override
  public void close() throws IOException {
    if (!closed) {
      // closed is set before signing. If sign() fails, a second close() does not retry, and
      // getSignature() then returns null.
      closed = true;
      try {
        signature = signer.sign();
      } catch (SignatureException e) {
        LOGGER.error("Error signing the stream", e);
        throw new IOException(e.getMessage());
      }
    }
  }

  /**
   * Gets the signature which is defined once the stream is closed.
   *
   * @return the signature
   */
  public byte[] getSignature() {
    // The signature exists only after close, so an open stream is refused.
    if (!closed) {
      LOGGER.error("Cannot get the signature for an open stream");
      throw new IllegalStateException("Cannot get the signature for an open stream");
    }
    return signature;
  }
}
