/*
 * Runs self-checks of SM2, SM3 and SM4 through the Java security API and returns each run's report
 * as text. Each test method installs the SM provider through addProvider before any getInstance
 * lookup, draws 32 to 63 random bytes via getRandomData, runs an operation forward and back, and
 * appends hex dumps built by bytes2hex to one StringBuilder. In the Cipher, Signature, Digest and
 * SM4 tests the all flag only decides whether the provider's service list joins the report.
 * SM2_cert instead parses the embedded PEM certificate and checks its signature.
 */
package org.velsanex.gm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.velsanex.gm.SM2.util.EC5Util;
import org.velsanex.gm.SM3.SM3Digest;
import org.velsanex.gm.provider.SMProvider;

public class testSM {
    // 测试用SM2证书（PEM格式）
    private static final String  c_cer = "-----BEGIN CERTIFICATE-----\n" +
                                            "MIICaDCCAgygAwIBAgIJAK8ocl2Y0zFDMAwGCCqBHM9VAYN1BQAwfTELMAkGA1UE\n" +
                                            "BgwCY24xCzAJBgNVBAgMAmJqMQswCQYDVQQHDAJiajEPMA0GA1UECgwGdG9wc2Vj\n" +
                                            "MQ8wDQYDVQQLDAZ0b3BzZWMxETAPBgNVBAMMCFRvcHNlY0NBMR8wHQYJKoZIhvcN\n" +
                                            "AQkBDBBiakB0b3BzZWMuY29tLmNuMB4XDTEyMDYyNDA3NTQzOVoXDTMyMDYyMDA3\n" +
                                            "NTQzOVowfTELMAkGA1UEBgwCY24xCzAJBgNVBAgMAmJqMQswCQYDVQQHDAJiajEP\n" +
                                            "MA0GA1UECgwGdG9wc2VjMQ8wDQYDVQQLDAZ0b3BzZWMxETAPBgNVBAMMCFRvcHNl\n" +
                                            "Y0NBMR8wHQYJKoZIhvcNAQkBDBBiakB0b3BzZWMuY29tLmNuMFkwEwYHKoZIzj0C\n" +
                                            "AQYIKoEcz1UBgi0DQgAE1pwvHuw7+2uVswwoCFx3sSXXepw5Ul2BkHaPN9ayBbWJ\n" +
                                            "3NMWu+fYmp3CGRfxd5nmmFMfXm4+EL0xNwslnD+Bw6NzMHEwDwYDVR0TAQH/BAUw\n" +
                                            "AwEB/zAdBgNVHQ4EFgQUjl2QNHhYuqrYcNi9+6aoXntWO2QwHwYDVR0jBBgwFoAU\n" +
                                            "jl2QNHhYuqrYcNi9+6aoXntWO2QwCwYDVR0PBAQDAgEGMBEGCWCGSAGG+EIBAQQE\n" +
                                            "AwIAVzAMBggqgRzPVQGDdQUAA0gAMEUCIQCGqTACsUVb7KXmi8E5pqJtyWpKj1Mm\n" +
                                            "0vPokvH6ondQKwIgFH5vrHQjncD1e9avYQBSF9fxplgZ/tdU9nxDgh2HnRU=\n" +
                                            "-----END CERTIFICATE-----";

    /**
     * Appends two uppercase hex digits per byte, high nibble first, so output length is twice the
     * input; the & 0xf masks away the sign bits that >> copies into negative bytes, e.g. byte 0xC3
     * gives high 12 -> 'A'+2 = 'C' and low 3 -> '0'+3 = '3', so "C3".
     */
    private static void bytes2hex(byte[] bytes, StringBuilder sb) {
        for (int i=0; i<bytes.length; i++) {
            char ch = (char)((bytes[i]>>4)&0xf);
            ch += (ch>9 ? 'A'-10 : '0');
            sb.append(ch);
            ch = (char)(bytes[i]&0xf);
            ch += (ch>9 ? 'A'-10 : '0');
            sb.append(ch);
        }
    }

