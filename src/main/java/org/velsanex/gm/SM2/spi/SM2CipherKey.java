/*
 * Pairs a scalar K with a point Q; SM2CipherKeyGen fills them with a random k and G·k.
 */
package org.velsanex.gm.SM2.spi;

import com.android.org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;

public class SM2CipherKey
{
    public BigInteger K;
    public ECPoint Q;
    public SM2CipherKey(BigInteger k, ECPoint q){
        this.K = k;
        this.Q = q;
    }
}
