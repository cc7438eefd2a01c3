package com.quatelor.comm.codec.bytebuffer;

import static com.quatelor.comm.codec.bytebuffer.SegmenterUtil.NOT_FOUND;

import com.quatelor.comm.codec.Decoder;
import com.quatelor.comm.codec.DecoderException;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Scans a {@link ByteBuffer} for a given token (such as "\r\n" in clear text messages).
 */
public final class TokenDecoder extends Decoder<ByteBuffer, ByteBuffer> {

  /**
   * Non-empty by construction, so a match always covers at least one byte.
   */
  private final byte[] _token;

  private boolean _included = false;


  /**
   * Creates a {@link TokenDecoder} that tries to find <tt>token</tt> in the byte buffer. The character set of the
   * provided <tt>token</tt> is determined by the {@link Charset#defaultCharset()}.
   *
   * @param token
   *    the string to search in the byte buffer
   */
  public TokenDecoder(String token) {
    this(token, Charset.defaultCharset());
  }

  /**
   * Creates a segmenter that tries to find <tt>token</tt> (with the given <tt>charset</tt>) in the byte buffer.
   *
   * @param token
   *    the string to search in the byte buffer
   * @param charset
   *    the character set to encode the <tt>token</tt> to a byte array
   */
  public TokenDecoder(String token, Charset charset) {
    this(toBytes(token, charset));
  }

  /**
   * Creates a segmenter that tries to find <tt>token</tt> in the byte buffer. Thereby no character set is determined.
   *
   * @param token
   *    the byte array to search in the byte buffer
   */
  public TokenDecoder(byte[] token) {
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
    // Uses the charset's encoder so the token bytes match what an encoder with the same charset
    // writes.
    final ByteBuffer encoded = charset.encode(token);
    final byte[] bytes = new byte[encoded.remaining()];
    encoded.get(bytes);
    return bytes;
  }

  /**
   * A TokenDecoder must know whether or not the found token should be included in the result or not.
   *
   * @return <tt>true</tt> if the found token is included in the resulting message.
   */
  public boolean isTokenIncluded() {
    return _included;
  }

  /**
   * The decoder must know whether or not the found token should be included in the result or not. Default is
   * <tt>false</tt>.
   *
   * @param consume
   *    <tt>true</tt> if the found token is be part of the resulting message.
   * @return this instance for flow-control
   */
  public TokenDecoder setTokenIncluded(boolean consume) {
    _included = consume;
    return this;
  }

  @Override
  protected ByteBuffer decodeImpl(ByteBuffer in) throws DecoderException {
    // Too few bytes to hold the token; null lets the caller wait for more data.
    if (in.remaining() < _token.length) {
      return null;
    }
    // Searches from the position to the limit; the position has not moved yet.
    int tokenPos = SegmenterUtil.indexOf(_token, in);
    if (tokenPos == NOT_FOUND) {
      // Keeps the last _token.length bytes, which may hold a token split across reads, and drops
      // the rest before failing.
      in.position(in.limit() - _token.length);
      throw new DecoderException("No token found");
    }

    if (_included) {
      // Result returns the same buffer with its position moved; no slice is made, so the caller
      // reads relative to that position.
      in.position(tokenPos);
    } else {
      in.position(tokenPos + _token.length);
    }
    return in;
  }
}
