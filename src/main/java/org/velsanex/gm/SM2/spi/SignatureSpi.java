/*
 * Implements SM3withSM2 signing and verification. An SM3 digest first absorbs a value Z, built
 * from the user ID, the curve constants and the public key, and then absorbs the message. The DSA
 * signer signs or checks that hash, and StdDSAEncoder turns (r, s) into a DER sequence and back.
 * Both init methods give the public key to SM2Digest before any update, since Z depends on it. A
 * user ID or SecureRandom set by engineSetParameter stays until it is replaced.
 */
package org.velsanex.gm.SM2.spi;

import com.android.org.bouncycastle.asn1.ASN1EncodableVector;
import com.android.org.bouncycastle.asn1.ASN1Integer;
import com.android.org.bouncycastle.asn1.ASN1Primitive;
import com.android.org.bouncycastle.asn1.ASN1Sequence;
import com.android.org.bouncycastle.asn1.DERBitString;
import com.android.org.bouncycastle.asn1.DEROctetString;
import com.android.org.bouncycastle.asn1.DERSequence;
import com.android.org.bouncycastle.asn1.x9.X9ECParameters;
import com.android.org.bouncycastle.crypto.DSA;
import com.android.org.bouncycastle.crypto.params.ECDomainParameters;
import com.android.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.android.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.android.org.bouncycastle.crypto.params.ParametersWithRandom;
import com.android.org.bouncycastle.jcajce.provider.asymmetric.util.DSABase;
import com.android.org.bouncycastle.jcajce.provider.asymmetric.util.DSAEncoder;
import com.android.org.bouncycastle.math.ec.ECPoint;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import org.velsanex.gm.Pack;
import org.velsanex.gm.SM2.SigParamSpec;
import org.velsanex.gm.SM2.util.EC5Util;
import org.velsanex.gm.SM2.util.ECUtil;
import org.velsanex.gm.SM3.SM3Digest;

public class SignatureSpi extends DSABase {
    SignatureSpi(SM2Digest digest, DSA signer, DSAEncoder encoder) {
        super(digest, signer, encoder);
    }

    // Verifier
    @Override
    protected void engineInitVerify(PublicKey publicKey)
            throws InvalidKeyException {
        // Verification computes Z from this key, so a signature only checks if this key and the
        // user ID match the ones used when signing.
        ECPublicKeyParameters param = ECUtil
                .generatePublicKeyParameter(publicKey);
        ((SM2Digest) digest).setPublicKey(param.getQ());
        signer.init(false, param);
    }

