package com.quatelor.comm.codec.bytebuffer;

import java.nio.ByteBuffer;
import java.util.List;

public final class SegmenterUtil {
  /**
   * NOT_FOUND and NO_TOKEN share -1.
   */
  public static final int NOT_FOUND = -1;

  public static final int NO_TOKEN = -1;


  private SegmenterUtil() {
  }

  /**
   * Result type returned by indexOf with multiple tokens.
   *
   * Describes the position and the token index in the tokens list where we found the token.
   *
   * When no token was found both fields are set to {@link #NO_TOKEN}.
   */
  public static class FoundToken {
    private int _pos;
    private int _tokenIndex;

    public FoundToken(int pos, int tokenIndex) {
      _pos = pos;
      _tokenIndex = tokenIndex;
    }

    public int getPos() {
      return _pos;
    }

    public int getTokenIndex() {
      return _tokenIndex;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + _pos;
      result = prime * result + _tokenIndex;
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;
      FoundToken other = (FoundToken)obj;
      if (_pos != other._pos) return false;
      if (_tokenIndex != other._tokenIndex) return false;
      return true;
    }

    @Override
    public String toString() {
      return "pos: " + _pos + " tokenIndex: " + _tokenIndex;
    }
  }

  /**
   * Byte based version of the String {@link String#indexOf(String) indexOf} implementation.
   * <p>
   * Searches the <tt>buffer</tt> for the given <tt>token</tt> and returns the index at which the <tt>token</tt> was
   * found or {@value #NOT_FOUND} if the <tt>token</tt> was not found in the <tt>buffer</tt>.
   *
   * @param token
   * the token to search for
   * @param buffer
   * the buffer to search in
   * @return the index of the first occurrence of the given <tt>token</tt> in <tt>buffer</tt> or {@value #NOT_FOUND}
   */
  public static int indexOf(byte[] token, byte[] buffer) {
    return indexOf(token, buffer, 0, buffer.length);
  }


  /**
   * Byte based version of the String {@link String#indexOf(String) indexOf} implementation.
   * <p>
   * Searches the <tt>buffer</tt> for the given <tt>token</tt> and returns the index at which the
   * <tt>token</tt> was found or {@value #NOT_FOUND} if the <tt>token</tt> was not
   * found in the <tt>buffer</tt>.
   *
   * @param token
   * the token to search for
   * @param buffer
   * the buffer to search in
   * @param begin
   * the inclusive position at which the search starts
   * @param end
   * the exclusive position at which the search ends
   * @return the index of the first occurrence of the given <tt>token</tt> in <tt>buffer</tt> or
   * {@value #NOT_FOUND}
   */
  public static int indexOf(byte[] token, byte[] buffer, int begin, int end) {
    // An empty token matches at 0, not at begin, even when begin is larger.
    if (token.length == 0) {
      return 0; // special case: return the start
    }

    // Last start index where the whole token still fits before end; e.g. end 10, token 3 gives
    // starts up to 7.
    final int newEnd = end - token.length + 1;

    for (int i = begin; i < newEnd; i++) {
      boolean found = true;
      for (int j = 0; j < token.length; j++) {
        if (buffer[i + j] != token[j]) {
          found = false;
          break;
        }
      }
      if (found) {
        return i;
      }
    }

    return NOT_FOUND;
  }

  /**
   * Byte based version of the String {@link String#indexOf(String) indexOf} implementation.
   * <p>
   * Searches the <tt>buffer</tt> for the given <tt>token</tt> and returns the index at which the
   * <tt>token</tt> was found or {@value #NOT_FOUND} if the <tt>token</tt> was not
   * found in the <tt>buffer</tt>.
   *
   * @param token
   * the token to search for
   * @param buffer
   * the buffer to search in
   * @return the index of the first occurrence of the given <tt>token</tt> in <tt>buffer</tt> or
   * {@value #NOT_FOUND}
   */
  public static int indexOf(byte[] token, ByteBuffer buffer) {
    return indexOf(token, buffer, buffer.position(), buffer.limit());
  }


  /**
   * Byte based version of the String {@link String#indexOf(String) indexOf} implementation.
   * <p>
   * Searches the <tt>buffer</tt> for the given <tt>token</tt> and returns the index at which the
   * <tt>token</tt> was found or {@value #NOT_FOUND} if the <tt>token</tt> was not found in the <tt>buffer</tt> .
   *
   * @param token
   * the token to search for
   * @param buffer
   * the buffer to search in
   * @param begin
   * the inclusive position at which the search starts
   * @param end
   * the exclusive position at which the search ends
   * @return the index of the first occurrence of the given <tt>token</tt> in <tt>buffer</tt> or {@value #NOT_FOUND}
   */
  public static int indexOf(byte[] token, ByteBuffer buffer, int begin, int end) {
    // Indexes are absolute buffer indexes, matching position and limit, not relative to begin.
    if (token.length == 0) {
      return 0; // special case: return the start
    }

    final int newEnd = end - token.length + 1;
    for (int i = begin; i < newEnd; i++) {
      boolean found = true;
      for (int j = 0; j < token.length; j++) {
        // get(int) is absolute and leaves the buffer's position unchanged.
        if (buffer.get(i + j) != token[j]) {
          found = false;
          break;
        }
      }
      if (found) {
        return i;
      }
    }

    return NOT_FOUND;
  }

