package com.quatelor.comm.codec.bytebuffer;

import com.quatelor.comm.codec.Encoder;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

/**
 * Encodes a message in the form {@code [PREFIX][MESSAGE][POSTFIX]}.
 *
 * @see EnclosingTokenDecoder
 */
public final class EnclosingTokenEncoder<I> extends Encoder<I, ByteBuffer> {

  private final byte[] _prefix;
  private final byte[] _postfix;

  /**
   * Creates a new EnclosingTokenEncoder given the prefix and postfix defined by <tt>prefix</tt>
   * and <tt>postfix</tt>.
   * The strings are converted to bytes with the platform's default character set.
   *
   * @param prefix
   *    The prefix to the message, this argument cannot be {@code null}.
   * @param postfix
   *    The suffix to the message, this argument cannot be {@code null}.
   */
  public EnclosingTokenEncoder(String prefix, String postfix) {
    // Uses the platform default charset, so both ends must share it for the bytes to match the
    // decoder.
    this(prefix.getBytes(), postfix.getBytes());
  }

  /**
   * Creates a new EnclosingTokenEncoder given the prefix and postfix defined by <tt>prefix</tt>
   * and <tt>postfix</tt>.
   * The given bytes are written as they are.
   *
   * @param prefix
   *    The prefix to the message, this argument cannot be {@code null}.
   * @param postfix
   *    The suffix to the message, this argument cannot be {@code null}.
   */
  public EnclosingTokenEncoder(byte[] prefix, byte[] postfix) {
    // Same rules as the decoder, so frames written here can be parsed by an EnclosingTokenDecoder
    // built with the same tokens.
    EnclosingTokenHelper.check(prefix, postfix);
    _prefix = prefix;
    _postfix = postfix;
  }

  @Override
  protected void encodeImpl(I in, final ByteBuffer out, EncoderContext context) {
    // write prefix
    out.put(_prefix);

    // Write postfix after the message
    context.afterNextEncoder(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        out.put(_postfix);
        return null;
      }
    });
  }
}
