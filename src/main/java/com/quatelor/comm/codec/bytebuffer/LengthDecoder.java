package com.quatelor.comm.codec.bytebuffer;

import static com.quatelor.comm.codec.bytebuffer.ByteBufferUtils.slice;

import com.quatelor.comm.codec.Decoder;
import com.quatelor.comm.codec.DecoderException;

import java.nio.ByteBuffer;

/**
 * Used to split a {@link ByteBuffer} into discrete segments based on a byte
 * length field.
 * <p>
 * E.g: if we have a String {@code "HELLO"} in the {@code ByteBuffer} that is
 * preceded by a length field (in this case a {@link LengthFieldType#BYTE})
 * containing the string's length, then the {@link LengthDecoder} strips the
 * length field and returns the String length bytes.
 */
public final class LengthDecoder extends Decoder<ByteBuffer, ByteBuffer> {

  /**
   * Exactly one mode is active: _type non-null means a length field is read, otherwise every
   * message is _fixedLength bytes.
   */
  private final LengthFieldType _type;
  private final int _fixedLength;

  public LengthDecoder(LengthFieldType type) {
    if (type == null) {
      throw new IllegalArgumentException("Type must not be null.");
    }
    _type = type;
    _fixedLength = 0;
  }

  public LengthDecoder(int fixedLength) {
    if (fixedLength <= 0) {
      throw new IllegalArgumentException("Fixed length must be greater than 0.");
    }
    _type = null;
    _fixedLength = fixedLength;
  }

  @Override
  protected ByteBuffer decodeImpl(ByteBuffer in) throws DecoderException {
    // Null means the length field itself has not fully arrived; nothing is consumed.
    if ((_type != null) && (in.remaining() < _type.getLengthFieldSize())) {
      return null;
    }
    // This advances the position past the length field; if the payload is incomplete below, that
    // field is already consumed when null is returned.
    final int length = readLength(in);

    if (length < 0) {
      throw new DecoderException("Message length is negative: " + length);
    }

    if (in.remaining() < length) {
      // A length larger than the capacity can never fit, so waiting for more data would stall
      // forever.
      if (length > in.capacity()) {
        throw new DecoderException(
            "Message length is " + length + " but the buffer capacity is only " + in.capacity());
      }
      return null;
    }
    final ByteBuffer buffer = slice(in, in.position(), in.position() + length);
    in.position(in.position() + length);
    return buffer;
  }

  private int readLength(ByteBuffer in) {
    if (_type == null) {
      return _fixedLength;
    }
    switch (_type) {
      case BYTE:
        // Signed reads: a BYTE field above 127 or a SHORT above 32767 comes back negative and is
        // rejected by the caller.
        return in.get();
      case SHORT:
        return in.getShort();
      case INT:
        return in.getInt();
      default:
        throw new IllegalStateException("Unknown length field type: " + _type);
    }
  }
}
