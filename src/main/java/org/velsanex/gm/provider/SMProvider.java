package org.velsanex.gm.provider;

import com.android.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.android.org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import com.android.org.bouncycastle.jcajce.provider.config.ProviderConfiguration;
import com.android.org.bouncycastle.jcajce.provider.util.AsymmetricKeyInfoConverter;
import com.android.org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.IOException;
import java.security.Provider;
import java.util.Hashtable;
import java.util.Map;

/**
 * The "SM" provider: SM2 keys, cipher, signature and certificates, SM3 and SM4.
 */
public class SMProvider extends Provider implements ConfigurableProvider {

    /**
     * The platform Bouncy Castle's configuration, where its EC key pair generator reads the
     * implicit curve.
     */
    public static final ProviderConfiguration CONFIGURATION = BouncyCastleProvider.CONFIGURATION;
    private static final Map<ASN1ObjectIdentifier, AsymmetricKeyInfoConverter> keyInfoConverters = new Hashtable<>();
    private static final String BC_PREFIX = "com.android.org.bouncycastle.jcajce.provider.";

    public SMProvider() {
        super("SM", "1.0", "SM2, SM3 and SM4 provider");
        new SM2.Mappings().configure(this);
        new X509.Mappings().configure(this);
        // SM3 and SM4 as the platform Bouncy Castle serves them.
        addAlgorithm("MessageDigest.SM3", BC_PREFIX + "digest.SM3$Digest");
        addAlgorithm("KeyGenerator.SM4", BC_PREFIX + "symmetric.SM4$KeyGen");
        addAlgorithm("Cipher.SM4", BC_PREFIX + "symmetric.SM4$ECB");
    }

    /**
     * The key-info converter of this provider for an algorithm OID.
     */
    public static AsymmetricKeyInfoConverter getKeyInfoConverter(ASN1ObjectIdentifier oid) throws IOException {
        AsymmetricKeyInfoConverter converter = keyInfoConverters.get(oid);
        if (converter == null) {
            throw new IOException("Unknown key algorithm: " + oid);
        }
        return converter;
    }

    @Override
    public void setParameter(String parameterName, Object parameter) {
        // Only the platform provider itself can write its configuration.
        new BouncyCastleProvider().setParameter(parameterName, parameter);
    }

    @Override
    public void addAlgorithm(String key, String value) {
        put(key, value);
    }

    @Override
    public void addAlgorithm(String type, ASN1ObjectIdentifier oid, String className) {
        addAlgorithm(type + "." + oid, className);
        addAlgorithm(type + ".OID." + oid, className);
    }

    @Override
    public boolean hasAlgorithm(String type, String name) {
        return containsKey(type + "." + name) || containsKey("Alg.Alias." + type + "." + name);
    }

    @Override
    public void addKeyInfoConverter(ASN1ObjectIdentifier oid, AsymmetricKeyInfoConverter keyInfoConverter) {
        keyInfoConverters.put(oid, keyInfoConverter);
    }
}
