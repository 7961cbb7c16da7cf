/*
 * Exercises the SM2 key pair generator, cipher, signature and key factories through plain JCA
 * lookups once the provider is installed. Fixed PKCS#8 and ciphertext data check interoperability.
 * Freshly generated pairs check round trips, refusal of altered ciphertexts and foreign keys, the
 * user ID rules for signatures, the RANDOM parameter, and re-encoding through both key factories.
 */
package org.velsanex.gm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.android.org.bouncycastle.asn1.DEROctetString;
import com.android.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.android.org.bouncycastle.util.encoders.Hex;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.velsanex.gm.SM2.SigParamSpec;
import org.velsanex.gm.SM2.spi.SM2PrivateKey;
import org.velsanex.gm.SM2.spi.SM2PublicKey;
import org.velsanex.gm.SM2.util.EC5Util;
import org.velsanex.gm.SM2.util.ECUtil;
import org.velsanex.gm.SM2.util.SM2Curve;

public class SM2Test {
    // An SM2 private key as PKCS#8, carrying its public key, and "encryption standard" encrypted
    // to it (0x04 || C1 || C2 || C3) by another SM2 implementation.
    private static final String PKCS8 = "308193020100301306072a8648ce3d020106082a811ccf5501822d0479307702010104203945208f7b2144b13f36e38ac6d39f"
            + "95889393692860b51a42fb81ef4df7c5b8a00a06082a811ccf5501822da1440342000409f9df311e5421a150dd7d161e4bc5c672179fad18"
            + "33fc076bb08ff356f35020ccea490ce26775a52dc6ea718cc1aa600aed05fbf35e084a6632f6072da9ad13";
    private static final String CIPHERTEXT = "04813b47c0da787a0c583d4597bf2b0fc5fe1c3ab1974dce0821e0ca6c1c121511e0030715d7075863135951f2522899e5"
            + "8d0fcbe74ffe4af0146f999ad4619506e85fd9a44b7b98157b9a8d73ae80ad0c3ec0c4fd435af95115ee709554d6030d8739a048239c117214"
            + "db8b23d9368149d48906";

    @BeforeClass
    public static void install() {
        // Runs once for the class. The getInstance calls below name no provider and rely on that
        // lookup reaching SM for the SM2 names.
        testSM.addProvider(null);
    }

    private static KeyPair keyPair() throws Exception {
        // No initialize call is made, so the generator's default is used, and the later assertions
        // expect SM2 keys from it.
        return KeyPairGenerator.getInstance("SM2").generateKeyPair();
    }

    private static PrivateKey decodedKey() throws Exception {
        return KeyFactory.getInstance("SM2").generatePrivate(new PKCS8EncodedKeySpec(Hex.decode(PKCS8)));
    }

    /**
     * A fresh Cipher per call means no buffered input or state carries over between operations.
     */
    private static byte[] crypt(int mode, java.security.Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("SM2");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    @Test
    public void keyPairsAreOnTheSM2Curve() throws Exception {
        // The generator must answer to all three names. The second is also given a key size and
        // the third a secp256r1 spec, and every pass must still produce SM2 keys.
        String[] names = {"SM2", "1.2.156.10197.1.301", "1.2.156.197.1.301"};
        for (int i = 0; i < names.length; i++) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(names[i]);
            if (i == 1)
                kpg.initialize(256);
            if (i == 2)
                kpg.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
            KeyPair kp = kpg.generateKeyPair();
            SM2PublicKey pub = (SM2PublicKey) kp.getPublic();
            SM2PrivateKey priv = (SM2PrivateKey) kp.getPrivate();
            assertEquals("SM2", pub.getAlgorithm());
            assertEquals("SM2", priv.getAlgorithm());
            // Recomputes Q = dG on the SM2 domain and compares the uncompressed encodings. A match
            // proves the pair lies on SM2 even when another curve was requested.
            assertArrayEquals(ECUtil.SM2_DOMAIN.getG().multiply(priv.getD()).normalize().getEncoded(false), pub.getQ().getEncoded(false));
        }
    }

    @Test
    public void cipherReportPasses() throws Exception {
        assertTrue(testSM.SM2_Cipher(true).endsWith("\nEncrypt/Decrypt Passed."));
    }

