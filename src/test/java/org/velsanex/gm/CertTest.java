/*
 * Checks certificate handling through the SM provider: the text report from testSM, parsing a
 * fixed DER certificate into an SM2 public key, and verifying its self-signature under a
 * process-wide user ID. It also checks that the same certificate is rejected once one signature
 * byte is flipped.
 */
package org.velsanex.gm;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.velsanex.gm.SM2.spi.SM2PublicKey;
import org.velsanex.gm.SM2.util.EC5Util;

public class CertTest {
    @Test
    public void certReportVerifies() throws Exception {
        // Only the ending and two substrings of the report are asserted, so its other lines can
        // change freely.
        String report = testSM.SM2_cert();
        assertTrue(report, report.endsWith("\nVerify: Passed."));
        assertTrue(report, report.contains("SubjectDN: C=cn,ST=bj,L=bj,O=topsec,OU=topsec,CN=TopsecCA"));
        assertTrue(report, report.contains("Public Key: EC Public Key"));
    }

    @Test
    public void changedSignatureDoesNotVerify() throws Exception {
        // Installs the provider without writing a listing; ProviderTest shows that repeated calls
        // still add it only once.
        testSM.addProvider(null);
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "SM");
        // testSM's certificate, in DER form
        X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(CERT));
        assertTrue(cert.getPublicKey() instanceof SM2PublicKey);
        // Verification reads this global default user ID. The value stays set for any later test
        // in the same JVM.
        EC5Util.setSM2_UID("1234567812345678");
        cert.verify(cert.getPublicKey());
        byte[] der = cert.getEncoded();
        // The last DER byte lies inside the signature value, which is the final field. Flipping it
        // changes only the signature, not the signed data.
        der[der.length - 1] ^= 1;
        X509Certificate changed = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
        // The altered certificate still parses, so the failure has to come from verify as
        // SignatureException.
        assertThrows(SignatureException.class, () -> changed.verify(changed.getPublicKey()));
    }

    private static final byte[] CERT = java.util.Base64.getMimeDecoder().decode(
            "MIICaDCCAgygAwIBAgIJAK8ocl2Y0zFDMAwGCCqBHM9VAYN1BQAwfTELMAkGA1UE"
            + "BgwCY24xCzAJBgNVBAgMAmJqMQswCQYDVQQHDAJiajEPMA0GA1UECgwGdG9wc2Vj"
            + "MQ8wDQYDVQQLDAZ0b3BzZWMxETAPBgNVBAMMCFRvcHNlY0NBMR8wHQYJKoZIhvcN"
            + "AQkBDBBiakB0b3BzZWMuY29tLmNuMB4XDTEyMDYyNDA3NTQzOVoXDTMyMDYyMDA3"
            + "NTQzOVowfTELMAkGA1UEBgwCY24xCzAJBgNVBAgMAmJqMQswCQYDVQQHDAJiajEP"
            + "MA0GA1UECgwGdG9wc2VjMQ8wDQYDVQQLDAZ0b3BzZWMxETAPBgNVBAMMCFRvcHNl"
            + "Y0NBMR8wHQYJKoZIhvcNAQkBDBBiakB0b3BzZWMuY29tLmNuMFkwEwYHKoZIzj0C"
            + "AQYIKoEcz1UBgi0DQgAE1pwvHuw7+2uVswwoCFx3sSXXepw5Ul2BkHaPN9ayBbWJ"
            + "3NMWu+fYmp3CGRfxd5nmmFMfXm4+EL0xNwslnD+Bw6NzMHEwDwYDVR0TAQH/BAUw"
            + "AwEB/zAdBgNVHQ4EFgQUjl2QNHhYuqrYcNi9+6aoXntWO2QwHwYDVR0jBBgwFoAU"
            + "jl2QNHhYuqrYcNi9+6aoXntWO2QwCwYDVR0PBAQDAgEGMBEGCWCGSAGG+EIBAQQE"
            + "AwIAVzAMBggqgRzPVQGDdQUAA0gAMEUCIQCGqTACsUVb7KXmi8E5pqJtyWpKj1Mm"
            + "0vPokvH6ondQKwIgFH5vrHQjncD1e9avYQBSF9fxplgZ/tdU9nxDgh2HnRU=");
}