    // Signer
    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        ECPoint pubKey = null;
        ECPrivateKeyParameters param = ECUtil
                .generatePrivateKeyParameter(privateKey);
        ECDomainParameters edp = param.getParameters();
        DERBitString dps = null;
        if (privateKey instanceof SM2PrivateKey)
            dps = ((SM2PrivateKey) privateKey).getPubKey();
        // A public key stored in an SM2PrivateKey is decoded if present. If it is absent or cannot
        // be decoded, the key is derived as G times d, the same path taken for any other
        // PrivateKey.
        if (dps != null) {
            try {
                pubKey = edp.getCurve().decodePoint(dps.getBytes());
            } catch (RuntimeException ignored) {
            }
        }
        if (pubKey == null)
            pubKey = edp.getG().multiply(param.getD());
        ((SM2Digest)digest).setPublicKey(pubKey);
        // appRandom is read only here, so a SecureRandom passed to engineSetParameter reaches the
        // signer only on the next engineInitSign.
        if (appRandom != null)
            signer.init(true, new ParametersWithRandom(param, appRandom));
        else
            signer.init(true, param);
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) {
        // Other spec types are ignored without error, and null fields in a SigParamSpec keep the
        // earlier values.
        if (params instanceof SigParamSpec) {
            DEROctetString dos = ((SigParamSpec) params).string;
            if(dos != null)
                ((SM2Digest) digest).setUserID(dos.getOctets());
            SecureRandom random = ((SigParamSpec) params).random;
            if(random != null)
                appRandom = random;
        }
    }

    @Deprecated
    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        // For USER_ID, an empty String keeps the current ID, while an empty byte array is stored
        // and later replaced by the default ID. A String is encoded with the platform charset, and
        // a null or any other type throws.
        if (param.equalsIgnoreCase("USER_ID")) {
            if (value instanceof String) {
                String uid = (String) value;
                if (uid.length() > 0)
                    ((SM2Digest) digest).setUserID (uid.getBytes());
            } else
                if (!(value instanceof byte[]))
                    throw new InvalidParameterException("Bad User ID.");
                else
                    ((SM2Digest) digest).setUserID((byte[]) value);
        } else if (param.equalsIgnoreCase("RANDOM"))
                if (value instanceof SecureRandom)
                    appRandom = (SecureRandom) value;
                else
                    throw new InvalidParameterException("Unknown parameter.");
            else
                throw new InvalidParameterException("Unknown parameter.");
    }

    /**
     * Z is fed only on the first update of each message, because prepareZ clears the key until the
     * digest ends. A user ID set after that first update is not used for this message.
     */
    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        ((SM2Digest) digest).prepareZ();
        digest.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        ((SM2Digest) digest).prepareZ();
        digest.update(b, off, len);
    }

    /**
     * Public no-argument subclass that the provider creates by its class name SignatureSpi$SM3SM2;
     * it pairs the Z-prefixing digest with SM2Signer and the DER encoder.
     */
    public static class SM3SM2 extends SignatureSpi {
        public SM3SM2() {
            super(new SM2Digest(), new SM2Signer(), new StdDSAEncoder());
        }
    }

    private static class StdDSAEncoder implements DSAEncoder {
        @Override
        public byte[] encode(BigInteger r, BigInteger s) throws IOException {
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1Integer(r));
            v.add(new ASN1Integer(s));
            return new DERSequence(v).getEncoded("DER");
        }

        @Override
        public BigInteger[] decode(byte[] encoding) throws IOException {
            // Reads the first two sequence elements as r and s. A non-sequence or a shorter
            // sequence throws a runtime exception, and elements after the second are not checked.
            ASN1Sequence s = (ASN1Sequence) ASN1Primitive.fromByteArray(encoding);
            BigInteger[] sig = new BigInteger[2];
            sig[0] = ASN1Integer.getInstance(s.getObjectAt(0)).getValue();
            sig[1] = ASN1Integer.getInstance(s.getObjectAt(1)).getValue();
            return sig;
        }
    }

    private static class SM2Digest extends SM3Digest {
        private static final byte[] def_id = "SM2 = 'Saabee Meet 2b'.".getBytes();
        /**
         * Holds curve a, b and the generator's x and y, packed once per digest in the order Z
         * hashes them.
         */
        private final byte[][] zConst = new byte[4][32];
        private final X9ECParameters x9cp = ECUtil.getNamedCurveByName("SM2");
        private byte[] user_ID;
        /**
         * Key still to be fed as Z for the current message. Null means Z is already absorbed, or
         * no key was set and the digest works as plain SM3.
         */
        private ECPoint pubKey;
        // The key Z is made from, set again for each message.
        private ECPoint zKey;

        public SM2Digest(){
            Pack.BNto32Bytes(x9cp.getCurve().getA().toBigInteger(), zConst[0]);
            Pack.BNto32Bytes(x9cp.getCurve().getB().toBigInteger(), zConst[1]);
            Pack.BNto32Bytes(x9cp.getG().getX().toBigInteger(), zConst[2]);
            Pack.BNto32Bytes(x9cp.getG().getY().toBigInteger(), zConst[3]);
            user_ID = null;
            pubKey = null;
        }

        public void setUserID(byte[] userID){
            user_ID = userID;
        }

        public void setPublicKey(ECPoint pubKey) {
            this.pubKey = pubKey;
            zKey = pubKey;
        }

        // An empty message gets Z too, and the next message starts with Z again.
        @Override
        public int doFinal(byte[] out, int outOff) {
            prepareZ();
            pubKey = zKey;
            return super.doFinal(out, outOff);
        }

        /**
         * Resets the digest, discarding anything already absorbed. It then hashes the ID length,
         * the ID, a, b, the generator and the public key into Z, and restarts with Z as the first
         * input.
         */
        public void prepareZ() {
            if(pubKey == null)
                return;
            reset();
            // A null or empty ID falls back to EC5Util.getSM2_UID(), and to def_id only if that
            // returns null.
            byte[] p = user_ID;
            if (p == null || p.length == 0) {
                p = EC5Util.getSM2_UID();
                if (p == null)
                    p = def_id;
            }
            // The ID length goes in as a bit count in two big-endian bytes: a 16-byte ID gives
            // 128, written as 0x00 0x80. Only the low 16 bits are kept.
            int len = p.length * 8;
            update((byte) (len >> 8 & 0xFF));
            update((byte) (len & 0xFF));
            update(p, 0, p.length);
            update(zConst[0], 0, zConst[0].length);
            update(zConst[1], 0, zConst[1].length);
            update(zConst[2], 0, zConst[2].length);
            update(zConst[3], 0, zConst[3].length);
            p = Pack.BNto32Bytes(pubKey.getX().toBigInteger());
            update(p, 0, p.length);
            p = Pack.BNto32Bytes(pubKey.getY().toBigInteger());
            update(p, 0, p.length);
            // Clearing the key makes later updates skip Z until this message ends.
            pubKey = null;
            byte[] zVal = new byte[super.getDigestSize()];
            // super.doFinal is needed here because the overridden doFinal would run prepareZ and
            // copy zKey back into pubKey, re-arming Z in the middle of the message.
            super.doFinal(zVal, 0);
            reset();
            update(zVal, 0, zVal.length);
        }
    }
}
