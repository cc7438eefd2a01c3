/*
 * Cuts frames of the form prefix, payload, postfix out of a byte buffer and returns each payload
 * as a slice that shares the buffer's bytes, adding the prefix or postfix to the slice when their
 * include flags are set. An incomplete frame yields null and leaves the position unchanged, so the
 * caller can retry once more bytes have arrived.
 */
package com.quatelor.comm.codec.bytebuffer;

import static com.quatelor.comm.codec.bytebuffer.ByteBufferUtils.slice;
import static com.quatelor.comm.codec.bytebuffer.SegmenterUtil.NOT_FOUND;

import com.quatelor.comm.codec.Decoder;
import com.quatelor.comm.codec.DecoderException;

import java.nio.ByteBuffer;

public final class EnclosingTokenDecoder extends Decoder<ByteBuffer, ByteBuffer> {

  private final byte[] _prefix;
  private final byte[] _postfix;
  private boolean _prefixIncluded = false;
  private boolean _postfixIncluded = false;

  public EnclosingTokenDecoder(String prefix, String postfix) {
    this(prefix.getBytes(), postfix.getBytes());
  }

  public EnclosingTokenDecoder(byte[] prefix, byte[] postfix) {
    EnclosingTokenHelper.check(prefix, postfix);
    _prefix = prefix;
    _postfix = postfix;
  }

  public EnclosingTokenDecoder setPrefixIncluded(boolean prefixIncluded) {
    _prefixIncluded = prefixIncluded;
    return this;
  }

  public boolean isPrefixIncluded() {
    return _prefixIncluded;
  }

  public EnclosingTokenDecoder setPostfixIncluded(boolean postfixIncluded) {
    _postfixIncluded = postfixIncluded;
    return this;
  }

  public boolean isPostfixIncluded() {
    return _postfixIncluded;
  }

  @Override
  protected ByteBuffer decodeImpl(ByteBuffer in) throws DecoderException {
    // At least one payload byte is required: with a 2-byte prefix and a 1-byte postfix, 3
    // remaining bytes still return null.
    if (in.remaining() <= _prefix.length + _postfix.length) {
      // the buffer is too small to contain the prefix, payload and postfix
      return null;
    }

    int posPrefix = SegmenterUtil.indexOf(_prefix, in);
    if (posPrefix == NOT_FOUND) {
      // This keeps the last prefix.length - 1 bytes, which may be the start of a prefix that is
      // still arriving; e.g. a limit of 10 and a 2-byte prefix leave the position at 9.
      in.position(in.limit() - _prefix.length + 1);
      throw new DecoderException("No prefix found");
    }

    final int payloadStart = posPrefix + _prefix.length;
    if (in.limit() <= payloadStart) {
      // empty payload
      return null;
    }
    // Indexes here are absolute buffer positions, and starting the search at payloadStart keeps
    // the postfix from matching inside the prefix.
    final int posPostfix = SegmenterUtil.indexOf(_postfix, in, payloadStart, in.limit());

    if (posPostfix == NOT_FOUND) {
      // postfix not received yet, wait for more data
      return null;
    }

    // message found
    final ByteBuffer msg = slice(in,
        _prefixIncluded ? posPrefix : payloadStart,
        _postfixIncluded ? posPostfix + _postfix.length : posPostfix);
    // set position to prepare next round
    in.position(posPostfix + _postfix.length);
    return msg;
  }
}
