package com.quatelor.comm.codec;

import com.quatelor.comm.ConnectionException;

/**
 * Thrown if a {@link Decoder} could not decode a message.
 */
public class DecoderException extends ConnectionException
{
  /** The serialization version. */
  private static final long serialVersionUID = -7705513871264619045L;

  /**
   * Constructor.
   * 
   * @param message
   *          A message to inform the developer or user about the reason why
   *          this exception has been raised.
   */
  public DecoderException(final String message)
  {
    // A decoder failure carries only a message here, with no cause attached.
    super(message);
  }
}
