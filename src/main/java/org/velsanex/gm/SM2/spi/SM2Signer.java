/*
 * Signs and verifies with a private scalar d on an EC domain. The signature is r = (e + x(kG)) mod
 * n and s = (1 + d)^-1 (k - r·d) mod n. Verification computes x from sG + tP, with t = (r + s) mod
 * n, and compares (e + x) mod n with r. The message bytes become e directly with no hashing here,
 * so any digest must be computed before the call. init must run first and fixes the direction; a
 * call in the wrong direction returns null or false instead of throwing.
 */
package org.velsanex.gm.SM2.spi;

import com.android.org.bouncycastle.crypto.CipherParameters;
import com.android.org.bouncycastle.crypto.DSA;
import com.android.org.bouncycastle.crypto.RuntimeCryptoException;
import com.android.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.android.org.bouncycastle.crypto.params.ECDomainParameters;
import com.android.org.bouncycastle.crypto.params.ECKeyParameters;
import com.android.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.android.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.android.org.bouncycastle.crypto.params.ParametersWithRandom;
import com.android.org.bouncycastle.math.ec.ECConstants;
import com.android.org.bouncycastle.math.ec.ECFieldElement;
import com.android.org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.security.SecureRandom;

public class SM2Signer
        implements ECConstants, DSA
{
    /**
     * init fixes this flag; generateSignature needs true and verifySignature needs false.
     */
    private boolean forSigning;
    private AsymmetricKeyParameter keyparam;
    /**
     * This is kept across inits, so a later signing init without its own random reuses the
     * previous one.
     */
    private SecureRandom random=null;

    public SM2Signer()
    {
        keyparam=null;
    }

    public void init(
            boolean forSigning,
            CipherParameters param)
            throws RuntimeCryptoException
    {
        if (forSigning) {
            if (param instanceof ParametersWithRandom) {
                ParametersWithRandom rParam = (ParametersWithRandom)param;

                this.random = rParam.getRandom();
                this.keyparam = (AsymmetricKeyParameter)rParam.getParameters();
            } else {
                this.keyparam = (AsymmetricKeyParameter)param;
            }

            // Signing without a private key fails here at init rather than later at signing time.
            if (keyparam == null || !keyparam.isPrivate())
                throw new RuntimeCryptoException("Signing mode needs a Private Key set.");

            if (this.random == null) {
                this.random = new SecureRandom();
            }

        }else {
            if (param == null)
                throw new RuntimeCryptoException("Key parameter can not be Null.");
            // Verification accepts a public or a private key; for a private key, verifySignature
            // derives the public point.
            this.keyparam = (AsymmetricKeyParameter) param;
        }

        this.forSigning = forSigning;
    }

    public BigInteger[] generateSignature(
            byte[] message)
    {
        // An empty message, a missing key or the wrong mode returns null rather than throwing.
        if (message == null || message.length==0 || keyparam == null || !keyparam.isPrivate() || !forSigning)
        {
            return null;
        }

        ECDomainParameters domainParams = ((ECKeyParameters)keyparam).getParameters();
        BigInteger n = domainParams.getN();
        BigInteger e = calculateE(message);
        BigInteger r, s;
        //1 产生随机数A1：1~n-1
        //2 计算随机点
        //3 取随机点的X转成整数
        //4 计算r=(e+x) mode n
        //5 若r=0或r+k=n重来
        //6 s=((1+prv)^-1 * (k-r*prv))mode n (prv是签名私钥)
        //7 若S=0重来
        BigInteger prvKey = ((ECPrivateKeyParameters)keyparam).getD();
        // continue in this do-while(true) jumps to the always-true condition, so each rejected k,
        // r or s simply draws a new k.
        do {
            int kbl=n.bitLength();
            // k is uniform over the bit length of n, and 0 or any k ≥ n is redrawn.
            BigInteger k = new BigInteger(kbl,random);
            if (k.equals(ZERO) || k.compareTo(n) >= 0) {
                continue;
            }

            r = e.add(domainParams.getG().multiply(k).getX().toBigInteger()).mod(n);
            if (r.equals(ZERO) || r.add(k).equals(n)) {
                continue;
            }

            s = prvKey.add(ONE).modInverse(n).multiply(k.subtract(r.multiply(prvKey))).mod(n);
            if (s.equals(ZERO)){
                continue;
            }
            break;
        } while (true);

        return new BigInteger[] { r, s };
    }

    public boolean verifySignature(
            byte[] message,
            BigInteger r,
            BigInteger s)
    {
        // r and s must each lie between 1 and n-1; this check and the next one return false for
        // anything outside that range.
        if (message == null || message.length==0 || keyparam == null || forSigning || r == null
                || s == null || r.compareTo(ONE) < 0 || s.compareTo(ONE) < 0) {
            return false;
        }
        ECDomainParameters domainParams = ((ECKeyParameters)keyparam).getParameters();
        BigInteger n = domainParams.getN();
        if (r.compareTo(n) >= 0 || s.compareTo(n) >= 0) {
            return false;
        }
        ECPoint g = domainParams.getG();
        // With a private key, the public point is rebuilt as G·d.
        ECPoint pubKey = !keyparam.isPrivate() ? ((ECPublicKeyParameters)keyparam).getQ() : g.multiply(((ECPrivateKeyParameters)keyparam).getD());
        // t = 0 is rejected, because sG + tP would then not involve the public key at all.
        BigInteger t = r.add(s).mod(n);
        if (t.equals(ZERO)){
            return false;
        }
        ECFieldElement x1 = g.multiply(s).add(pubKey.multiply(t)).getX();

        // For a valid signature sG + tP equals kG, because s(1 + d) + r·d = k mod n. x1 is
        // therefore the same x used when signing.
        return r.equals(calculateE(message).add(x1.toBigInteger()).mod(n));
    }

    protected BigInteger calculateE(byte[] message)
    {
        // e keeps at most as many bits as n has. With a 256-bit n, a 40-byte (320-bit) message is
        // shifted right by 64 bits, keeping its leftmost 256 bits; a 32-byte message is used
        // whole.
        int log2n=(((ECKeyParameters)keyparam).getParameters().getN()).bitLength();
        int messageBitLength =(message.length)*8;
        // Signum 1 reads the bytes as an unsigned big-endian number.
        BigInteger e = new BigInteger(1,message);
        if (log2n < messageBitLength){
            e = e.shiftRight(messageBitLength - log2n);
        }
        return e;
    }
}
