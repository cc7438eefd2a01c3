/*
 * Computes a 16-bit table-driven checksum over a byte array and checks a given checksum against
 * it. Both public methods delegate to createCrc, which starts from 0xffff. For each byte,
 * createCrc looks up a 256-entry static table by the low byte of the running value XOR that byte,
 * then XORs the entry with the running value shifted right by eight. The table is filled once in a
 * static initializer when the class is initialized, and instances keep no fields of their own.
 */
package com.quatelor.comm.codec;

/**
 * CRC16Arc-Rechner
 */
public class CRC16Arc {

  /**
   * Narrows the int result to its 16-bit pattern, so values above 0x7fff come out negative. For
   * example, an empty array gives 0xffff, which is returned as -1. A null array throws
   * NullPointerException from data.length in createCrc.
   */
  public short createCRC16(
      byte[] data) {
    return (short) createCrc(data);
  }

  /**
   * Recomputes the checksum over data and compares it with expectedCRC. The result is true only if
   * the passed bytes are exactly the ones the expected value was created from.
   */
  public boolean isValid(
      byte[] data,
      short expectedCRC) {
    int calculatedCRC = createCrc(data);

    // The int is cast to short before comparing because expectedCRC is sign-extended when it is
    // promoted to int. Without the cast, a computed 0xffff (65535) would never equal the short -1
    // that carries the same 16 bits.
    return expectedCRC == (short) calculatedCRC;
  }

  /**
   * Returns a value in 0..0xffff. It starts there, every table entry fits in 16 bits and the shift
   * only moves bits down, so the upper 16 bits stay zero and the arithmetic shift never brings in
   * sign bits.
   */
  private int createCrc(
      byte[] data) {
    // Start value of the running register. With an empty array the loop is skipped and 0xffff is
    // returned unchanged.
    int result = 0xffff;
    for (int i = 0; i < data.length; i++) {
      // data[i] is a signed byte and is sign-extended to int in the XOR, but the 0xff mask keeps
      // only the low eight bits, so the index is always 0..255. Example: result 0xffff and byte
      // 0x01 give index 0xff ^ 0x01 = 254, and 0xffff >> 8 = 0x00ff, so the new result is 0x8081 ^
      // 0x00ff = 0x807e.
      result = CRC_16_TABLE[0xff & (result ^ data[i])] ^ (result >> 8);
    }
    // The full int is returned; callers narrow it to short themselves, as createCRC16 and isValid
    // do.
    return result;
  }

  // @formatter:off
  //^ CRC16Arc-Lookup-Table
  
