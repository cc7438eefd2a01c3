package com.quatelor.comm.codec;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to switch between decoders in a decoding step which are described by a
 * switch token.
 * 
 * @param <M>
 *          Type of the object which contains the information to get a
 *          switch-info object
 * @param <S>
 *          Type of the information for a switch info object used to determine
 *          which decoder shall perform the decoding process.
 * @param <I>
 *          Type of the input packet for the specific decoders
 * @param <O>
 *          Type of the decoded representation of the given input message
 */
public final class SwitchDecoder<M, S, I, O> extends Decoder<M, O>
{
  /**
   * Must return a non-null SwitchInfo. A null result fails in decodeImpl with a
   * NullPointerException, not a DecoderException.
   */
  private Decoder<M, SwitchInfo<S, I>> _switchInfoDecoder = null;
  /**
   * Plain HashMap, so a null token is a valid key, and tokens match by equals and hashCode.
   */
  private Map<S, Decoder<I, O>> _decoders = new HashMap<>();

  /**
   * Creates a instance which decodes the given input message with the decoder
   * contained in the provided switch information.
   * 
   * @param switchInfoDecoder
   *          Decoder which is used to determine the switch info which decoder
   *          shall be used to decode the input message.
   */
  public SwitchDecoder(final Decoder<M, SwitchInfo<S, I>> switchInfoDecoder)
  {
    _switchInfoDecoder = switchInfoDecoder;
  }

  /**
   * Adds a switch decoder.
   * 
   * @param switchToken
   *          Switch token which identifies the provided decoder
   * @param decoder
   *          Decoder for decoding the input message
   * @return This decoder for further configuration and decoding chain building
   */
  public SwitchDecoder<M, S, I, O> addDecoder(
      final S switchToken,
      final Decoder<I, O> decoder)
  {
    // Registering the same token again silently replaces the earlier decoder.
    _decoders.put(switchToken, decoder);
    return this;
  }

  @Override
  protected O decodeImpl(final M messageProvider) throws DecoderException
  {
    // get the switch info for the input message to decide which decoder to use
    final SwitchInfo<S, I> switchInfo = _switchInfoDecoder.decode(messageProvider);

    // get the decoder and decode the message
    final Decoder<I, O> concreteDecoder = getDecoder(switchInfo.getSwitchToken());
    // The input carried by the SwitchInfo goes to the selected decoder, not the original
    // messageProvider.
    return concreteDecoder.decode(switchInfo.getInput());
  }

  /**
   * Gets the defined decoder by the given switch token.
   * 
   * @param switchToken
   *          The switch token.
   * @return The decoder
   * @throws DecoderException
   *           if the given switch token is invalid
   */
  private Decoder<I, O> getDecoder(final S switchToken) throws DecoderException
  {
    // Returns null both for an unknown token and for a token mapped to null. Both cases are
    // reported as an invalid token.
    final Decoder<I, O> decoder = _decoders.get(switchToken);
    if (decoder == null)
    {
      // The token is rendered with string concatenation, so a null token appears as 'null'.
      throw new DecoderException("Invalid token '" + switchToken + "' in decoder switch.");
    }
    return decoder;
  }
}
