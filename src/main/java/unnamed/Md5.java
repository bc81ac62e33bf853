/*
 * Computes an MD5 digest of a string's bytes. The constructor stores the input and sets the
 * starting state. digest() feeds the input through update once, appends padding and the 64-bit
 * message length, and unpacks the four state words into 16 bytes; the result is cached, so later
 * calls return the same array. update collects partial 64-byte blocks in buffer and hands each
 * full block to transform, which mixes it into state over four rounds of sixteen steps.
 * toHexString renders the digest as 32 lowercase hex characters.
 */
package unnamed;

import java.io.IOException;

public final class Md5 {
    private byte[] input;
    private int[] state;
    /**
     * Counts the total bits fed so far. Its value divided by 8, taken mod 64, is how many bytes
     * are waiting in buffer.
     */
    private long bitCount;
    /**
     * Holds an incomplete 64-byte block until update can fill it.
     */
    private byte[] buffer;
    /**
     * Stays null until the first digest() call and is returned unchanged afterwards.
     */
    private byte[] digest;

    /**
     * The unsigned shift lets the high bits wrap into the low end; callers pass shifts between 4
     * and 23.
     */
    private final int rotateLeft(int value, int shift) {
        return (value << shift) | (value >>> (32 - shift));
    }

    /**
     * Each step adds the round function, the message word and a constant to a, rotates the sum,
     * then adds b. Here the function takes each bit from c where b is set and from d where it is
     * not.
     */
    private final int ff(int a, int b, int c, int d, int x, int s, int ac) {
        int f = (b & c) | (~b & d);
        return rotateLeft(a + f + x + ac, s) + b;
    }

    /**
     * Takes each bit from b where d is set and from c where it is not.
     */
    private final int gg(int a, int b, int c, int d, int x, int s, int ac) {
        int g = (b & d) | (c & ~d);
        return rotateLeft(a + g + x + ac, s) + b;
    }

    private final int hh(int a, int b, int c, int d, int x, int s, int ac) {
        int h = b ^ c ^ d;
        return rotateLeft(a + h + x + ac, s) + b;
    }

    /**
     * Combines the three words as c XOR (b OR NOT d).
     */
    private final int ii(int a, int b, int c, int d, int x, int s, int ac) {
        int i = c ^ (b | ~d);
        return rotateLeft(a + i + x + ac, s) + b;
    }

    /**
     * The block is mixed into local copies of the four state words, and the results are added back
     * to state at the end.
     */
    private final void transform(byte[] block, int offset) {
        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];

        int[] m = new int[16];
        // Packs the bytes little-endian, so bytes 01 02 03 04 become the word 0x04030201.
        for (int i = 0, j = 0; j < 64; i++, j += 4) {
            m[i] = (block[offset + j] & 0xff)
                | ((block[offset + j + 1] & 0xff) << 8)
                | ((block[offset + j + 2] & 0xff) << 16)
                | ((block[offset + j + 3] & 0xff) << 24);
        }

	    // Each step updates one register while the roles rotate a, d, c, b. Round one reads the
	    // words in order 0 to 15.
	    a = ff(a, b, c, d, m[0], 7, -680876936);
	    d = ff(d, a, b, c, m[1], 12, -389564586);
	    c = ff(c, d, a, b, m[2], 17, 606105819);
	    b = ff(b, c, d, a, m[3], 22, -1044525330);
	    a = ff(a, b, c, d, m[4], 7, -176418897);
	    d = ff(d, a, b, c, m[5], 12, 1200080426);
	    c = ff(c, d, a, b, m[6], 17, -1473231341);
	    b = ff(b, c, d, a, m[7], 22, -45705983);
	    a = ff(a, b, c, d, m[8], 7, 1770035416);
	    d = ff(d, a, b, c, m[9], 12, -1958414417);
	    c = ff(c, d, a, b, m[10], 17, -42063);
	    b = ff(b, c, d, a, m[11], 22, -1990404162);
	    a = ff(a, b, c, d, m[12], 7, 1804603682);
	    d = ff(d, a, b, c, m[13], 12, -40341101);
	    c = ff(c, d, a, b, m[14], 17, -1502002290);
	    b = ff(b, c, d, a, m[15], 22, 1236535329);

	    // Round two starts at word 1 and steps by 5 mod 16: 1, 6, 11, 0, ...
	    a = gg(a, b, c, d, m[1], 5, -165796510);
	    d = gg(d, a, b, c, m[6], 9, -1069501632);
	    c = gg(c, d, a, b, m[11], 14, 643717713);
	    b = gg(b, c, d, a, m[0], 20, -373897302);
	    a = gg(a, b, c, d, m[5], 5, -701558691);
	    d = gg(d, a, b, c, m[10], 9, 38016083);
	    c = gg(c, d, a, b, m[15], 14, -660478335);
	    b = gg(b, c, d, a, m[4], 20, -405537848);
	    a = gg(a, b, c, d, m[9], 5, 568446438);
	    d = gg(d, a, b, c, m[14], 9, -1019803690);
	    c = gg(c, d, a, b, m[3], 14, -187363961);
	    b = gg(b, c, d, a, m[8], 20, 1163531501);
	    a = gg(a, b, c, d, m[13], 5, -1444681467);
	    d = gg(d, a, b, c, m[2], 9, -51403784);
	    c = gg(c, d, a, b, m[7], 14, 1735328473);
	    b = gg(b, c, d, a, m[12], 20, -1926607734);

