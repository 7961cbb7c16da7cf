/*
 * Registers the SM2 key factory, key pair generator, SM3withSM2 signature and SM2 cipher with a
 * configurable provider, each under its main name plus OID and string aliases. Implementation
 * classes are given as name strings under PREFIX, so moving or renaming a class in that package
 * only fails when the algorithm is requested. It also sets the thread-local implicit EC parameters
 * to the SM2 curve.
 */
package org.velsanex.gm.provider;

import com.android.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.android.org.bouncycastle.asn1.x9.X9ECParameters;
import com.android.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import com.android.org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import com.android.org.bouncycastle.jcajce.provider.util.AsymmetricAlgorithmProvider;
import com.android.org.bouncycastle.jcajce.provider.util.AsymmetricKeyInfoConverter;
import com.android.org.bouncycastle.jce.spec.ECParameterSpec;

import org.velsanex.gm.SM2.spi.KeyFactorySpi;
import org.velsanex.gm.SM2.util.ECUtil;
import org.velsanex.gm.SM2.util.SM2Curve;

public class SM2 {

    private static final String PREFIX = "org.velsanex.gm.SM2.spi.";
    public static class Mappings extends AsymmetricAlgorithmProvider {
        @Override
        public void configure(ConfigurableProvider provider) {
            // One converter is shared, so keys labelled with the generic EC public-key OID are
            // also decoded by the SM2 key factory.
            AsymmetricKeyInfoConverter keyInfoConverter = new KeyFactorySpi.SM2();
            registerOid(provider, SM2Curve.SM2_OID, "SM2", keyInfoConverter);
            registerOidAlgorithmParameters(provider, SM2Curve.SM2_OID, "SM2");
            provider.addAlgorithm("Alg.Alias.KeyFactory.1.2.156.197.1.301", "SM2");
            provider.addAlgorithm("Alg.Alias.KeyPairGenerator.1.2.156.197.1.301", "SM2");

            provider.addKeyInfoConverter(X9ObjectIdentifiers.id_ecPublicKey, keyInfoConverter);
            registerOidAlgorithmParameters(provider, X9ObjectIdentifiers.id_ecPublicKey, "SM2");
            provider.addAlgorithm("KeyFactory.SM2",PREFIX + "KeyFactorySpi$SM2");
            provider.addAlgorithm("Alg.Alias.KeyFactory.X509/SM2", "SM2");
            provider.addAlgorithm("KeyPairGenerator.SM2", PREFIX + "KeyPairGenSpi");

            // addSignatureAlgorithm builds the main name SM3WITHSM2 from the digest and algorithm
            // names, and the aliases below refer to it.
            addSignatureAlgorithm(provider, "SM3", "SM2", PREFIX + "SignatureSpi$SM3SM2", new ASN1ObjectIdentifier("1.2.156.197.1.501"));
            provider.addAlgorithm("Alg.Alias.Signature.Lesbian/Gay", "SM3WITHSM2");
            provider.addAlgorithm("Alg.Alias.Signature.1.2.156.10197.1.501", "SM3WITHSM2");
            provider.addAlgorithm("Alg.Alias.Signature.OID.1.2.156.10197.1.501", "SM3WITHSM2");

            provider.addAlgorithm("Cipher.SM2",PREFIX + "CipherSpi$SM2");
            provider.addAlgorithm("Alg.Alias.Cipher.Gay", "SM2");
            provider.addAlgorithm("Alg.Alias.Cipher.1.2.156.197.1.301.3", "SM2");
            provider.addAlgorithm("Alg.Alias.Cipher.1.2.156.10197.1.301.3", "SM2");
            provider.addAlgorithm("Alg.Alias.Cipher.OID.1.2.156.197.1.301.3", "SM2");
            provider.addAlgorithm("Alg.Alias.Cipher.OID.1.2.156.10197.1.301.3", "SM2");

            X9ECParameters x9 = ECUtil.getNamedCurveByName("SM2");
            // The curve parameters become the implicit CA for the current thread, used for EC keys
            // that carry no parameters of their own.
            provider.setParameter( "threadLocalEcImplicitlyCa", new ECParameterSpec(x9.getCurve(), x9.getG(), x9.getN()));
        }
    }
}
