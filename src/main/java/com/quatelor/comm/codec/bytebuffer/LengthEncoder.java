package com.quatelor.comm.codec.bytebuffer;

import com.quatelor.comm.codec.Encoder;
import com.quatelor.comm.codec.EncoderException;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

/**
 * Prepends the encoded byte stream of a message with the message length as defined by the given
 * {@link LengthFieldType}.
 *
 * @see LengthDecoder
 */
public final class LengthEncoder<I> extends Encoder<I, ByteBuffer> {

  private final LengthFieldType _type;

  public LengthEncoder(LengthFieldType type) {
    if (type == null) {
      throw new IllegalArgumentException("Type must not be null.");
    }
    _type = type;
  }

  @Override
  protected void encodeImpl(I in, final ByteBuffer out, EncoderContext context) {
    // Reserves room for the length field now and fills it in once the payload size is known.
    final int posLength = out.position();
    final int posPayloadStart = posLength + _type.getLengthFieldSize();
    out.position(posPayloadStart);

    // Skip the length prefix and write the actual message and determine the payload size. Once this encoder is reached
    // while traversing back the chain it writes the payload length to the expected position.
    context.afterNextEncoder(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // Example with SHORT at position 10: payload starts at 12; if it ends at 17 the value 5 is
        // written at 10..11.
        final int posPayloadEnd = out.position();
        out.position(posLength);
        writeLength(posPayloadEnd - posPayloadStart, out); // write length to skipped bytes
        // Restoring the end position keeps later writes, such as an outer postfix, after the
        // payload.
        out.position(posPayloadEnd);
        return null;
      }
    });
  }

  private void writeLength(int length, ByteBuffer out) throws EncoderException {
    // LengthDecoder reads the field signed, so a BYTE holds at most 127 and a SHORT 32767.
    if ((_type == LengthFieldType.BYTE && length > Byte.MAX_VALUE)
        || (_type == LengthFieldType.SHORT && length > Short.MAX_VALUE)) {
      throw new EncoderException("Payload length " + length + " does not fit a " + _type + " length field");
    }
    switch (_type) {
      case BYTE: {
        out.put((byte)length);
        break;
      }
      case SHORT: {
        out.putShort((short)length);
        break;
      }
      case INT: {
        out.putInt(length);
        break;
      }
      default:
        throw new IllegalStateException("Unknown length field type: " + _type);
    }
  }

}
