package com.quatelor.comm.codec;

/**
 * Helper class which contains all information needed to use a switch decoder.
 * 
 * @param <S>
 *          Type of the switch token
 * @param <I>
 *          Type of the input message
 */
public final class SwitchInfo<S, I>
{
  /**
   * Fields are final and set once, so a SwitchInfo never changes after construction. Either value
   * may be null; nothing here rejects it.
   */
  private final S _switchToken;
  private final I _input;

  /**
   * Creates a new SwitchInfo.
   * 
   * @param switchToken
   *          The switch token
   * @param input
   *          The message to decode
   */
  public SwitchInfo(final S switchToken, final I input)
  {
    _switchToken = switchToken;
    _input = input;
  }

  /**
   * Gets the switch token, to determine which concrete decoder shall be used for
   * the get input.
   * 
   * @return The switch token
   */
  public S getSwitchToken()
  {
    // SwitchDecoder looks this token up by equals and hashCode in its decoder map.
    return _switchToken;
  }

  /**
   * Gets the input of this SwitchInfo.
   * 
   * @return The input
   */
  public I getInput()
  {
    // This value is passed unchanged as the input to the selected decoder.
    return _input;
  }
}
