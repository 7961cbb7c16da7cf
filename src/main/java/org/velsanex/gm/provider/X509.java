/*
 * Registers an X.509 key factory and a certificate factory named SM2, and points the usual X.509
 * certificate-factory names at it, so a request for X.509 certificates through this provider gets
 * that factory.
 */
package org.velsanex.gm.provider;

import com.android.org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import com.android.org.bouncycastle.jcajce.provider.util.AsymmetricAlgorithmProvider;

public class X509 {

    public static class Mappings extends AsymmetricAlgorithmProvider {
        /**
         * The classes are named by string and loaded only when requested.
         */
        private final String PREFIX = "org.velsanex.gm.x509.";
        @Override
        public void configure(ConfigurableProvider provider) {
            provider.addAlgorithm("KeyFactory.X509",PREFIX + "KeyFactory");
            provider.addAlgorithm("Alg.Alias.KeyFactory.X.509", "X509");

            provider.addAlgorithm("CertificateFactory.SM2",PREFIX + "CertificateFactory");
            provider.addAlgorithm("Alg.Alias.CertificateFactory.X.509", "SM2");
            provider.addAlgorithm("Alg.Alias.CertificateFactory.X509", "SM2");
            provider.addAlgorithm("Alg.Alias.CertificateFactory.X509/SM2", "SM2");
        }
    }
}
