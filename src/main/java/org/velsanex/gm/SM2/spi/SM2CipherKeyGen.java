/*
 * Draws random scalars k with 2 ≤ k < n on the curve looked up by the name "SM2" and returns each
 * with the point G·k. Each getInstance(random) call builds a fresh generator and records it as the
 * latest. getInstance() hands back that latest generator, building one first if none exists.
 */
package org.velsanex.gm.SM2.spi;

import com.android.org.bouncycastle.asn1.x9.X9ECParameters;
import com.android.org.bouncycastle.crypto.KeyGenerationParameters;
import com.android.org.bouncycastle.crypto.params.ECDomainParameters;
import com.android.org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import com.android.org.bouncycastle.math.ec.ECConstants;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.velsanex.gm.SM2.util.ECUtil;

public class SM2CipherKeyGen
        implements ECConstants
{
    /**
     * init sets these fields and generateKey needs both, so an instance must be initialized before
     * use.
     */
    SecureRandom random = null;
    ECDomainParameters params = null;


    SM2CipherKeyGen(){

    }

    /**
     * The latest instance. Every getInstance(random) call makes its own, so no caller's curve or
     * random changes under another.
     */
    private static SM2CipherKeyGen skp = null;

    public static SM2CipherKeyGen getInstance(SecureRandom random){
        SM2CipherKeyGen kg = new SM2CipherKeyGen();
        // Only the curve, G and n go into the domain parameters; the cofactor is not passed.
        X9ECParameters x9ecp = ECUtil.getNamedCurveByName("SM2");
        kg.init(new ECKeyGenerationParameters(new ECDomainParameters(x9ecp.getCurve(),x9ecp.getG(),x9ecp.getN()), random));
        skp = kg;
        return kg;
    }

    public static SM2CipherKeyGen getInstance(){
        // When no instance exists yet, a null random is passed, and init replaces it with a new
        // SecureRandom.
        return skp == null ? getInstance(null) : skp;
    }

    public void init(
            KeyGenerationParameters param)
    {
        ECKeyGenerationParameters ecP = (ECKeyGenerationParameters)param;
        this.random = ecP.getRandom();
        this.params = ecP.getDomainParameters();

        if (random == null){
            random = new SecureRandom();
        }

        // An init called outside getInstance becomes the latest instance only if none exists yet.
        if (skp == null) {
            skp = this;
        }
    }

    public SM2CipherKey generateKey(){
        BigInteger k;

        int nBitLength = params.getN().bitLength();
        //产生随机数2~n-1
        do
        {
            // Draws are uniform over 0 to 2^bitLength - 1, and 0, 1 and anything at or above n are
            // redrawn. Because a 256-bit n is at least 2^255, fewer than half of the draws are
            // rejected.
            k=new BigInteger(nBitLength, random);
        }while (k.compareTo(TWO)<0 || (k.compareTo(params.getN())>=0));
        return new SM2CipherKey(k,params.getG().multiply(k));
    }

}
