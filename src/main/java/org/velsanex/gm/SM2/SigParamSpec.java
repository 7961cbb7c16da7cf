/*
 * Bundles a user identity, held as a DER octet string, with a random source as one algorithm
 * parameter spec; the constructor stores both references as given.
 */
package org.velsanex.gm.SM2;

import com.android.org.bouncycastle.asn1.DEROctetString;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class SigParamSpec implements AlgorithmParameterSpec{
    public DEROctetString string;
    public SecureRandom random;
    public SigParamSpec(DEROctetString userId, SecureRandom random){
        this.string = userId;
        this.random = random;
    }
}
