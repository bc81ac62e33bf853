package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class GbkDecoder {
    private static short[] unicodeTable;

    public GbkDecoder() {
        if (unicodeTable != null) {
            return;
        }
        unicodeTable = new short[27004];
        String string1 = "/res/unicode.bin";
        InputStream source = this.getClass().getResourceAsStream(string1);
        int[] pair = new int[]{1, 2};
        try {
            int i;
            for (i = 0; i < 13502; ++i) {
                pair[0] = source.read();
                pair[1] = source.read();
                unicodeTable[i] = (short)(pair[0] << 8 | pair[1]);
            }
            source.close();
        }
        catch (IOException e) {}
    }

    public final int decode(byte[] bytes, int inOffset, int length, char[] output, int outOffsetStart) {
        int out = outOffsetStart;
        int inOffset2 = inOffset;
        while (inOffset < inOffset2 + length) {
            int n;
            if ((n = bytes[inOffset] & 255) < 160) {
                output[out++] = (char)n;
                ++inOffset;
                continue;
            }
            if (inOffset + 1 >= inOffset2 + length) {
                break;
            }
            int m = bytes[inOffset + 1] & 255;
            inOffset += 2;
            if (n == 254) {
                output[out++] = 59;
                continue;
            }
            int j2 = 0;
            if (n <= 163) {
                j2 = (n - 161) * 157 + (m - 64);
                if (m > 127) {
                    j2 += -34;
                }
            } else if (n <= 198) {
                j2 = (n - 164) * 157 + (m - 64) + 408;
                if (m > 127) {
                    j2 += -34;
                }
            } else {
                j2 = (n - 164) * 157 + (m - 64) + 408;
                if (m > 127) {
                    j2 += -34;
                }
                if (j2 >= 5495) {
                    j2 += -408;
                }
            }
            if (j2 < 0 || j2 >= 13502) continue;
            output[out++] = (char)unicodeTable[j2];
        }
        return out - outOffsetStart;
    }
}
