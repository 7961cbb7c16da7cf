/*
 * Wraps a Bouncy Castle EC private key so that it reports algorithm "SM2" and always carries the
 * SM2 named-curve spec. A key comes either from another EC private key, which ECUtil checks, or
 * from decoded PKCS#8 fields with their optional public point.
 */
package org.velsanex.gm.SM2.spi;

import com.android.org.bouncycastle.asn1.ASN1Encodable;
import com.android.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.android.org.bouncycastle.asn1.DERBitString;
import com.android.org.bouncycastle.asn1.DERObjectIdentifier;
import com.android.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.android.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import com.android.org.bouncycastle.jcajce.provider.config.ProviderConfiguration;

import java.security.InvalidKeyException;
import java.security.interfaces.ECPrivateKey;

import org.velsanex.gm.SM2.util.ECUtil;

/**
 * SM2 private key: algorithm "SM2", PKCS#8 encoded with the SM2 curve OID. A key decoded from
 * PKCS#8 keeps the public key bits it carries.
 */
public class SM2PrivateKey extends BCECPrivateKey
{
    /**
     * Raw public key bits from a PKCS#8 encoding, or null. A key translated from another EC key
     * never has them.
     */
    private final DERBitString pubKey;

    public SM2PrivateKey(ECPrivateKey key, ProviderConfiguration configuration) throws InvalidKeyException
    {
        this(ECUtil.generatePrivateKeyParameter(key), null, configuration);
    }

    SM2PrivateKey(ECPrivateKeyParameters params, DERBitString pubKey, ProviderConfiguration configuration)
    {
        // When bits are present they are decoded into an SM2PublicKey for the superclass, so a bad
        // point encoding fails at construction.
        super("SM2", params, pubKey == null ? null : new SM2PublicKey(pubKey, configuration), ECUtil.SM2_SPEC, configuration);
        this.pubKey = pubKey;
    }

    public DERBitString getPubKey()
    {
        return pubKey;
    }

    /**
     * Forwards to the ASN1ObjectIdentifier overload by a cast.
     */
    public ASN1Encodable getBagAttribute(DERObjectIdentifier oid)
    {
        return getBagAttribute((ASN1ObjectIdentifier) oid);
    }
}