	    // Round three starts at word 5 and steps by 3 mod 16: 5, 8, 11, 14, ...
	    a = hh(a, b, c, d, m[5], 4, -378558);
	    d = hh(d, a, b, c, m[8], 11, -2022574463);
	    c = hh(c, d, a, b, m[11], 16, 1839030562);
	    b = hh(b, c, d, a, m[14], 23, -35309556);
	    a = hh(a, b, c, d, m[1], 4, -1530992060);
	    d = hh(d, a, b, c, m[4], 11, 1272893353);
	    c = hh(c, d, a, b, m[7], 16, -155497632);
	    b = hh(b, c, d, a, m[10], 23, -1094730640);
	    a = hh(a, b, c, d, m[13], 4, 681279174);
	    d = hh(d, a, b, c, m[0], 11, -358537222);
	    c = hh(c, d, a, b, m[3], 16, -722521979);
	    b = hh(b, c, d, a, m[6], 23, 76029189);
	    a = hh(a, b, c, d, m[9], 4, -640364487);
	    d = hh(d, a, b, c, m[12], 11, -421815835);
	    c = hh(c, d, a, b, m[15], 16, 530742520);
	    b = hh(b, c, d, a, m[2], 23, -995338651);

	    // Round four starts at word 0 and steps by 7 mod 16: 0, 7, 14, 5, ...
	    a = ii(a, b, c, d, m[0], 6, -198630844);
	    d = ii(d, a, b, c, m[7], 10, 1126891415);
	    c = ii(c, d, a, b, m[14], 15, -1416354905);
	    b = ii(b, c, d, a, m[5], 21, -57434055);
	    a = ii(a, b, c, d, m[12], 6, 1700485571);
	    d = ii(d, a, b, c, m[3], 10, -1894986606);
	    c = ii(c, d, a, b, m[10], 15, -1051523);
	    b = ii(b, c, d, a, m[1], 21, -2054922799);
	    a = ii(a, b, c, d, m[8], 6, 1873313359);
	    d = ii(d, a, b, c, m[15], 10, -30611744);
	    c = ii(c, d, a, b, m[6], 15, -1560198380);
	    b = ii(b, c, d, a, m[13], 21, 1309151649);
	    a = ii(a, b, c, d, m[4], 6, -145523070);
	    d = ii(d, a, b, c, m[11], 10, -1120210379);
	    c = ii(c, d, a, b, m[2], 15, 718787259);
	    b = ii(b, c, d, a, m[9], 21, -343485551);

	    state[0] += a;
	    state[1] += b;
	    state[2] += c;
	    state[3] += d;
    }

    /**
     * A single 1 bit (0x80) followed by zeros; digest() uses at most 64 bytes of this table.
     */
    private static byte[] PADDING = {
            -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    public final void update(byte[] in, int length) {
        // Finds how many bytes are already buffered; after 70 bytes, for example, index is 6.
        int index = (int) (bitCount >> 3) & 0x3f;
        bitCount += length << 3;
        int partLen = 64 - index;
        int start = 0;

        // Enough bytes arrived to finish the buffered block. It is filled and transformed, then
        // whole blocks are transformed directly from in. With index 6 and length 100, 58 bytes
        // complete the block and the remaining 42 go to buffer[0].
        if (length >= partLen) {
            System.arraycopy(in, 0, buffer, index, partLen);
            transform(buffer, 0);
            start = partLen;
            while (start + 63 < length) {
                transform(in, start);
                start += 64;
            }
            index = 0;
        }

        // Saves the leftover tail. If no block was completed, start stays 0 and the bytes are
        // appended at index.
        System.arraycopy(in, start, buffer, index, length - start);
    }

  public final byte[] digest() throws IOException
  {
    int i;
    if (this.digest == null) {
      update(this.input, this.input.length);
      // The length is captured before padding, because the padding updates below also raise
      // bitCount.
      byte[] arrayOfByte = new byte[8];
      for (i = 0; i < 8; i++)
      {
        arrayOfByte[i] = ((byte)(int)(this.bitCount >>> i * 8 & 0xFF));
      }
      int j = (int)(this.bitCount >> 3) & 0x3F;
      // Pads so the 8 length bytes end on a 64-byte boundary. With j=3, k=53 (3+53+8=64); with
      // j=60, k=60 (60+60+8=128).
      int k = j < 56 ? 56 - j : 120 - j;
      update(PADDING, k);
      update(arrayOfByte, 8);
      this.digest = new byte[16];
      // Writes each state word little-endian, in the order state[0] through state[3].
      for (i = 0; i < 16; i += 4){
        this.digest[i] = ((byte)(this.state[(i / 4)] & 0xFF));
        this.digest[(i + 1)] = ((byte)(this.state[(i / 4)] >> 8 & 0xFF));
        this.digest[(i + 2)] = ((byte)(this.state[(i / 4)] >> 16 & 0xFF));
        this.digest[(i + 3)] = ((byte)(this.state[(i / 4)] >> 24 & 0xFF));
      }
    }
    return this.digest;
  }

    public final String toHexString() throws IOException {
        digest();
        // buffer is released once the digest is cached, so update cannot be called after this.
        buffer = null;
        StringBuffer hex = new StringBuffer(2 * digest.length);

        for (int i = 0; i < digest.length; ++i) {
            // forDigit yields lowercase, and each byte gives two characters, so 0x0F becomes "0f".
            Character high = Character.forDigit((digest[i] & 0xF0) >> 4, 16);
            Character low = Character.forDigit(digest[i] & 0x0F, 16);
            hex.append(high).append(low);
        }

        return hex.toString();
    }

    private void initialize(byte[] data) {
        input = data;
        state = new int[4];
        buffer = new byte[64];
        state[0] = 0x67452301;
        state[1] = 0xEFCDAB89;
        state[2] = 0x98BADCFE;
        state[3] = 0x10325476;
    }

    /**
     * getBytes uses the platform default charset, so text with non-ASCII characters can hash
     * differently on different platforms.
     */
    public Md5(String text) {
        initialize(text.getBytes());
    }
}