    @Test
    public void decodedKeyDecryptsKnownCiphertextAndEncryptsWithItsPublicKey() throws Exception {
        PrivateKey key = decodedKey();
        // The decoded key carried public bits, which is what lets the private key serve for
        // encryption below.
        assertNotNull(((SM2PrivateKey) key).getPubKey());
        assertEquals("encryption standard", new String(crypt(Cipher.DECRYPT_MODE, key, Hex.decode(CIPHERTEXT))));

        // Each doFinal is a message of its own, with a C1 of its own; update writes nothing.
        Cipher enc = Cipher.getInstance("1.2.156.10197.1.301.3");
        enc.init(Cipher.ENCRYPT_MODE, key);
        // update only buffers and reports 0 bytes written; the buffered "ab" is joined with "c" at
        // the first doFinal, as the decryption of first shows.
        assertEquals(0, enc.update("ab".getBytes(), 0, 2, new byte[200], 0));
        byte[] first = enc.doFinal("c".getBytes());
        byte[] second = enc.doFinal("defg".getBytes());
        // 1 prefix byte, plus 64 bytes of C1 coordinates, plus 3 message bytes in C2, plus 32
        // bytes of SM3 output in C3, gives 100.
        assertEquals(1 + 64 + 3 + 32, first.length);
        // The first 65 bytes cover only the prefix and C1, so a difference shows that a new k was
        // drawn rather than the C2 lengths differing.
        assertFalse(Arrays.equals(Arrays.copyOf(first, 65), Arrays.copyOf(second, 65)));
        assertEquals("abc", new String(crypt(Cipher.DECRYPT_MODE, key, first)));
        // Decrypting to exactly "defg" shows no input from the first message remained buffered for
        // the second.
        assertEquals("defg", new String(crypt(Cipher.DECRYPT_MODE, key, second)));
    }

    @Test
    public void badCiphertextsAndKeysAreRefused() throws Exception {
        KeyPair kp = keyPair();
        // Ten zero bytes give 1 + 64 + 10 + 32 = 107 bytes of ciphertext.
        byte[] ct = crypt(Cipher.ENCRYPT_MODE, kp.getPublic(), new byte[10]);
        byte[] changedC3 = ct.clone();
        changedC3[ct.length - 1] ^= 1;
        // A flipped C3 bit is a hash mismatch reported as IllegalBlockSizeException. So is cutting
        // the ciphertext to 97 bytes, the length that leaves room for C1 and C3 with an empty C2.
        assertThrows(IllegalBlockSizeException.class, () -> crypt(Cipher.DECRYPT_MODE, kp.getPrivate(), changedC3));
        assertThrows(IllegalBlockSizeException.class, () -> crypt(Cipher.DECRYPT_MODE, kp.getPrivate(), Arrays.copyOf(ct, 97)));
        byte[] offCurve = ct.clone();
        offCurve[1] ^= 1;
        // Flipping a bit of C1's x coordinate, while y stays the same, leaves C1 off the curve.
        // That is refused with BadPaddingException instead.
        assertThrows(BadPaddingException.class, () -> crypt(Cipher.DECRYPT_MODE, kp.getPrivate(), offCurve));
        // Decryption needs the private key, so a public key is refused at init.
        assertThrows(InvalidKeyException.class, () -> crypt(Cipher.DECRYPT_MODE, kp.getPublic(), ct));
        // a key of another curve
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", "SunEC");
        ec.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair p256 = ec.generateKeyPair();
        // secp256r1 keys carry an order different from SM2's n, so ECUtil refuses them in both
        // modes.
        assertThrows(InvalidKeyException.class, () -> crypt(Cipher.ENCRYPT_MODE, p256.getPublic(), ct));
        assertThrows(InvalidKeyException.class, () -> crypt(Cipher.ENCRYPT_MODE, p256.getPrivate(), ct));
    }

    @Test
    public void signatureReportPasses() throws Exception {
        assertTrue(testSM.SM2_Signature(true).endsWith("\nSign/Verify Passed."));
    }

    /**
     * param selects the extra setting: a SecureRandom goes in as RANDOM before initSign, a String
     * as USER_ID after it, and anything else adds nothing.
     */
    private static byte[] sign(PrivateKey key, Object param, byte[] data) throws Exception {
        Signature s = Signature.getInstance("SM3WITHSM2");
        if (param instanceof SecureRandom)
            s.setParameter("RANDOM", param);
        s.initSign(key);
        if (param instanceof String)
            s.setParameter("USER_ID", param);
        s.update(data);
        return s.sign();
    }

    private static boolean verify(PublicKey key, Object id, byte[] data, byte[] sig) throws Exception {
        // Verification looks the algorithm up by its OID alias, so one service must answer to both
        // that and SM3WITHSM2.
        Signature s = Signature.getInstance("OID.1.2.156.10197.1.501");
        s.initVerify(key);
        if (id instanceof String)
            s.setParameter("USER_ID", id);
        if (id instanceof SigParamSpec)
            s.setParameter((SigParamSpec) id);
        s.update(data);
        return s.verify(sig);
    }

