/*
 * Checks provider installation and the listing it writes, SM2 curve lookup by name and by OID, and
 * that Example prints each of its five reports.
 */
package org.velsanex.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.android.org.bouncycastle.asn1.x9.X9ECParameters;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.velsanex.gm.SM2.util.SM2Curve;

public class ProviderTest {
    @Test
    public void addProviderInstallsOnceAndListsServices() {
        StringBuilder sb = new StringBuilder();
        testSM.addProvider(sb);
        testSM.addProvider(null);
        // Two addProvider calls, one with a builder and one with null, must leave exactly one
        // registered provider named SM.
        assertEquals(1, Arrays.stream(Security.getProviders()).map(Provider::getName).filter("SM"::equals).count());
        String list = sb.toString();
        // The listing starts with a newline, then the name and version. Each checked service then
        // appears on a line of its own beginning "Type=".
        assertTrue(list, list.startsWith("\nProvider: SM v1.0"));
        for (String s : new String[] {"KeyPairGenerator, Algorithm=SM2", "Cipher, Algorithm=SM2", "Signature, Algorithm=SM3WITHSM2",
                "KeyFactory, Algorithm=X509", "CertificateFactory, Algorithm=SM2", "MessageDigest, Algorithm=SM3", "Cipher, Algorithm=SM4"})
            assertTrue(s, list.contains("\nType=" + s));
    }

    @Test
    public void curveLookup() {
        // Names match regardless of case, and SM2_OID, SM2_OLD and the dotted string all return
        // the identical parameters object, which assertSame requires.
        X9ECParameters sm2 = SM2Curve.getByName("sM2");
        assertSame(sm2, SM2Curve.getByOID(SM2Curve.SM2_OID));
        assertSame(sm2, SM2Curve.getByOID(SM2Curve.SM2_OLD));
        assertSame(sm2, SM2Curve.getByName("1.2.156.197.1.301"));
        assertEquals(SM2Curve.SM2_OID, SM2Curve.getOID("Sm2"));
        assertEquals("SM2", SM2Curve.getName(SM2Curve.SM2_OID));
        // The curve reached through SM2_OLD reports the dotted OID string as its name.
        assertEquals("1.2.156.197.1.301", SM2Curve.getName(SM2Curve.SM2_OLD));
        assertEquals(2, Collections.list(SM2Curve.getNames()).size());
        // Names and OIDs outside SM2 give null rather than an exception.
        assertNull(SM2Curve.getByName("P-256"));
        assertNull(SM2Curve.getByOID(new ASN1ObjectIdentifier("1.2.840.10045.3.1.7")));
        assertNull(SM2Curve.getName(new ASN1ObjectIdentifier("1.2.840.10045.3.1.7")));
    }

    @Test
    public void examplePrintsTheFiveReports() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // stdout is swapped for an autoflushing capture stream; the finally block restores it even
        // if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            Example.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String text = out.toString();
        for (String s : new String[] {"Provider: SM", "Encrypt/Decrypt Passed.", "Sign/Verify Passed.", "Verify: Passed.", "SM3 Ok.", "SM4 Ok."})
            assertTrue(s, text.contains(s));
    }
}
