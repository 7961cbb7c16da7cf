/*
 * Wraps a Bouncy Castle EC public key that reports algorithm "SM2" on the SM2 named-curve spec.
 * Both outside entry points end in the private constructor.
 */
package org.velsanex.gm.SM2.spi;

import com.android.org.bouncycastle.asn1.DERBitString;
import com.android.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.android.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import com.android.org.bouncycastle.jcajce.provider.config.ProviderConfiguration;

import java.security.InvalidKeyException;
import java.security.interfaces.ECPublicKey;

import org.velsanex.gm.SM2.util.ECUtil;

/**
 * SM2 public key: algorithm "SM2", X.509 encoded with the SM2 curve OID.
 */
public class SM2PublicKey extends BCECPublicKey
{
    public SM2PublicKey(ECPublicKey key, ProviderConfiguration configuration) throws InvalidKeyException
    {
        // ECUtil throws InvalidKeyException when the key carries non-SM2 parameters or its point
        // is not on the SM2 curve.
        this(ECUtil.generatePublicKeyParameter(key), configuration);
    }

    // From the bits of an encoded point.
    SM2PublicKey(DERBitString bits, ProviderConfiguration configuration)
    {
        // decodePoint throws IllegalArgumentException for bytes that do not encode a point of the
        // SM2 curve.
        this(new ECPublicKeyParameters(ECUtil.SM2_DOMAIN.getCurve().decodePoint(bits.getBytes()), ECUtil.SM2_DOMAIN), configuration);
    }

    private SM2PublicKey(ECPublicKeyParameters params, ProviderConfiguration configuration)
    {
        super("SM2", params, ECUtil.SM2_SPEC, configuration);
    }
}