  private static final int[] CRC_16_TABLE = new int[256];
  static {
    // The entries are assigned when the class is initialized, before any method of an instance can
    // read them. Index 0 is not assigned here and keeps the int array default of 0.
    CRC_16_TABLE[  1] = 0xc0c1;  CRC_16_TABLE[  2] = 0xc181;  CRC_16_TABLE[  3] = 0x0140; 
    CRC_16_TABLE[  4] = 0xc301;  CRC_16_TABLE[  5] = 0x03c0;  CRC_16_TABLE[  6] = 0x0280; 
    CRC_16_TABLE[  7] = 0xc241;  CRC_16_TABLE[  8] = 0xc601;  CRC_16_TABLE[  9] = 0x06c0; 
    CRC_16_TABLE[ 10] = 0x0780;  CRC_16_TABLE[ 11] = 0xc741;  CRC_16_TABLE[ 12] = 0x0500; 
    CRC_16_TABLE[ 13] = 0xc5c1;  CRC_16_TABLE[ 14] = 0xc481;  CRC_16_TABLE[ 15] = 0x0440; 

    CRC_16_TABLE[ 16] = 0xcc01;  CRC_16_TABLE[ 17] = 0x0cc0;  CRC_16_TABLE[ 18] = 0x0d80; 
    CRC_16_TABLE[ 19] = 0xcd41;  CRC_16_TABLE[ 20] = 0x0f00;  CRC_16_TABLE[ 21] = 0xcfc1; 
    CRC_16_TABLE[ 22] = 0xce81;  CRC_16_TABLE[ 23] = 0x0e40;  CRC_16_TABLE[ 24] = 0x0a00; 
    CRC_16_TABLE[ 25] = 0xcac1;  CRC_16_TABLE[ 26] = 0xcb81;  CRC_16_TABLE[ 27] = 0x0b40; 
    CRC_16_TABLE[ 28] = 0xc901;  CRC_16_TABLE[ 29] = 0x09c0;  CRC_16_TABLE[ 30] = 0x0880; 
    CRC_16_TABLE[ 31] = 0xc841;  

    CRC_16_TABLE[ 32] = 0xd801;  CRC_16_TABLE[ 33] = 0x18c0;  CRC_16_TABLE[ 34] = 0x1980;
    CRC_16_TABLE[ 35] = 0xd941;  CRC_16_TABLE[ 36] = 0x1b00;  CRC_16_TABLE[ 37] = 0xdbc1; 
    CRC_16_TABLE[ 38] = 0xda81;  CRC_16_TABLE[ 39] = 0x1a40;  CRC_16_TABLE[ 40] = 0x1e00; 
    CRC_16_TABLE[ 41] = 0xdec1;  CRC_16_TABLE[ 42] = 0xdf81;  CRC_16_TABLE[ 43] = 0x1f40; 
    CRC_16_TABLE[ 44] = 0xdd01;  CRC_16_TABLE[ 45] = 0x1dc0;  CRC_16_TABLE[ 46] = 0x1c80; 
    CRC_16_TABLE[ 47] = 0xdc41;  

    CRC_16_TABLE[ 48] = 0x1400;  CRC_16_TABLE[ 49] = 0xd4c1;  CRC_16_TABLE[ 50] = 0xd581;  
    CRC_16_TABLE[ 51] = 0x1540;  CRC_16_TABLE[ 52] = 0xd701;  CRC_16_TABLE[ 53] = 0x17c0; 
    CRC_16_TABLE[ 54] = 0x1680;  CRC_16_TABLE[ 55] = 0xd641;  CRC_16_TABLE[ 56] = 0xd201; 
    CRC_16_TABLE[ 57] = 0x12c0;  CRC_16_TABLE[ 58] = 0x1380;  CRC_16_TABLE[ 59] = 0xd341; 
    CRC_16_TABLE[ 60] = 0x1100;  CRC_16_TABLE[ 61] = 0xd1c1;  CRC_16_TABLE[ 62] = 0xd081; 
    CRC_16_TABLE[ 63] = 0x1040;  

    CRC_16_TABLE[ 64] = 0xf001;  CRC_16_TABLE[ 65] = 0x30c0;  CRC_16_TABLE[ 66] = 0x3180; 
    CRC_16_TABLE[ 67] = 0xf141;  CRC_16_TABLE[ 68] = 0x3300;  CRC_16_TABLE[ 69] = 0xf3c1;  
    CRC_16_TABLE[ 70] = 0xf281;  CRC_16_TABLE[ 71] = 0x3240;  CRC_16_TABLE[ 72] = 0x3600;  
    CRC_16_TABLE[ 73] = 0xf6c1;  CRC_16_TABLE[ 74] = 0xf781;  CRC_16_TABLE[ 75] = 0x3740; 
    CRC_16_TABLE[ 76] = 0xf501;  CRC_16_TABLE[ 77] = 0x35c0;  CRC_16_TABLE[ 78] = 0x3480; 
    CRC_16_TABLE[ 79] = 0xf441;  
    
    CRC_16_TABLE[ 80] = 0x3c00;  CRC_16_TABLE[ 81] = 0xfcc1;  CRC_16_TABLE[ 82] = 0xfd81;  
    CRC_16_TABLE[ 83] = 0x3d40;  CRC_16_TABLE[ 84] = 0xff01;  CRC_16_TABLE[ 85] = 0x3fc0; 
    CRC_16_TABLE[ 86] = 0x3e80;  CRC_16_TABLE[ 87] = 0xfe41;  CRC_16_TABLE[ 88] = 0xfa01; 
    CRC_16_TABLE[ 89] = 0x3ac0;  CRC_16_TABLE[ 90] = 0x3b80;  CRC_16_TABLE[ 91] = 0xfb41; 
    CRC_16_TABLE[ 92] = 0x3900;  CRC_16_TABLE[ 93] = 0xf9c1;  CRC_16_TABLE[ 94] = 0xf881; 
    CRC_16_TABLE[ 95] = 0x3840;  

    CRC_16_TABLE[ 96] = 0x2800;  CRC_16_TABLE[ 97] = 0xe8c1;  CRC_16_TABLE[ 98] = 0xe981; 
    CRC_16_TABLE[ 99] = 0x2940;  CRC_16_TABLE[100] = 0xeb01;  CRC_16_TABLE[101] = 0x2bc0; 
    CRC_16_TABLE[102] = 0x2a80;  CRC_16_TABLE[103] = 0xea41;  CRC_16_TABLE[104] = 0xee01; 
    CRC_16_TABLE[105] = 0x2ec0;  CRC_16_TABLE[106] = 0x2f80;  CRC_16_TABLE[107] = 0xef41; 
    CRC_16_TABLE[108] = 0x2d00;  CRC_16_TABLE[109] = 0xedc1;  CRC_16_TABLE[110] = 0xec81; 
    CRC_16_TABLE[111] = 0x2c40;
    
    CRC_16_TABLE[112] = 0xe401;  CRC_16_TABLE[113] = 0x24c0;  CRC_16_TABLE[114] = 0x2580; 
    CRC_16_TABLE[115] = 0xe541;  CRC_16_TABLE[116] = 0x2700;  CRC_16_TABLE[117] = 0xe7c1; 
    CRC_16_TABLE[118] = 0xe681;  CRC_16_TABLE[119] = 0x2640;  CRC_16_TABLE[120] = 0x2200; 
    CRC_16_TABLE[121] = 0xe2c1;  CRC_16_TABLE[122] = 0xe381;  CRC_16_TABLE[123] = 0x2340; 
    CRC_16_TABLE[124] = 0xe101;  CRC_16_TABLE[125] = 0x21c0;  CRC_16_TABLE[126] = 0x2080; 
    CRC_16_TABLE[127] = 0xe041;
    
    // Indices from 128 up are reached when the masked index has its top bit set. For example,
    // result 0xffff with data byte 0x7f gives 0xff ^ 0x7f = 0x80, which is index 128.
    CRC_16_TABLE[128] = 0xa001;  CRC_16_TABLE[129] = 0x60c0;  CRC_16_TABLE[130] = 0x6180; 
    CRC_16_TABLE[131] = 0xa141;  CRC_16_TABLE[132] = 0x6300;  CRC_16_TABLE[133] = 0xa3c1; 
    CRC_16_TABLE[134] = 0xa281;  CRC_16_TABLE[135] = 0x6240;  CRC_16_TABLE[136] = 0x6600; 
    CRC_16_TABLE[137] = 0xa6c1;  CRC_16_TABLE[138] = 0xa781;  CRC_16_TABLE[139] = 0x6740; 
    CRC_16_TABLE[140] = 0xa501;  CRC_16_TABLE[141] = 0x65c0;  CRC_16_TABLE[142] = 0x6480; 
    CRC_16_TABLE[143] = 0xa441;
    
    CRC_16_TABLE[144] = 0x6c00;  CRC_16_TABLE[145] = 0xacc1;  CRC_16_TABLE[146] = 0xad81; 
    CRC_16_TABLE[147] = 0x6d40;  CRC_16_TABLE[148] = 0xaf01;  CRC_16_TABLE[149] = 0x6fc0; 
    CRC_16_TABLE[150] = 0x6e80;  CRC_16_TABLE[151] = 0xae41;  CRC_16_TABLE[152] = 0xaa01; 
    CRC_16_TABLE[153] = 0x6ac0;  CRC_16_TABLE[154] = 0x6b80;  CRC_16_TABLE[155] = 0xab41;
    CRC_16_TABLE[156] = 0x6900;  CRC_16_TABLE[157] = 0xa9c1;  CRC_16_TABLE[158] = 0xa881; 
    CRC_16_TABLE[159] = 0x6840;
    
    CRC_16_TABLE[160] = 0x7800;  CRC_16_TABLE[161] = 0xb8c1;  CRC_16_TABLE[162] = 0xb981; 
    CRC_16_TABLE[163] = 0x7940;  CRC_16_TABLE[164] = 0xbb01;  CRC_16_TABLE[165] = 0x7bc0; 
    CRC_16_TABLE[166] = 0x7a80;  CRC_16_TABLE[167] = 0xba41;  CRC_16_TABLE[168] = 0xbe01; 
    CRC_16_TABLE[169] = 0x7ec0;  CRC_16_TABLE[170] = 0x7f80;  CRC_16_TABLE[171] = 0xbf41; 
    CRC_16_TABLE[172] = 0x7d00;  CRC_16_TABLE[173] = 0xbdc1;  CRC_16_TABLE[174] = 0xbc81;
    CRC_16_TABLE[175] = 0x7c40;
    
    CRC_16_TABLE[176] = 0xb401;  CRC_16_TABLE[177] = 0x74c0;  CRC_16_TABLE[178] = 0x7580; 
    CRC_16_TABLE[179] = 0xb541;  CRC_16_TABLE[180] = 0x7700;  CRC_16_TABLE[181] = 0xb7c1; 
    CRC_16_TABLE[182] = 0xb681;  CRC_16_TABLE[183] = 0x7640; CRC_16_TABLE[184] = 0x7200; 
    CRC_16_TABLE[185] = 0xb2c1;  CRC_16_TABLE[186] = 0xb381;  CRC_16_TABLE[187] = 0x7340; 
    CRC_16_TABLE[188] = 0xb101;  CRC_16_TABLE[189] = 0x71c0;  CRC_16_TABLE[190] = 0x7080; 
    CRC_16_TABLE[191] = 0xb041;
    
    CRC_16_TABLE[192] = 0x5000;  CRC_16_TABLE[193] = 0x90c1;  CRC_16_TABLE[194] = 0x9181; 
    CRC_16_TABLE[195] = 0x5140;  CRC_16_TABLE[196] = 0x9301;  CRC_16_TABLE[197] = 0x53c0; 
    CRC_16_TABLE[198] = 0x5280;  CRC_16_TABLE[199] = 0x9241;  CRC_16_TABLE[200] = 0x9601; 
    CRC_16_TABLE[201] = 0x56c0;  CRC_16_TABLE[202] = 0x5780; 
    CRC_16_TABLE[203] = 0x9741;
    CRC_16_TABLE[204] = 0x5500;  CRC_16_TABLE[205] = 0x95c1;  CRC_16_TABLE[206] = 0x9481; 
    CRC_16_TABLE[207] = 0x5440;
    
    CRC_16_TABLE[208] = 0x9c01;  CRC_16_TABLE[209] = 0x5cc0;  CRC_16_TABLE[210] = 0x5d80; 
    CRC_16_TABLE[211] = 0x9d41;  CRC_16_TABLE[212] = 0x5f00;  CRC_16_TABLE[213] = 0x9fc1; 
    CRC_16_TABLE[214] = 0x9e81;  CRC_16_TABLE[215] = 0x5e40;  CRC_16_TABLE[216] = 0x5a00; 
    CRC_16_TABLE[217] = 0x9ac1;  CRC_16_TABLE[218] = 0x9b81;  CRC_16_TABLE[219] = 0x5b40; 
    CRC_16_TABLE[220] = 0x9901;  CRC_16_TABLE[221] = 0x59c0;  CRC_16_TABLE[222] = 0x5880;
    CRC_16_TABLE[223] = 0x9841;
    
    CRC_16_TABLE[224] = 0x8801;  CRC_16_TABLE[225] = 0x48c0;  CRC_16_TABLE[226] = 0x4980;  
    CRC_16_TABLE[227] = 0x8941;  CRC_16_TABLE[228] = 0x4b00;  CRC_16_TABLE[229] = 0x8bc1;  
    CRC_16_TABLE[230] = 0x8a81;  CRC_16_TABLE[231] = 0x4a40;  CRC_16_TABLE[232] = 0x4e00;  
    CRC_16_TABLE[233] = 0x8ec1;  CRC_16_TABLE[234] = 0x8f81;  CRC_16_TABLE[235] = 0x4f40;  
    CRC_16_TABLE[236] = 0x8d01;  CRC_16_TABLE[237] = 0x4dc0;  CRC_16_TABLE[238] = 0x4c80;  
    CRC_16_TABLE[239] = 0x8c41;
    
    CRC_16_TABLE[240] = 0x4400;  CRC_16_TABLE[241] = 0x84c1;  CRC_16_TABLE[242] = 0x8581;  
    CRC_16_TABLE[243] = 0x4540;  CRC_16_TABLE[244] = 0x8701;  CRC_16_TABLE[245] = 0x47c0;  
    CRC_16_TABLE[246] = 0x4680;  CRC_16_TABLE[247] = 0x8641;
    CRC_16_TABLE[248] = 0x8201;  CRC_16_TABLE[249] = 0x42c0;  
    CRC_16_TABLE[250] = 0x4380;  CRC_16_TABLE[251] = 0x8341;
    CRC_16_TABLE[252] = 0x4100;  CRC_16_TABLE[253] = 0x81c1;  CRC_16_TABLE[254] = 0x8081; 
    // The array is not read-only, only its reference is final. Any write to an entry from inside
    // this class would change every checksum computed afterwards and break isValid for values
    // created earlier.
    CRC_16_TABLE[255] = 0x4040;  
  }
  // @formatter:on
}
