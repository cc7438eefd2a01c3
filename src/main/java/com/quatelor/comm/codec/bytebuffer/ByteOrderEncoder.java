package com.quatelor.comm.codec.bytebuffer;

import com.quatelor.comm.codec.Encoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sets the {@link ByteOrder} of the {@link ByteBuffer} for all future accessors.
 */
public final class ByteOrderEncoder extends Encoder<Object, ByteBuffer> {

  private final ByteOrder _byteOrder;

  /**
   * Creates a new byte order encoder with the given byte order.
   *
   * @param byteOrder
   *    the byte order definition justification
   */
  public ByteOrderEncoder(ByteOrder byteOrder) {
    _byteOrder = byteOrder;
  }

  @Override
  protected void encodeImpl(Object in, ByteBuffer out) {
    // Writes no bytes; it only sets the order for whatever the following encoders put into out.
    out.order(_byteOrder);
  }
}
