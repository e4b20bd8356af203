// Stand-in for the com.leff.midi library (not served by any registry here): MIDI variable-length quantity.
package com.leff.midi.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class VariableLengthInt {
    private long mValue;

    /** Reads 7 bits per byte, most significant first, while the top bit is set. */
    public VariableLengthInt(InputStream in) throws IOException {
        int b;
        do {
            b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            mValue = (mValue << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
    }

    public long getValue() {
        return mValue;
    }

    /** 7 bits per byte, most significant first, the top bit set on all bytes but the last. */
    public static byte[] encode(long value) {
        int count = 1;
        while ((value >> (7 * count)) != 0) {
            count++;
        }
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = (byte) (((value >> (7 * (count - 1 - i))) & 0x7F) | (i < count - 1 ? 0x80 : 0));
        }
        return bytes;
    }
}
