/*
 * Generates EC key pairs through the Bouncy Castle generator and rewraps each key as SM2PrivateKey
 * or SM2PublicKey using SMProvider.CONFIGURATION. Every initialize overload discards the given
 * spec or key size. Each one passes a null spec to the parent and keeps at most the random source.
 */
package org.velsanex.gm.SM2.spi;

import com.android.org.bouncycastle.jcajce.provider.asymmetric.ec.KeyPairGeneratorSpi;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import org.velsanex.gm.provider.SMProvider;

public class KeyPairGenSpi extends KeyPairGeneratorSpi.EC
{
    public KeyPairGenSpi()
    {
        //默认
        try
        {
            // Initializing in the constructor lets generateKeyPair work without an explicit
            // initialize call.
            super.initialize(null, null);
        }catch (InvalidAlgorithmParameterException e){}
    }

    public KeyPair generateKeyPair()
    {
        KeyPair keyPair = super.generateKeyPair();
        try
        {
        // If either wrapper rejects its key, the InvalidKeyException is swallowed and the method
        // returns null.
        PrivateKey privateKey = new SM2PrivateKey((ECPrivateKey) keyPair.getPrivate(), SMProvider.CONFIGURATION);
        PublicKey publicKey = new SM2PublicKey((ECPublicKey) keyPair.getPublic(), SMProvider.CONFIGURATION);
        return new KeyPair(publicKey,privateKey);
        }catch (InvalidKeyException e){}
        return null;
    }

    public void initialize(
            AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException
    {
        // params is never passed on, so it cannot change the curve used.
        super.initialize(null, null);
    }

    public void initialize(
            int keySize)
    {
        try {
            super.initialize(null, null);
        }catch (InvalidAlgorithmParameterException e){}
    }

    public void initialize(
            AlgorithmParameterSpec params,
            SecureRandom random)
            throws InvalidAlgorithmParameterException
    {
        // Only the random source is passed on to the parent.
        super.initialize(null, random);
    }

    public void initialize(
            int keySize,
            SecureRandom random)
    {
        try {
            super.initialize(null, random);
        }catch (InvalidAlgorithmParameterException e){}
    }
}
