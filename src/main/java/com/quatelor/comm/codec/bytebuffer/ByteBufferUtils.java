package com.quatelor.comm.codec.bytebuffer;

import java.nio.ByteBuffer;

/**
 * Convenvience utility methods for {@link ByteBuffer ByteBuffers} that are not provided by
 * {@link java.nio Java NIO}.
 */
public final class ByteBufferUtils {

  private ByteBufferUtils() {
    // hide default ctor
  }

  /**
   * Creates a slice of the provided byte buffer reaching from the given <tt>begin</tt> position to the given
   * <tt>end</tt> position (exclusive). The original {@link ByteBuffer#position() position} of the <tt>in</tt> buffer
   * is not changed. The byte order of the sliced byte buffer is the same as that of <tt>in</tt>.
   *
   * @param in
   *    the byte buffer from which a slice shall be retrieved
   * @param begin
   *    the position from which to start the slice (inclusive)
   * @param end
   *    the last position to be added to the slice (exclusive)
   * @return a slice with a zero position and a limit of {@code end - begin}
   */
  public static ByteBuffer slice(ByteBuffer in, int begin, int end) {
    // Saving the position first matters: slice() starts at the current position, so the buffer is
    // moved to begin and then restored. Example: begin 4, end 10 gives a slice of limit 6 over
    // in's bytes 4..9.
    final int pos = in.position();
    in.position(begin);
    final ByteBuffer slice = in.slice();
    // The limit is relative to the slice, so it is the length end - begin, not end itself; end
    // beyond in's limit makes this throw.
    slice.limit(end - begin);
    in.position(pos);
    // slice() always yields big-endian regardless of the source, so the order must be copied back
    // or multi-byte reads would flip.
    return slice.order(in.order());
  }

  /**
   * Creates a slice of the provided byte buffer reaching from the given <tt>begin</tt> position
   * with the given <tt>length</tt>. The original {@link ByteBuffer#position() position} of the <tt>in</tt> buffer
   * is not changed. The byte order of the sliced byte buffer is the same as that of <tt>in</tt>.
   *
   * @param in
   *    the byte buffer from which a slice shall be retrieved
   * @param begin
   *    the position from which to start the slice (inclusive)
   * @param length
   *    the number of positions to add to the slice
   * @return a slice with a zero position and a limit of given <tt>length</tt>
   */
  public static ByteBuffer sliceLen(ByteBuffer in, int begin, int length) {
    final int pos = in.position();
    in.position(begin);
    final ByteBuffer slice = in.slice();
    // length is taken relative to begin; a length larger than the bytes after begin makes limit()
    // throw.
    slice.limit(length);
    in.position(pos);
    return slice.order(in.order());
  }

  /**
   * Creates a slice of the provided byte buffer reaching from the given <tt>begin</tt> position to the <tt>end</tt> of
   * the buffer. The original {@link ByteBuffer#position() position} of the <tt>in</tt> buffer is not changed. The byte
   * order of the sliced byte buffer is the same as that of <tt>in</tt>.
   *
   * @param in
   *    the byte buffer from which a slice shall be retrieved
   * @param begin
   *    the position from which to start the slice
   * @return a slice with a zero position and a limit of {@code in.limit() - begin}
   */
  public static ByteBuffer slice(ByteBuffer in, int begin) {
    final int pos = in.position();
    in.position(begin);
    // The slice ends at in's current limit, not its capacity.
    final ByteBuffer slice = in.slice();
    in.position(pos);
    return slice.order(in.order());
  }

  /**
   * Creates a new byte buffer that contains the remaining contained of <tt>bb</tt>. The
   * {@link ByteBuffer#position() position} of the returned buffer is set to 0 and it's
   * {@link ByteBuffer#limit limit} to <tt>bb</tt>'s {@link ByteBuffer#remaining() remaining}.
   * <p>
   * The respective contained bytes are not copied but are shared with the original buffer <tt>bb</tt>.
   *
   * @param bb
   *    the byte buffer from which the remaining contained shall be extracted
   * @return a byte buffer with the remaining contained of <tt>bb</tt>
   */
  public static ByteBuffer slice(ByteBuffer bb) {
    // Starts at bb's current position; bb's own position and limit stay as they are.
    return bb.slice().order(bb.order());
  }
}
