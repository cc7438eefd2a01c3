/*
 * Exercises concat chaining of encoders and decoders and the class- and token-based dispatch of
 * SwitchEncoder and SwitchDecoder, using tiny stages that write one byte or record their input.
 */
package com.quatelor.comm.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CodecChainTest
{
  /** Writes its byte. */
  private static Encoder<Object, ByteBuffer> put(final int b)
  {
    return new Encoder<Object, ByteBuffer>()
    {
      @Override
      protected void encodeImpl(final Object input, final ByteBuffer output)
      {
        output.put((byte) b);
      }
    };
  }

  /** Notes its name and returns the given result. */
  private static Decoder<Object, Object> stage(final List<String> calls, final String name, final Object result)
  {
    return new Decoder<Object, Object>()
    {
      @Override
      protected Object decodeImpl(final Object obj)
      {
        calls.add(name + ":" + obj);
        return result;
      }
    };
  }

  @Test
  void chainedStagesRunInOrderAndNullEndsADecoderChain() throws Exception
  {
    final ByteBuffer out = ByteBuffer.allocate(3);
    // All three chained stages write into the one buffer in chain order, and the buffer is sized
    // to exactly three bytes.
    put(1).concat(put(2)).concat(put(3)).encode("x", out);
    assertEquals(ByteBuffer.wrap(new byte[] { 1, 2, 3 }), out.flip());

    final List<String> calls = new ArrayList<>();
    // Stage 1 gets "a" and returns "b", which stage 2 gets and turns into "c", the chain's result.
    assertEquals("c", stage(calls, "1", "b").concat(stage(calls, "2", "c")).decode("a"));
    // Stage 3 returns null, so stage 4 must never run; the recorded calls hold no entry for it.
    assertNull(stage(calls, "3", null).concat(stage(calls, "4", "d")).decode("a"));
    assertEquals("[1:a, 2:b, 3:a]", calls.toString());
  }

  @Test
  void switchesPickByExactClassAndByToken() throws Exception
  {
    final SwitchEncoder<Object, ByteBuffer> encoder = new SwitchEncoder<Object, ByteBuffer>()
        .addEncoder(Number.class, put(1))
        .addEncoder(String.class, put(2));
    final ByteBuffer out = ByteBuffer.allocate(1);
    encoder.encode("s", out);
    assertEquals(2, out.get(0));
    // Integer is not registered although its superclass Number is, so the lookup is by exact class
    // and fails.
    assertThrows(EncoderException.class, () -> encoder.encode(Integer.valueOf(7), out));

    final List<String> calls = new ArrayList<>();
    final SwitchDecoder<String, Character, Object, Object> decoder =
        new SwitchDecoder<String, Character, Object, Object>(new Decoder<String, SwitchInfo<Character, Object>>()
        {
          @Override
          protected SwitchInfo<Character, Object> decodeImpl(final String obj)
          {
            // The first character is the switch token and the rest is what the chosen decoder
            // receives, as the recorded "b:x" shows.
            return new SwitchInfo<Character, Object>(obj.charAt(0), obj.substring(1));
          }
        })
            .addDecoder('a', stage(calls, "a", "A"))
            .addDecoder('b', stage(calls, "b", "B"));
    assertEquals("B", decoder.decode("bx"));
    assertEquals("[b:x]", calls.toString());
    // No decoder is registered for 'c'.
    assertThrows(DecoderException.class, () -> decoder.decode("cx"));
  }
}
