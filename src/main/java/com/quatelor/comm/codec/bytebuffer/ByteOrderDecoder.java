package com.quatelor.comm.codec.bytebuffer;

import com.quatelor.comm.codec.Decoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sets the {@link ByteOrder} of the {@link ByteBuffer} for all future accessors.
 */
public final class ByteOrderDecoder extends Decoder<ByteBuffer, ByteBuffer> {

  /**
   * Applied to the incoming buffer itself, so it also affects every later read of that same
   * buffer.
   */
  private final ByteOrder _byteOrder;

  /**
   * Creates a new byte order decoder with the given byte order.
   *
   * @param byteOrder
   *    the byte order definition justification
   */
  public ByteOrderDecoder(ByteOrder byteOrder) {
    _byteOrder = byteOrder;
  }

  @Override
  protected ByteBuffer decodeImpl(ByteBuffer in) {
    // Changes the order of the passed buffer in place and returns that same buffer, not a copy.
    return in.order(_byteOrder);
  }
}
