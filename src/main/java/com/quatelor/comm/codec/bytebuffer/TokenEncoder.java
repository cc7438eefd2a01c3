package com.quatelor.comm.codec.bytebuffer;

import com.quatelor.comm.codec.Encoder;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Appends a byte array (token) to the byte stream of a message as defined during {@link TokenEncoder} creation.
 *
 * @see TokenDecoder
 */
public final class TokenEncoder extends Encoder<Object, ByteBuffer> {

  private final byte[] _token;

  /**
   * Creates a TokenEncoder with the given token and the default character set encoding.
   *
   * @see Charset#defaultCharset()
   *
   * @param token
   *    The token that is appended to the byte stream of the encoded message.
   */
  public TokenEncoder(String token) {
    this(token, Charset.defaultCharset());
  }

  /**
   * Creates a TokenEncoder with the given token and character set encoding.
   *
   * @param token
   *    The token that is appended to the byte stream of the encoded message.
   * @param charset
   *    The chards set encoding used to encode the given <code>token</code> to a byte array.
   */
  public TokenEncoder(String token, Charset charset) {
    this(toBytes(token, charset));
  }

  /**
   * Creates a TokenEncoder with the given token (converted to a byte array).
   *
   * @param token
   *    The byte array that shall be appended to the byte stream of the encoded message.
   */
  public TokenEncoder(byte[] token) {
    if (token == null) {
      throw new IllegalArgumentException("Argument cannot be null");
    }
    if (token.length == 0) {
      throw new IllegalArgumentException("Token cannot be empty");
    }
    _token = token;
  }

  // copies only the encoded bytes, the backing array may be larger
  private static byte[] toBytes(String token, Charset charset) {
    // charset.encode may return a buffer whose backing array is longer than the encoded bytes,
    // hence the copy of remaining only.
    final ByteBuffer encoded = charset.encode(token);
    final byte[] bytes = new byte[encoded.remaining()];
    encoded.get(bytes);
    return bytes;
  }

  @Override
  protected void encodeImpl(Object in, ByteBuffer out) {
    // Written at the encoder's turn in the chain, so the token follows whatever earlier encoders
    // already put into out.
    out.put(_token);
  }
}
