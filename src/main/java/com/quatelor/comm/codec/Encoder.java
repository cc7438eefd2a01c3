package com.quatelor.comm.codec;

import java.util.concurrent.Callable;

/**
 * Cares about encoding objects of type <i>I</i> to objects of type <i>O</i>.
 * 
 * @param <I>
 *          Type of the object to be encoded
 * @param <O>
 *          Result type of the encoding process
 */
public abstract class Encoder<I, O>
{
  /**
   * Encodes the I object and writes the data to the O packet.
   * 
   * @param input
   *          Object to encode
   * @param output
   *          Object where the encoding result is to be written to
   * @throws EncoderException
   *           if an error occurs
   */
  public final void encode(final I input, final O output) throws EncoderException
  {
    // Each top-level call gets a fresh context, so registered tasks never leak between separate
    // encode calls.
    encodeImpl(input, output, new EncoderContext());
  }

  /**
   * Implementation of the encoding process
   * 
   * @param input
   *          Object to encode
   * @param output
   *          Object where the encoding result is to be written to
   * @throws EncoderException
   *           if an error occurs
   */
  protected void encodeImpl(final I input, final O output)
      throws EncoderException
  {
    // empty, method is meant to be overridden by implementing classes
  }

  /**
   * Implementation of the encoding process which takes an EncoderContext which
   * can be used to provide some information about the ongoing encoding process
   * to compatible encoders.
   * 
   * @param input
   *          Object to encode
   * @param output
   *          Object where the encoding result is to be written to
   * @param context
   *          Context which can be used to provide information between encoders
   * @throws EncoderException
   *           if an error occurs
   */
  protected void encodeImpl(final I input, final O output, final EncoderContext context)
      throws EncoderException
  {
    // This default drops the context. Subclasses that need the context must override the
    // three-argument form.
    encodeImpl(input, output);
  }

  /**
   * Returns a concatenated instance of this encoder and the given encoder. That
   * means, this encoder and then the given encoder write the same input object
   * to the same output object.
   * 
   * @param next
   *          Next encoder after this encoder in the encoding step
   * @return Concatenated encoder
   */
  public final Encoder<I, O> concat(final Encoder<I, O> next)
  {
    // Both encoders receive the same input and output objects, so the second writes after whatever
    // the first wrote.
    return new ConcatEncoder<>(this, next);
  }

  /**
   * Implementation of an encoder which concatenates two other encoder instances.
   * 
   * @param <I>
   *          The type of the input object
   * @param <O>
   *          The type of the output object
   */
  private static final class ConcatEncoder<I, O> extends Encoder<I, O>
  {
    private final Encoder<I, O> _first;
    private final Encoder<I, O> _second;

    /**
     * Creates a new ConcatEncoder
     * 
     * @param first
     *          The first encoder executed in the encoding process
     * @param second
     *          The second encoder executed in the encoding process
     */
    public ConcatEncoder(final Encoder<I, O> first, final Encoder<I, O> second)
    {
      _first = first;
      _second = second;
    }

    /**
     * Overriding the two-argument form means the inherited three-argument form ignores any caller
     * context. A nested ConcatEncoder therefore always uses its own context.
     */
    @Override
    public void encodeImpl(final I input, final O output)
        throws EncoderException
    {
      // temporary context to share some information between encoders
      final EncoderContext context = new EncoderContext();

      // Only the first encoder sees the shared context, so only it can schedule a task to run
      // after the second.
      _first.encodeImpl(input, output, context);
      // The second encoder runs through encode with its own fresh context. Any task it registers
      // there is never run by this class.
      _second.encode(input, output);

      // check, if another encoder has added a task which shall be executed after
      // the second encoder
      if (context._afterSecondEncoder != null)
      {
        try
        {
          // The task runs only after the second encoder has finished writing, so it can rely on
          // the second encoder's output being present.
          context._afterSecondEncoder.call();
        }
        catch (final Exception e)
        {
          // Checked and unchecked exceptions from the task are both wrapped. An EncoderException
          // thrown by either encoder itself propagates unwrapped.
          throw new EncoderException("Error calling 'after next encoder task'", e);
        }
      }
    }
  }

  /**
   * Class which is intended to be used by encoders to store information which
   * are going to be shared between several encoders in an encoder chain of an
   * output message.
   */
  protected static final class EncoderContext
  {
    /**
     * Holds at most one task. A null value means nothing is scheduled.
     */
    private Callable<Void> _afterSecondEncoder = null;

    /**
     * Tells the encoding process that the given callable should be executed
     * after the next encoder in the encoding chain.
     * 
     * @param encoderTask
     *          The encoding task to be executed
     */
    public void afterNextEncoder(final Callable<Void> encoderTask)
    {
      // A second registration replaces the first, so only the last task registered runs.
      _afterSecondEncoder = encoderTask;
    }
  }
}
