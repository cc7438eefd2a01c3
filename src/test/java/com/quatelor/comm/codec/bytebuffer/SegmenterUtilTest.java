/*
 * Checks the token searches of SegmenterUtil and the slicing helpers of ByteBufferUtils on small
 * ASCII examples.
 */
package com.quatelor.comm.codec.bytebuffer;

import static com.quatelor.comm.codec.bytebuffer.SegmenterUtil.NOT_FOUND;
import static com.quatelor.comm.codec.bytebuffer.SegmenterUtil.indexOf;
import static com.quatelor.comm.codec.bytebuffer.SegmenterUtil.indexOfTruncated;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatelor.comm.codec.bytebuffer.SegmenterUtil.FoundToken;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SegmenterUtilTest {

  private static byte[] b(String s) {
    return s.getBytes();
  }

  @Test
  void indexOfFindsTheFirstTokenInArraysBuffersAndLists() {
    assertEquals(3, indexOf(b("lo"), b("hello")));
    assertEquals(NOT_FOUND, indexOf(b("ol"), b("hello")));

    ByteBuffer buffer = ByteBuffer.wrap(b("abab"));
    buffer.position(1);
    // The search starts at the position, 1, but reports the absolute index 2 of the second "ab".
    assertEquals(2, indexOf(b("ab"), buffer));
    // The range 0 to 1 has no room for the two-byte token.
    assertEquals(NOT_FOUND, indexOf(b("ab"), buffer, 0, 1));

    buffer = ByteBuffer.wrap(b("xabc"));
    // FoundToken holds the position and the token's index in the list: "ab" at 1 beats "c" at 3.
    assertEquals(new FoundToken(1, 1), indexOf(Arrays.asList(b("c"), b("ab")), buffer));
    // Both tokens match at position 1; the first listed, "abc", wins.
    assertEquals(new FoundToken(1, 0), indexOf(Arrays.asList(b("abc"), b("ab")), buffer));
    assertEquals(new FoundToken(-1, -1), indexOf(Arrays.asList(b("d"), b("xy")), buffer));
  }

  @Test
  void indexOfTruncatedMatchesATokenCutOffAtTheEnd() {
    // A token cut off by the end of the data is matched by its first bytes, here "CD" at 2.
    assertEquals(2, indexOfTruncated(b("CDEF"), ByteBuffer.wrap(b("ABCD"))));
    assertEquals(2, indexOfTruncated(b("CD"), ByteBuffer.wrap(b("ABCD"))));
    assertEquals(NOT_FOUND, indexOfTruncated(b("XY"), ByteBuffer.wrap(b("ABCD"))));
    // An empty token gives NOT_FOUND.
    assertEquals(NOT_FOUND, indexOfTruncated(new byte[0], ByteBuffer.wrap(b("ABCD"))));
  }

  @Test
  void slicesKeepTheByteOrderAndLeaveThePosition() {
    ByteBuffer in = ByteBuffer.wrap(new byte[] { 9, 1, 0, 2, 0 }).order(ByteOrder.LITTLE_ENDIAN);
    in.position(4);
    // With little-endian order, bytes 1 up to 3 exclusive are 1, 0, read as 1; sliceLen takes two
    // bytes from 3, which are 2, 0, read as 2.
    assertEquals(1, ByteBufferUtils.slice(in, 1, 3).getShort());
    assertEquals(2, ByteBufferUtils.sliceLen(in, 3, 2).getShort());
    assertEquals(4, ByteBufferUtils.slice(in, 1).limit());
    assertEquals(ByteOrder.LITTLE_ENDIAN, ByteBufferUtils.slice(in).order());
    // None of the slices moved the source's position of 4.
    assertEquals(4, in.position());
  }
}
