/*
 * Round-trips text through the byte-buffer framing codecs (length fields, fixed lengths, enclosing
 * tokens, a leading token, byte order) and checks the null results for incomplete data and the
 * exceptions for bad input.
 */
package com.quatelor.comm.codec.bytebuffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatelor.comm.codec.DecoderException;
import com.quatelor.comm.codec.Encoder;
import com.quatelor.comm.codec.EncoderException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FramingTest {

  /** Writes the message's text. */
  private static final Encoder<Object, ByteBuffer> PAYLOAD = new Encoder<Object, ByteBuffer>() {
    @Override
    protected void encodeImpl(Object input, ByteBuffer output) {
      output.put(input.toString().getBytes(StandardCharsets.US_ASCII));
    }
  };

  private static ByteBuffer encode(Encoder<Object, ByteBuffer> framing, String message) throws Exception {
    ByteBuffer out = ByteBuffer.allocate(32);
    // The framing stage runs first, then PAYLOAD appends the text; flip readies the buffer for
    // decoding.
    framing.concat(PAYLOAD).encode(message, out);
    out.flip();
    return out;
  }

  private static String text(ByteBuffer in) {
    // Works on a duplicate so reading the text leaves the given buffer's position as it was.
    return StandardCharsets.US_ASCII.decode(in.duplicate()).toString();
  }

  @Test
  void lengthFramesRoundTripForEveryFieldType() throws Exception {
    for (LengthFieldType type : LengthFieldType.values()) {
      ByteBuffer frame = encode(new LengthEncoder<Object>(type), "abc");
      // Frame size is the length field plus the three payload bytes.
      assertEquals(type.getLengthFieldSize() + 3, frame.limit());
      assertEquals("abc", text(new LengthDecoder(type).decode(frame)));
    }
    ByteBuffer fixed = ByteBuffer.wrap("abcdef".getBytes(StandardCharsets.US_ASCII));
    LengthDecoder decoder = new LengthDecoder(3);
    // The int constructor cuts fixed three-byte pieces with no length field; once the six bytes
    // are used up it returns null.
    assertEquals("abc", text(decoder.decode(fixed)));
    assertEquals("def", text(decoder.decode(fixed)));
    assertNull(decoder.decode(fixed));
    // 128 NUL characters give 128 ASCII bytes, which a BYTE length field must refuse at encoding.
    assertThrows(EncoderException.class, () -> new LengthEncoder<Object>(LengthFieldType.BYTE)
        .concat(PAYLOAD).encode(new String(new char[128]), ByteBuffer.allocate(256)));
  }

  @Test
  void lengthDecoderWaitsForDataAndRejectsBadLengths() throws Exception {
    // One byte of a SHORT field, and a BYTE length of 2 with one byte after it, are incomplete, so
    // the decoder returns null to wait for more.
    assertNull(new LengthDecoder(LengthFieldType.SHORT).decode(ByteBuffer.wrap(new byte[] { 0 })));
    assertNull(new LengthDecoder(LengthFieldType.BYTE).decode(ByteBuffer.wrap(new byte[] { 2, 'a' })));
    // The byte 0xff reads as length -1, and a SHORT length of 0x7f00 (big-endian by default) with
    // one byte after it is refused rather than waited for.
    assertThrows(DecoderException.class,
        () -> new LengthDecoder(LengthFieldType.BYTE).decode(ByteBuffer.wrap(new byte[] { -1, 'a' })));
    assertThrows(DecoderException.class,
        () -> new LengthDecoder(LengthFieldType.SHORT).decode(ByteBuffer.wrap(new byte[] { 0x7f, 0, 'a' })));
  }

  @Test
  void enclosingTokensFrameAndKeepTheTokensAsAsked() throws Exception {
    ByteBuffer frame = encode(new EnclosingTokenEncoder<Object>("<", ">"), "abc");
    assertEquals("<abc>", text(frame));
    // Each decoder gets a duplicate so all start at the first byte; the last one decodes the frame
    // itself and consumes all five bytes.
    assertEquals("abc", text(new EnclosingTokenDecoder("<", ">").decode(frame.duplicate())));
    assertEquals("<abc", text(new EnclosingTokenDecoder("<", ">").setPrefixIncluded(true).decode(frame.duplicate())));
    assertEquals("abc>", text(new EnclosingTokenDecoder("<", ">").setPostfixIncluded(true).decode(frame)));
    assertEquals(5, frame.position());

    // Without the postfix the frame is incomplete; data not opening with the prefix is an error.
    assertNull(new EnclosingTokenDecoder("<", ">").decode(ByteBuffer.wrap("<ab".getBytes())));
    assertThrows(DecoderException.class, () -> new EnclosingTokenDecoder("<", ">").decode(ByteBuffer.wrap("abc>".getBytes())));
    // The token pairs tried here, equal, one the start of the other, or an empty prefix, are
    // refused by the constructors.
    assertThrows(IllegalArgumentException.class, () -> new EnclosingTokenDecoder("<", "<"));
    assertThrows(IllegalArgumentException.class, () -> new EnclosingTokenEncoder<Object>("<", "<<"));
    assertThrows(IllegalArgumentException.class, () -> new EnclosingTokenEncoder<Object>("", ">"));
  }

  @Test
  void tokenDecoderSkipsToTheTokenTheEncoderWrote() throws Exception {
    ByteBuffer frame = ByteBuffer.wrap("xy#abc".getBytes(StandardCharsets.US_ASCII));
    assertEquals("#abc", text(encode(new TokenEncoder("#"), "abc")));
    // The bytes "xy" before the token are skipped.
    assertEquals("#abc", text(new TokenDecoder("#").setTokenIncluded(true).decode(frame)));
    assertEquals("abc", text(new TokenDecoder("#").decode(frame)));
    // Input with no token at all is an error.
    assertThrows(DecoderException.class, () -> new TokenDecoder("#").decode(ByteBuffer.wrap("abc".getBytes())));
  }

  @Test
  void byteOrderAppliesToTheStagesAfterIt() throws Exception {
    ByteBuffer frame = encode(new ByteOrderEncoder(ByteOrder.LITTLE_ENDIAN).concat(
        new LengthEncoder<Object>(LengthFieldType.SHORT).concat(PAYLOAD)), "abc");
    // Little-endian puts the SHORT length 3 in the first byte.
    assertEquals(3, frame.get(0));
    ByteBuffer payload = new ByteOrderDecoder(ByteOrder.LITTLE_ENDIAN)
        .concat(new LengthDecoder(LengthFieldType.SHORT)).decode(frame);
    assertEquals("abc", text(payload));
    // The order set by the first decoder stage is still on the buffer returned at the end of the
    // chain.
    assertEquals(ByteOrder.LITTLE_ENDIAN, payload.order());
  }
}
