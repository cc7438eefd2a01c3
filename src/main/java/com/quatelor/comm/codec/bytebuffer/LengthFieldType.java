package com.quatelor.comm.codec.bytebuffer;

/**
 * Width of the length field; the multi-byte values follow the buffer's current byte order.
 */
public enum LengthFieldType {
  /**
   * Field has a length divided into 1 byte / 8 bits.
   */
  BYTE(1),

  /**
   * Field has a length divided into 1 short / 2 byte / 16 bits.
   *
   * Default byte order for reading is {@link java.nio.ByteOrder#BIG_ENDIAN}.
   */
  SHORT(2),

  /**
   * Field has a length divided into 1 int / 4 byte / 32 bits.
   *
   * Default byte order for reading is {@link java.nio.ByteOrder#BIG_ENDIAN}.
   */
  INT(4);

  private final int _lengthSize;

  private LengthFieldType(int lengthSize) {
    _lengthSize = lengthSize;
  }

  int getLengthFieldSize() {
    return _lengthSize;
  }
}
