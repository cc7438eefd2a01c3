/*
 * Checks the CRC16Arc checksum of the ASCII digits 1 to 9 and that isValid compares data against a
 * given checksum.
 */
package com.quatelor.comm.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CRC16ArcTest {

  @Test
  void checksumMatchesTheReferenceAndValidatesData() {
    final CRC16Arc crc = new CRC16Arc();
    final byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
    // the table of the reflected polynomial 0xA001 started at 0xffff
    assertEquals((short) 0x4b37, crc.createCRC16(data));
    assertTrue(crc.isValid(data, (short) 0x4b37));
    // Changing one byte of the data must make the same checksum fail validation.
    data[0] = '0';
    assertFalse(crc.isValid(data, (short) 0x4b37));
  }
}
