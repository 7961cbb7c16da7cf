/*
 * Builds SM2 key objects for the JCA KeyFactory from X.509 SubjectPublicKeyInfo, from PKCS#8
 * PrivateKeyInfo, or by translating other EC keys. Every key it returns is bound to the SM2 domain
 * and the platform Bouncy Castle configuration.
 */
package org.velsanex.gm.SM2.spi;

import com.android.org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.android.org.bouncycastle.asn1.sec.ECPrivateKey;
import com.android.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.android.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.android.org.bouncycastle.jcajce.provider.asymmetric.util.BaseKeyFactorySpi;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.velsanex.gm.SM2.util.ECUtil;
import org.velsanex.gm.provider.SMProvider;

/**
 * X.509 and PKCS#8 encodings to SM2 keys; BaseKeyFactorySpi handles the encoded key specs.
 */
public class KeyFactorySpi extends BaseKeyFactorySpi
{
    /**
     * Only EC interface keys get past here. The SM2 key constructors then throw
     * InvalidKeyException for keys whose parameters are present but do not have the SM2 order.
     */
    protected Key engineTranslateKey(Key key) throws InvalidKeyException
    {
        if (key instanceof java.security.interfaces.ECPublicKey)
            return new SM2PublicKey((java.security.interfaces.ECPublicKey) key, SMProvider.CONFIGURATION);
        if (key instanceof java.security.interfaces.ECPrivateKey)
            return new SM2PrivateKey((java.security.interfaces.ECPrivateKey) key, SMProvider.CONFIGURATION);
        throw new InvalidKeyException("Unsupported.");
    }

    public PublicKey generatePublic(SubjectPublicKeyInfo keyInfo) throws IOException
    {
        // The algorithm parameters in keyInfo are not read, so the bit-string point is decoded on
        // the SM2 curve whatever curve the encoding names.
        return new SM2PublicKey(keyInfo.getPublicKeyData(), SMProvider.CONFIGURATION);
    }

    public PrivateKey generatePrivate(PrivateKeyInfo keyInfo) throws IOException
    {
        // The inner SEC structure gives the scalar, taken on the SM2 domain, and its optional
        // public key bits. Those bits are null when absent, and SM2PrivateKey keeps them.
        ECPrivateKey ec = ECPrivateKey.getInstance(keyInfo.parsePrivateKey());
        return new SM2PrivateKey(new ECPrivateKeyParameters(ec.getKey(), ECUtil.SM2_DOMAIN), ec.getPublicKey(), SMProvider.CONFIGURATION);
    }

    public static class SM2
            extends KeyFactorySpi
    {
    }
}
