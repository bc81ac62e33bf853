/*
 * Converts a double-byte character encoding to chars. Bytes below 160 pass through unchanged, and
 * each two-byte pair becomes an index into a static lookup table whose entry supplies the char.
 * The first constructor call fills the table from a bundled resource, and every later instance
 * shares it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class GbkDecoder {
    private static short[] unicodeTable;

    public GbkDecoder() {
        if (unicodeTable != null) {
            return;
        }
        // Only the first 13502 slots are filled below, and decode never reads past index 13501.
        unicodeTable = new short[27004];
        InputStream source = getClass().getResourceAsStream("/res/unicode.bin");
        int[] pair = new int[]{1, 2};
        try {
            for (int i = 0; i < 13502; ++i) {
                pair[0] = source.read();
                pair[1] = source.read();
                // Each entry is stored big-endian: the first byte read is the high half.
                unicodeTable[i] = (short)(pair[0] << 8 | pair[1]);
            }
            source.close();
        }
        catch (IOException e) {}
    }

    public final int decode(byte[] bytes, int inOffset, int length, char[] output, int outOffsetStart) {
        int out = outOffsetStart;
        int start = inOffset;
        // Consumes the input slice and returns the number of chars written to output.
        while (inOffset < start + length) {
            int lead;
            if ((lead = bytes[inOffset] & 255) < 160) {
                output[out++] = (char)lead;
                ++inOffset;
                continue;
            }
            // A lead byte with no trail byte at the end of the slice is left unread and ends
            // decoding.
            if (inOffset + 1 >= start + length) {
                break;
            }
            int trail = bytes[inOffset + 1] & 255;
            inOffset += 2;
            if (lead == 254) {
                output[out++] = 59;
                continue;
            }
            int index = 0;
            if (lead <= 163) {
                // Each lead byte owns a row of 157 slots: trails 64..127 map to slots 0..63, and
                // trails above 127 close the 34-value gap. So lead 161 with trail 161 gives
                // (161-64)-34 = 63.
                index = (lead - 161) * 157 + (trail - 64);
                if (trail > 127) {
                    index -= 34;
                }
            } else if (lead <= 198) {
                index = (lead - 164) * 157 + (trail - 64) + 408;
                if (trail > 127) {
                    index -= 34;
                }
            } else {
                index = (lead - 164) * 157 + (trail - 64) + 408;
                if (trail > 127) {
                    index -= 34;
                }
                // Rows from lead 199 drop the 408 offset again: lead 199 with trail 64 gives
                // 35*157+408 = 5903, reduced to 5495.
                if (index >= 5495) {
                    index -= 408;
                }
            }
            // A pair outside the table is consumed but produces no char.
            if (index < 0 || index >= 13502) continue;
            output[out++] = (char)unicodeTable[index];
        }
        return out - outOffsetStart;
    }
}
