package com.quatelor.comm.codec;

import com.quatelor.comm.ConnectionException;

/**
 * Thrown if an {@link Encoder} could not encode a message.
 */
public class EncoderException extends ConnectionException
{
  /** The serialization version. */
  private static final long serialVersionUID = 2318462990127554803L;

  /**
   * Constructor.
   * 
   * @param message
   *          A message to inform the developer or user about the reason why
   *          this exception has been raised.
   */
  public EncoderException(final String message)
  {
    super(message);
  }

  /**
   * Constructor.
   * 
   * @param message
   *          A message to inform the developer or user about the reason why
   *          this exception has been raised.
   * @param ex
   *          The throwable that caused this error.
   */
  public EncoderException(final String message, final Throwable ex)
  {
    // The cause is passed on, so the failure inside the encoder stays reachable through getCause()
    // of this exception.
    super(message, ex);
  }
}
