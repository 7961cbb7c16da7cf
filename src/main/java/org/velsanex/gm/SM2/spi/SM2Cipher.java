package org.velsanex.gm.SM2.spi;

import com.android.org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import com.android.org.bouncycastle.crypto.params.KDFParameters;
import com.android.org.bouncycastle.math.ec.ECPoint;
import com.android.org.bouncycastle.util.Arrays;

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
    // SM3(x2 || y2 || ct), ct a 32-bit big-endian counter from 1
    private final KDF2BytesGenerator kdf = new KDF2BytesGenerator(new SM3Digest());
    private final SM3Digest c3Digest = new SM3Digest();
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

    // Writes C3; the next message starts from Init_enc or Init_dec.
    public void Dofinal(byte[] c3)
    {
        c3Digest.update(y2, 0, y2.length);
        c3Digest.doFinal(c3, 0);
    }

    private void setPoint(ECPoint p)
    {
        p = p.normalize();
        byte[] x2 = Pack.BNto32Bytes(p.getAffineXCoord().toBigInteger());
        y2 = Pack.BNto32Bytes(p.getAffineYCoord().toBigInteger());
        kdf.init(new KDFParameters(Arrays.concatenate(x2, y2), null));
        c3Digest.reset();
        c3Digest.update(x2, 0, x2.length);
    }

    private void xorKey(byte[] data)
    {
        byte[] t = new byte[data.length];
        kdf.generateBytes(t, 0, t.length);
        for (int i = 0; i < data.length; i++)
        {
            data[i] ^= t[i];
        }
    }
}