    @Test
    public void userIdSourcesAndChangedData() throws Exception {
        KeyPair kp = keyPair();
        byte[] data = "message".getBytes();
        String id = "1234567812345678";
        // Null clears the global ID, so signer and verifier both fall back to the same built-in
        // value. The verify with id failing shows that value differs from id.
        EC5Util.setSM2_UID(null);
        byte[] builtIn = sign(kp.getPrivate(), null, data);
        assertTrue(verify(kp.getPublic(), null, data, builtIn));
        assertFalse(verify(kp.getPublic(), id, data, builtIn));

        // Once the global ID is id, a verifier given no ID uses it and so rejects builtIn. A
        // signature made with no explicit ID verifies under id, whether id is passed as a string
        // or inside a SigParamSpec.
        EC5Util.setSM2_UID(id);
        assertFalse(verify(kp.getPublic(), null, data, builtIn));
        byte[] byDefault = sign(kp.getPrivate(), null, data);
        assertTrue(verify(kp.getPublic(), id, data, byDefault));
        assertTrue(verify(kp.getPublic(), new SigParamSpec(new DEROctetString(id.getBytes()), null), data, byDefault));
        // A different ID, or a one-letter change in the data, each makes verification fail.
        assertFalse(verify(kp.getPublic(), "another id", data, byDefault));
        assertFalse(verify(kp.getPublic(), null, "messagf".getBytes(), byDefault));

        // one Signature for several messages, the last one empty
        Signature s = Signature.getInstance("SM3WITHSM2");
        s.initVerify(kp.getPublic());
        s.update(data);
        assertTrue(s.verify(byDefault));
        s.update(data);
        assertTrue(s.verify(byDefault));
        s.initSign(kp.getPrivate());
        s.update(data);
        s.sign();
        s.update(data);
        assertTrue(verify(kp.getPublic(), null, data, s.sign()));
        assertTrue(verify(kp.getPublic(), null, new byte[0], s.sign()));
    }

    @Test
    public void randomParameterSetsTheSigningRandom() throws Exception {
        PrivateKey key = keyPair().getPrivate();
        byte[][] sigs = new byte[2][];
        // Two SHA1PRNG instances seeded alike before any output give the same stream. Identical
        // signatures therefore show that RANDOM replaced the signer's own source of k.
        for (int i = 0; i < 2; i++) {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            random.setSeed(42);
            sigs[i] = sign(key, random, "message".getBytes());
        }
        assertArrayEquals(sigs[0], sigs[1]);
        Signature s = Signature.getInstance("SM3WITHSM2");
        // A wrong value type for a known name, or an unknown name, is refused with
        // InvalidParameterException.
        assertThrows(InvalidParameterException.class, () -> s.setParameter("RANDOM", "not a random"));
        assertThrows(InvalidParameterException.class, () -> s.setParameter("USER_ID", 7));
        assertThrows(InvalidParameterException.class, () -> s.setParameter("OTHER", "x"));
    }

    @Test
    public void keysRoundTripThroughBothKeyFactoriesAndStillWork() throws Exception {
        KeyPair kp = keyPair();
        byte[] pubEnc = kp.getPublic().getEncoded();
        byte[] privEnc = kp.getPrivate().getEncoded();
        // The public encoding names the SM2 curve by its OID as the algorithm parameters.
        assertEquals(SM2Curve.SM2_OID, SubjectPublicKeyInfo.getInstance(pubEnc).getAlgorithm().getParameters());
        // "SM2" reaches the SM2 factory directly, while "X509" routes through the OID converters;
        // both must give the same results.
        for (String name : new String[] {"SM2", "X509"}) {
            KeyFactory kf = KeyFactory.getInstance(name);
            PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(pubEnc));
            PrivateKey priv = kf.generatePrivate(new PKCS8EncodedKeySpec(privEnc));
            assertTrue(pub instanceof SM2PublicKey);
            // Generated private keys encode no public bits, so the decoded key has none either.
            assertNull(((SM2PrivateKey) priv).getPubKey());
            // Re-encoding must return the original bytes exactly, and the decoded keys must still
            // encrypt, decrypt, sign and verify with each other.
            assertArrayEquals(pubEnc, pub.getEncoded());
            assertArrayEquals(privEnc, priv.getEncoded());
            assertArrayEquals(pubEnc, kf.getKeySpec(pub, X509EncodedKeySpec.class).getEncoded());
            assertArrayEquals(data(), crypt(Cipher.DECRYPT_MODE, priv, crypt(Cipher.ENCRYPT_MODE, pub, data())));
            assertTrue(verify(pub, "id", data(), sign(priv, "id", data())));
        }
        // the public key that a PKCS#8 key carries stays in its encoding
        assertArrayEquals(Hex.decode(PKCS8), KeyFactory.getInstance("X.509").generatePrivate(new PKCS8EncodedKeySpec(Hex.decode(PKCS8))).getEncoded());
    }

    private static byte[] data() {
        return "some data".getBytes();
    }
}