  /**
   * Searches the <tt>buffer</tt> for any token of the given <tt>tokens</tt> and returns the position and index of the
   * token found, or a result with both fields set to {@value #NO_TOKEN} if none of the tokens were found in the
   * <tt>buffer</tt>.
   *
   * @param tokens
   * the tokens to search for
   * @param buffer
   * the buffer to search in
   * @return the first occurrence of any of the given <tt>tokens</tt> in <tt>buffer</tt>
   */
  public static FoundToken indexOf(List<byte[]> tokens, ByteBuffer buffer) {
    return indexOf(tokens, buffer, buffer.position(), buffer.limit());
  }

  /**
   * Searches the <tt>buffer</tt> for any token of the given <tt>tokens</tt> and returns the position and index of the
   * token found, or a result with both fields set to {@value #NO_TOKEN} if none of the tokens were found in the
   * <tt>buffer</tt>.
   *
   * @param tokens
   * the tokens to search for
   * @param buffer
   * the buffer to search in
   * @param begin
   * the inclusive position at which the search starts
   * @param end
   * the exclusive position at which the search ends
   * @return the first occurrence of any of the given <tt>tokens</tt> in <tt>buffer</tt>
   */
  public static FoundToken indexOf(List<byte[]> tokens, ByteBuffer buffer, int begin, int end) {
    // An empty list yields the same result as no match.
    if (tokens.isEmpty()) {
      return new FoundToken(NO_TOKEN, NO_TOKEN);
    }

    // The shortest token bounds the outer loop; longer tokens are filtered per start by the check
    // below.
    int minLength = tokens.get(0).length;
    for (int i = 0; i < tokens.size(); i++) {
      if (tokens.get(i).length == 0) {
        // An empty token anywhere in the list wins at position 0 before any scanning.
        return new FoundToken(0, i); // special case: return the start
      }
      minLength = Math.min(minLength, tokens.get(i).length);
    }

    final int newEnd = end - minLength + 1;

    for (int i = begin; i < newEnd; i++) {
      // At one position the token earliest in the list wins, so order matters for overlapping
      // tokens.
      for (int idxToken = 0; idxToken < tokens.size(); idxToken++) {
        final byte[] token = tokens.get(idxToken);
        // Skips tokens that would run past end at this start, avoiding reads beyond the search
        // range.
        if ((i + token.length) <= end) {
          boolean found = true;
          for (int j = 0; j < token.length; j++) {
            if (buffer.get(i + j) != token[j]) {
              found = false;
              break;
            }
          }
          if (found) {
            return new FoundToken(i, idxToken);
          }
        }
      }
    }

    return new FoundToken(NO_TOKEN, NO_TOKEN);
  }

  /**
   * Searches the <tt>buffer</tt> for the given <tt>token</tt> and returns the index at which the <tt>token</tt> was
   * found or {@value #NOT_FOUND} if the <tt>token</tt> was not found in the <tt>buffer</tt>. This method also matches
   * partial tokens which occur at the end of the <tt>buffer</tt>.
   * <p>
   * E.g.: the <tt>buffer</tt> looks like "ABCD" and <tt>token</tt> looks like "CDEF" then this method returns
   * <code>2</code>.
   *
   * @param token
   * the token to search for
   * @param buffer
   * the buffer to search in
   * @return the index of the first occurrence of the given <tt>token</tt> in <tt>buffer</tt> or {@value #NOT_FOUND}
   */
  public static int indexOfTruncated(byte[] token, ByteBuffer buffer) {
    return indexOfTruncated(token, buffer, buffer.position(), buffer.limit());
  }

  /**
   * Searches the <tt>buffer</tt> for the given <tt>token</tt> and returns the index at which the <tt>token</tt> was
   * found or {@value #NOT_FOUND} if the <tt>token</tt> was not found in the <tt>buffer</tt>. This method also matches
   * partial tokens which occur at the end of the <tt>buffer</tt>.
   * <p>
   * E.g.: the <tt>buffer</tt> looks like "ABCD" and <tt>token</tt> looks like "CDEF" then this method returns
   * <code>2</code>.
   *
   * @param token
   * the token to search for
   * @param buffer
   * the buffer to search in
   * @param begin
   * the inclusive position at which the search starts
   * @param end
   * the exclusive position at which the search ends
   * @return the index of the first occurrence of the given <tt>token</tt> in <tt>buffer</tt> or {@value #NOT_FOUND}
   */
  public static int indexOfTruncated(byte[] token, ByteBuffer buffer, int begin, int end) {
    if (token.length == 0) {
      // Every start would match an empty token, so it is reported as NOT_FOUND instead.
      return NOT_FOUND; // special case: truncated matchings are not allowed for empty tokens!
    }

    // Only the tail where a whole or cut-off token could start is scanned; e.g. end 4 and token
    // length 4 start at index 0.
    begin = Math.max(begin, end - token.length);
    for (int i = begin; i < end; i++) {
      // Compares only the bytes left before end, so the match may be a prefix of the token.
      final int endJ = end - i;
      boolean found = true;
      for (int j = 0; j < endJ; j++) {
        if (buffer.get(i + j) != token[j]) {
          found = false;
          break;
        }
      }
      if (found) {
        return i;
      }
    }

    return NOT_FOUND;
  }
}