    private static byte[] getRandomData(StringBuilder sb) {
        SecureRandom sr = new SecureRandom();
        // Masking with 0x1f keeps the low five bits (0..31), so the length is always 32..63; e.g.
        // nextInt() = 0x7A gives 0x1A = 26, plus 32 = 58 bytes.
        int dlen = (sr.nextInt() & 0x1f) + 32;
        byte[] data = new byte[dlen];
        sr.nextBytes(data);
        // A null builder skips the log, but random data is still produced and returned.
        if (sb != null)
        {
            sb.append("\nLength: ").append(dlen).append("\nData: ");
            bytes2hex(data, sb);
        }
        return data;
    }

    /**
     * Registers SMProvider only when Security has nothing under the name "SM";
     * Security.addProvider appends it at the lowest preference, so later getInstance lookups
     * without a provider name reach it only if no earlier provider offers the algorithm.
     */
    public static void addProvider(StringBuilder sb) {
        String pvdname = "SM";
        Provider prvdr = Security.getProvider(pvdname);
        if (prvdr == null) {
            prvdr = new SMProvider();
            Security.addProvider(prvdr);
        }
        // Listing is optional; a null builder means install only.
        if (sb != null) {
            sb.append("\nProvider: ").append(prvdr.getName()).append(" v").append(prvdr.getVersion());
            Set<Provider.Service> services = prvdr.getServices();
            for (Provider.Service service : services) {
                sb.append("\nType=").append(service.getType()).append(", Algorithm=").append(service.getAlgorithm());
            }
        }
    }

    private static KeyPair generateKeyPair(StringBuilder sb) throws NoSuchAlgorithmException {
        // The provider must be installed before the "SM2" lookup, and is listed when sb is given.
        // No size or randomness is set, so the generator's defaults apply.
        addProvider(sb);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("SM2");
        return kpg.generateKeyPair();
    }

    // 证书测试
    public static String SM2_cert() throws IOException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException
    {
        StringBuilder sb = new StringBuilder();
        // Null suppresses the service listing while still making sure the SM services can be found
        // by the lookup below.
        addProvider(null);
        CertificateFactory cfact = CertificateFactory.getInstance("SM2");
        // getBytes uses the platform charset, which suits this PEM text because it is plain ASCII.
        X509Certificate cert = (X509Certificate) cfact.generateCertificate(new ByteArrayInputStream(c_cer.getBytes()));
        PublicKey publk = cert.getPublicKey();
        sb.append('\n').append(publk);  // 公钥信息
        sb.append('\n').append(cert);   // 证书信息

        // SM2签名ID，所有验签应该指定相同的ID，否则无法验签
        EC5Util.setSM2_UID("1234567812345678");
        boolean vryOK;
        try {
            // Checks the certificate's signature against the public key it carries itself; only
            // SignatureException is turned into a failed result, while key or provider errors
            // propagate to the caller.
            cert.verify(publk);
            vryOK = true;
        } catch (SignatureException e) {
            e.printStackTrace();
            vryOK = false;
        }
        // Reports the verification outcome as text rather than throwing, so the caller always gets
        // the printed key and certificate.
        sb.append("\nVerify: ").append(vryOK ? "Passed." : "Failed.");

        return sb.toString();
    }

    // 加密测试
    public static String SM2_Cipher(boolean all) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        StringBuilder sb = new StringBuilder();

        // The data is logged before key generation, so the report shows input length and bytes
        // first.
        byte[] sourceData = getRandomData(sb);
        KeyPair keyPair = generateKeyPair(all ? sb : null);
        // 加密
        Cipher cp1 = Cipher.getInstance("SM2");
        cp1.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
        // The ciphertext length is set by the provider's SM2 encryption and is not assumed
        // anywhere here.
        byte[] encrypted = cp1.doFinal(sourceData);
        sb.append("\nEncrypted: ");
        bytes2hex(encrypted, sb);

        // 解密
        Cipher cp2 = Cipher.getInstance("SM2");
        cp2.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        byte[] decrypted = cp2.doFinal(encrypted);
        sb.append("\nDecrypted: ");
        bytes2hex(decrypted, sb);

