/*
 * Validates a prefix/postfix pair for the enclosing-token codecs, throwing
 * IllegalArgumentException when either is null or empty, when both are equal, or when the longer
 * one contains the shorter.
 */
package com.quatelor.comm.codec.bytebuffer;

import java.util.Arrays;

final class EnclosingTokenHelper {

  private EnclosingTokenHelper() {
    // hide default ctor
  }

  static void check(byte[] prefix, byte[] postfix) {
    if (prefix == null || postfix == null) {
      throw new IllegalArgumentException("Arguments cannot be null.");
    }
    if (prefix.length == 0) {
      throw new IllegalArgumentException("Prefix is empty.");
    }
    if (postfix.length == 0) {
      throw new IllegalArgumentException("Postfix is empty.");
    }
    if (Arrays.equals(prefix, postfix)) {
      throw new IllegalArgumentException("Prefix and postfix must be different.");
    }
    // E.g. prefix "<<" with postfix "<" is rejected here; tokens of equal length need no search,
    // since the Arrays.equals check already covers them.
    if (prefix.length > postfix.length && SegmenterUtil.indexOf(postfix, prefix) != SegmenterUtil.NOT_FOUND) {
      throw new IllegalArgumentException("The prefix must not contain the postfix as a substring.");
    }
    if (postfix.length > prefix.length && SegmenterUtil.indexOf(prefix, postfix) != SegmenterUtil.NOT_FOUND) {
      throw new IllegalArgumentException("The postfix must not contain the prefix as a substring.");
    }
  }
}
