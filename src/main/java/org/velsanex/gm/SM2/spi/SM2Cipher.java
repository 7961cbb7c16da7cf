package org.velsanex.gm.SM2.spi;

import com.android.org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.velsanex.gm.Pack;
import org.velsanex.gm.SM3.SM3Digest;

/**
 * SM2 encryption core (GB/T 32918.4). With (x2, y2) = kQ = dC1, C2 is the message XOR the SM3
 * key-derivation stream of x2 || y2, and C3 = SM3(x2 || M || y2).
 */
public class SM2Cipher
{
    private final SM3Digest kdf = new SM3Digest();
    private final SM3Digest c3Digest = new SM3Digest();
    private final byte[] key = new byte[32];
    private int keyOff;
    private int ct;
    private byte[] x2;
    private byte[] y2;

    /**
     * Draws k and returns C1 = kG.
     */
    public ECPoint Init_enc(ECPoint q, SecureRandom random)
    {
        SM2CipherKey k = SM2CipherKeyGen.getInstance(random).generateKey();
        setPoint(q.multiply(k.K));
        return k.Q;
    }

    public void Init_dec(BigInteger d, ECPoint c1)
    {
        setPoint(c1.multiply(d));
    }

    // In place: the message is hashed before it is masked.
    public void Encrypt(byte[] data)
    {
        c3Digest.update(data, 0, data.length);
        xorKey(data);
    }

    // In place: the message is hashed once it is unmasked.
    public void Decrypt(byte[] data)
    {
        xorKey(data);
        c3Digest.update(data, 0, data.length);
    }

    /**
     * Writes C3, then starts the stream again from the same (x2, y2), for a next message under
     * the same C1.
     */
    public void Dofinal(byte[] c3)
    {
        c3Digest.update(y2, 0, y2.length);
        c3Digest.doFinal(c3, 0);
        restart();
    }

    private void setPoint(ECPoint p)
    {
        p = p.normalize();
        x2 = Pack.BNto32Bytes(p.getAffineXCoord().toBigInteger());
        y2 = Pack.BNto32Bytes(p.getAffineYCoord().toBigInteger());
        restart();
    }

    private void restart()
    {
        ct = 1;
        keyOff = key.length;
        c3Digest.reset();
        c3Digest.update(x2, 0, x2.length);
    }

    private void xorKey(byte[] data)
    {
        for (int i = 0; i < data.length; i++)
        {
            if (keyOff == key.length)
            {
                // Next block: SM3(x2 || y2 || ct), ct a 32-bit big-endian counter from 1.
                kdf.update(x2, 0, x2.length);
                kdf.update(y2, 0, y2.length);
                kdf.update((byte) (ct >>> 24));
                kdf.update((byte) (ct >>> 16));
                kdf.update((byte) (ct >>> 8));
                kdf.update((byte) ct);
                kdf.doFinal(key, 0);
                ct++;
                keyOff = 0;
            }
            data[i] ^= key[keyOff++];
        }
    }
}