        // The round trip passes only if decryption with the private key restores every byte of the
        // original random input.
        boolean equ = Arrays.equals(decrypted, sourceData);
        sb.append("\nEncrypt/Decrypt ").append(equ ? "Passed." : "Failed.");

        return sb.toString();
    }

    // 签名测试
    public static String SM2_Signature(boolean all) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, InvalidAlgorithmParameterException {
        StringBuilder sb = new StringBuilder();

        byte[] sourceData = getRandomData(sb);
        KeyPair keyPair = generateKeyPair(all ? sb : null);

        // 签名
        Signature sg1 = Signature.getInstance("SM3WITHSM2");
        sg1.initSign(keyPair.getPrivate());
        // The ID is set after initSign and before update; the verifier below sets the same value
        // so both sides derive the same data to sign.
        sg1.setParameter("USER_ID", "sample user");// 签名ID
        sg1.update(sourceData);
        byte[] sg1res = sg1.sign();
        sb.append("\nSignature: ");
        bytes2hex(sg1res, sb);

        // 验签
        Signature sg2 = Signature.getInstance("SM3WITHSM2");
        sg2.initVerify(keyPair.getPublic());
        sg2.setParameter("USER_ID", "sample user");// 验签ID
        sg2.update(sourceData);
        // verify returns false for a mismatch instead of throwing, so the result is written into
        // the report.
        boolean vrf = sg2.verify(sg1res);
        sb.append("\nSign/Verify ").append(vrf ? "Passed." : "Failed.");

        return sb.toString();
    }

    public static String SM3_Digest(boolean all) throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        byte[] sourceData = getRandomData(sb);

        // 摘要1
        addProvider(all ? sb : null);
        MessageDigest sm3Digest = MessageDigest.getInstance("SM3");
        sm3Digest.update(sourceData, 0, sourceData.length);
        byte[] res1 = sm3Digest.digest();

        // 摘要2
        SM3Digest sm3md = new SM3Digest();
        // The output buffer is sized from getDigestSize so doFinal, which writes from offset 0,
        // has exactly enough room.
        byte[] res2 = new byte[sm3md.getDigestSize()];
        sm3md.update(sourceData, 0, sourceData.length);
        sm3md.doFinal(res2, 0);

        sb.append("\nDegist1: ");
        bytes2hex(res1, sb);
        sb.append("\nDegist2: ");
        bytes2hex(res2, sb);

        // Only a match adds a line; a mismatch leaves the two hex dumps with no verdict.
        if (Arrays.equals(res1, res2)) {
            sb.append("\nSM3 Ok.");
        }

        return sb.toString();
    }

    public static String SM4_Cipher(boolean all) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        StringBuilder sb = new StringBuilder();
        byte[] sourceData = getRandomData(sb);

        // 密钥生成
        addProvider(all ? sb : null);
        KeyGenerator kg = KeyGenerator.getInstance("SM4");
        // Seeding from a fresh SecureRandom makes every run use a different key.
        kg.init(new SecureRandom());
        SecretKey keye = kg.generateKey();
        byte[] sm4k = keye.getEncoded();
        sb.append("\nKey:");
        bytes2hex(sm4k, sb);
        // Rebuilding the key from its encoded bytes checks that the raw key round-trips:
        // decryption uses this copy, not the generated object.
        SecretKey keyd = new SecretKeySpec(sm4k, "SM4");

        // 加密
        Cipher cp1 = Cipher.getInstance("SM4");
        cp1.init(Cipher.ENCRYPT_MODE, keye);
        byte[] encrypted = cp1.doFinal(sourceData);
        sb.append("\nEncrypted: ");
        bytes2hex(encrypted, sb);

        // 解密
        Cipher cp2 = Cipher.getInstance("SM4");
        cp2.init(Cipher.DECRYPT_MODE, keyd);
        byte[] decrypted = cp2.doFinal(encrypted);
        sb.append("\nDecrypted: ");
        bytes2hex(decrypted, sb);

        // As in the digest test, only success is reported; a mismatch adds no verdict line.
        if (Arrays.equals(sourceData, decrypted)) {
            sb.append("\nSM4 Ok.");
        }

        return sb.toString();
    }
}
