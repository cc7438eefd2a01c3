package com.quatelor.comm.codec;

/**
 * Decodes an object of type <i>I</i> to an object of type <i>O</i>.
 * 
 * @param <I>
 *          Type of the object to be decoded
 * @param <O>
 *          Type of the result of the decoding process
 */
public abstract class Decoder<I, O>
{
  /**
   * Decodes the given object.
   * 
   * @param obj
   *          Object to be decoded
   * @return Decoded object
   * @throws DecoderException
   *           if an error occurs
   */
  public final O decode(final I obj) throws DecoderException
  {
    // Every decode, including each stage of a concatenated chain, goes through this single final
    // entry point.
    return decodeImpl(obj);
  }

  /**
   * Implementation of the decoding process
   * 
   * @param obj
   *          Object to be decoded
   * @return Decoded object
   * @throws DecoderException
   *           if an error occurs
   */
  protected abstract O decodeImpl(I obj) throws DecoderException;

  /**
   * Returns a concatenated instance of this decoder and the given decoder. That
   * means, the output of this decoder will be passed as input to the given
   * decoder.
   * 
   * @param <T>
   *          Type of the result of the decoding process of the concatenated
   *          decoder
   * @param next
   *          Next decoder after this decoder in the decoding step
   * @return Concatenated decoder
   */
  public final <T> Decoder<I, T> concat(final Decoder<O, T> next)
  {
    // Chains can be built repeatedly. a.concat(b).concat(c) nests, so a and b run first as one
    // ConcatDecoder, then c.
    return new ConcatDecoder<>(this, next);
  }

  /**
   * Implementation of a decoder which concatenates two other decoder instances.
   * 
   * @param <A>
   *          The type of the input object
   * @param <B>
   *          The type of the output object of the first decoder / the input
   *          object of the second decoder.
   * @param <C>
   *          The type of the output object
   */
  private static final class ConcatDecoder<A, B, C> extends Decoder<A, C>
  {
    private final Decoder<A, B> _first;
    private final Decoder<B, C> _second;

    /**
     * Creates a new ConcatDecoder
     * 
     * @param first
     *          The first decoder executed in the decoding process
     * @param second
     *          The second decoder executed in the decoding process
     */
    public ConcatDecoder(final Decoder<A, B> first, final Decoder<B, C> second)
    {
      _first = first;
      _second = second;
    }

    @Override
    public C decodeImpl(final A obj) throws DecoderException
    {
      // Exceptions from the first stage propagate unchanged, and the second stage is not run.
      final B intermediateOutput = _first.decode(obj);
      // if the intermediate result is null break here and return null
      return intermediateOutput != null ? _second.decode(intermediateOutput) : null;
    }
  }
}
