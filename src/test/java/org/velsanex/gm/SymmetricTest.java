/*
 * Checks SM3 hashing and SM4 encryption against fixed known-answer vectors, reached both through
 * JCA name lookups and, for SM3, through SM3Digest directly. A provider is registered once before
 * the tests, and each test also asserts that a testSM report ends with an "Ok." line.
 */
package org.velsanex.gm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.org.bouncycastle.util.encoders.Hex;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;
import org.velsanex.gm.SM3.SM3Digest;

public class SymmetricTest {
    @BeforeClass
    public static void install() {
        // Runs once before any test, and the tests then look up SM3 and SM4 by name.
        testSM.addProvider(null);
    }

    @Test
    public void sm3KnownAnswerAndReport() throws Exception {
        byte[] expected = Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0");
        // The same expected digest is checked again below via SM3Digest, so both paths must agree.
        assertArrayEquals(expected, MessageDigest.getInstance("SM3").digest("abc".getBytes()));
        SM3Digest sm3 = new SM3Digest();
        byte[] out = new byte[sm3.getDigestSize()];
        sm3.update("abc".getBytes(), 0, 3);
        sm3.doFinal(out, 0);
        assertArrayEquals(expected, out);
        assertTrue(testSM.SM3_Digest(true).endsWith("\nSM3 Ok."));
    }

    @Test
    public void sm4KnownAnswerPaddingAndReport() throws Exception {
        byte[] k = Hex.decode("0123456789abcdeffedcba9876543210");
        Cipher sm4 = Cipher.getInstance("SM4");
        sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "SM4"));
        // The key doubles as the 16-byte plaintext.
        byte[] ct = sm4.doFinal(k);
        // ECB, and a whole block of PKCS#7 padding after a whole block of data
        assertEquals(32, ct.length);
        // Only the first block, the encrypted data, is compared, not the padding block.
        assertArrayEquals(Hex.decode("681edf34d206965e86b3e94f536e4246"), Arrays.copyOf(ct, 16));
        assertEquals(16, KeyGenerator.getInstance("SM4").generateKey().getEncoded().length);
        // Only the report's ending is asserted, so earlier lines may vary.
        assertTrue(testSM.SM4_Cipher(true).endsWith("\nSM4 Ok."));
    }
}
