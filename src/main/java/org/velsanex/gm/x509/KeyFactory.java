/*
 * A generic key factory that routes encoded keys by the algorithm OID inside them to the converter
 * SMProvider registered for that OID. An OID with no converter fails with IOException from
 * getKeyInfoConverter.
 */
package org.velsanex.gm.x509;

import com.android.org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.android.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.android.org.bouncycastle.jcajce.provider.asymmetric.util.BaseKeyFactorySpi;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.velsanex.gm.provider.SMProvider;

/**
 * X.509 and PKCS#8 encoded keys, converted by the provider's converter for their algorithm OID.
 */
public class KeyFactory extends BaseKeyFactorySpi {
    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        // Translation is refused for every key, whatever its type.
        throw new InvalidKeyException("Unsupported.");
    }

    @Override
    public PublicKey generatePublic(SubjectPublicKeyInfo keyInfo) throws IOException {
        return SMProvider.getKeyInfoConverter(keyInfo.getAlgorithm().getAlgorithm()).generatePublic(keyInfo);
    }

    @Override
    public PrivateKey generatePrivate(PrivateKeyInfo keyInfo) throws IOException {
        return SMProvider.getKeyInfoConverter(keyInfo.getPrivateKeyAlgorithm().getAlgorithm()).generatePrivate(keyInfo);
    }
}
