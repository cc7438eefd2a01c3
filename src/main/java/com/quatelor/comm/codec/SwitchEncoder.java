package com.quatelor.comm.codec;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to select one out of several encoders which are meant to be used to
 * encode the given input message object to the provided output message object.
 * 
 * @param <I>
 *          Type of the input message
 * @param <O>
 *          Type of the output message representation
 */
public final class SwitchEncoder<I, O> extends Encoder<I, O>
{
  // map which stores all the encoders which are used by this class
  private final Map<Class<?>, Encoder<?, O>> _encoders = new HashMap<>();

  /**
   * Adds an encoder to the switch encoder. An encoder already added for the
   * same input type is replaced.
   * 
   * @param <T>
   *          Input type of the encoder to add
   * @param inputType
   *          Object's class which describes the input type of the add encoder
   * @param encoder
   *          Encoder to add
   * @return This encoder instance
   */
  public <T extends I> SwitchEncoder<I, O> addEncoder(
      final Class<? extends T> inputType,
      final Encoder<T, O> encoder) throws IllegalArgumentException
  {
    // The key is the exact class, and a later call with the same class replaces the earlier
    // encoder.
    _encoders.put(inputType, encoder);
    return this;
  }

  @Override
  protected void encodeImpl(final I objToEncode, final O packetToWrite)
      throws EncoderException
  {
    // get the required encoder via the input class which encodes the object
    @SuppressWarnings("unchecked")
    final Encoder<I, O> encoder = (Encoder<I, O>) _encoders.get(objToEncode.getClass());
    // Lookup uses the exact runtime class, so a subclass of a registered type is not matched and
    // falls into the else branch. A null input throws NullPointerException on the getClass call
    // above.
    if (encoder != null)
    {
      // forward the encoding process to the concrete encoder
      encoder.encode(objToEncode, packetToWrite);
    }
    else
    {
      // Unregistered types always fail here, never with a silent no-op.
      throw new EncoderException(
          "Unable to find an encoder for this input message.\n"
              + "Forgotten to add an encoder by using 'addEncoder(Class<? extends T>, Encoder<T, O>)' method?");
    }
  }
}
