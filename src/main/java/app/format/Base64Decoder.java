/*
 * Decodes standard Base64 text into bytes. A static initializer builds the 64-character alphabet
 * and a 128-entry reverse table. The String and char[] overloads pass into the range version. That
 * version requires a length that is a multiple of 4, drops trailing '=' padding, and turns each
 * group of four 6-bit values into up to three bytes.
 */
package app.format;

import java.util.Arrays;

public class Base64Decoder {
  private static final String lineSeparator = System.getProperty("line.separator");
  private static final char[] alphabet = new char[64];
  /**
   * Indexed by character code, it holds the 6-bit value of each alphabet character and -1 for
   * every other code, '=' included.
   */
  private static final byte[] decodeTable;

  public static byte[] decode(String data) {
    return decode(data.toCharArray());
  }

  public static byte[] decode(char[] data) {
    return decode(data, 0, data.length);
  }

  public static byte[] decode(char[] data, int off, int len) {
    if (len % 4 != 0) {
      throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
    } else {
      // Example: "QQ==" passes the length check as 4 and then shrinks to 2 here, so olen = 2 * 3 /
      // 4 = 1.
      while(len > 0 && data[off + len - 1] == '=') {
        --len;
      }

      int olen = len * 3 / 4;
      byte[] out = new byte[olen];
      int end = off + len;
      int opos = 0;

      while(off < end) {
        char i0 = data[off++];
        char i1 = data[off++];
        // Once the padding is stripped, 'A' (code 65, value 0) fills the group so it still
        // decodes; the opos < olen checks below drop the extra bytes.
        char i2 = off < end ? data[off++] : 65;
        char i3 = off < end ? data[off++] : 65;
        if (i0 <= 127 && i1 <= 127 && i2 <= 127 && i3 <= 127) {
          byte b0 = decodeTable[i0];
          byte b1 = decodeTable[i1];
          byte b2 = decodeTable[i2];
          byte b3 = decodeTable[i3];
          if (b0 >= 0 && b1 >= 0 && b2 >= 0 && b3 >= 0) {
            // For "QQ==", b0 = b1 = 16, so o0 = 16 << 2 | 16 >>> 4 = 65, the only byte written
            // since olen is 1.
            int o0 = b0 << 2 | b1 >>> 4;
            int o1 = (b1 & 15) << 4 | b2 >>> 2;
            int o2 = (b2 & 3) << 6 | b3;
            out[opos++] = (byte)o0;
            if (opos < olen) {
              out[opos++] = (byte)o1;
            }

            if (opos < olen) {
              out[opos++] = (byte)o2;
            }
          } else {
            throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
          }
        } else {
          throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
        }
      }

      return out;
    }
  }
  static {
    // The index i carries across the loops: A–Z fill 0–25, a–z 26–51, 0–9 52–61, then '+' 62 and
    // '/' 63.
    byte letter = 65;

    int i;
    for(i = 0; letter <= 90; ++i) {
      alphabet[i] = (char)letter;
      ++letter;
    }

    for(letter = 97; letter <= 122; ++i) {
      alphabet[i] = (char)letter;
      ++letter;
    }

    for(letter = 48; letter <= 57; ++i) {
      alphabet[i] = (char)letter;
      ++letter;
    }

    alphabet[i++] = 43;
    alphabet[i] = 47;
    decodeTable = new byte[128];
    Arrays.fill(decodeTable, (byte)-1);

    for(i = 0; i < alphabet.length; ++i) {
      decodeTable[alphabet[i]] = (byte)i;
    }

  }
}
