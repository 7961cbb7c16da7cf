/*
 * Writes a non-negative BigInteger as exactly 32 big-endian bytes, with zeros padded on the left.
 */
package org.velsanex.gm;

import com.android.org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

/**
 * Fixed-length big-endian forms of curve values.
 */
public class Pack {
    public static byte[] BNto32Bytes(BigInteger bn) {
        return BNto32Bytes(bn, new byte[32]);
    }

    public static byte[] BNto32Bytes(BigInteger bn, byte[] out) {
        // out must hold at least 32 bytes; any bytes after the first 32 are left untouched.
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, bn), 0, out, 0, 32);
        return out;
    }
}
