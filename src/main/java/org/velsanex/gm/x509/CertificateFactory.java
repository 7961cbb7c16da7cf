/*
 * Each certificate is parsed by the superclass, then its DER encoding is parsed again into an
 * ASN.1 Certificate and wrapped in SM2Certificate. The wrapper changes how the public key is
 * extracted, so the key comes from whatever converter SMProvider registered for its algorithm OID.
 */
package org.velsanex.gm.x509;

import com.android.org.bouncycastle.asn1.ASN1Encodable;
import com.android.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.android.org.bouncycastle.asn1.DERObjectIdentifier;
import com.android.org.bouncycastle.asn1.x509.Certificate;
import com.android.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.android.org.bouncycastle.jce.provider.X509CertificateObject;

import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;

import org.velsanex.gm.provider.SMProvider;

/**
 * Reads PEM or DER certificates; their public keys come from this provider's converters.
 */
public class CertificateFactory extends com.android.org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory {
    @Override
    public java.security.cert.Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
        // A null result from the superclass is passed through without wrapping.
        java.security.cert.Certificate cert = super.engineGenerateCertificate(in);
        return cert == null ? null : new SM2Certificate(Certificate.getInstance(cert.getEncoded()));
    }

    /**
     * verify(key), final in the stand-in, asks the JCA for the signature by its OID, which this
     * provider serves.
     */
    private static class SM2Certificate extends X509CertificateObject {
        private final SubjectPublicKeyInfo keyInfo;

        SM2Certificate(Certificate c) throws CertificateParsingException {
            super(c);
            // Kept so that getPublicKey can run the conversion again on each call.
            keyInfo = c.getSubjectPublicKeyInfo();
        }

        @Override
        public PublicKey getPublicKey() {
            try {
                // The converter is chosen by the key's algorithm OID, not the signature's. An OID
                // with no registered converter, or a failed conversion, yields null instead of an
                // exception.
                return SMProvider.getKeyInfoConverter(keyInfo.getAlgorithm().getAlgorithm()).generatePublic(keyInfo);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public ASN1Encodable getBagAttribute(DERObjectIdentifier oid) {
            // Forwards to the ASN1ObjectIdentifier overload by a cast.
            return getBagAttribute((ASN1ObjectIdentifier) oid);
        }
    }
}
