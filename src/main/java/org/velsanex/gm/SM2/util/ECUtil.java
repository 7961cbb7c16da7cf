/*
 * Holds the SM2 domain in the two forms Bouncy Castle needs: low-level domain parameters for the
 * crypto engines and a named spec for the JCA key classes. Both are built once, at class load,
 * from the curve looked up by its OID. The two generate methods turn JCA EC keys into Bouncy
 * Castle key parameters on that domain, and throw InvalidKeyException otherwise.
 */
package org.velsanex.gm.SM2.util;

import com.android.org.bouncycastle.asn1.x9.X9ECParameters;
import com.android.org.bouncycastle.crypto.params.ECDomainParameters;
import com.android.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.android.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.android.org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * Every key is taken on the SM2 curve: the provider's own keys, and EC keys that carry no
 * parameters of their own.
 */
public class ECUtil {
    /**
     * The next line dereferences this lookup, so a null result would make class initialisation
     * fail.
     */
    private static final X9ECParameters x9 = SM2Curve.getByOID(SM2Curve.SM2_OID);
    public static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
    // Named by its OID, so that key encodings carry the OID.
    public static final ECNamedCurveParameterSpec SM2_SPEC = new ECNamedCurveParameterSpec(SM2Curve.SM2_OID.getId(), x9.getCurve(), x9.getG(), x9.getN(), x9.getH());

    public static X9ECParameters getNamedCurveByName(String name) {
        return SM2Curve.getByName(name);
    }

    public static ECPublicKeyParameters generatePublicKeyParameter(PublicKey key) throws InvalidKeyException {
        // Only the group order is compared. Keys with no parameters, or with any parameters whose
        // order equals SM2's n, pass; the point is then checked against the SM2 curve itself.
        if (key instanceof ECPublicKey && isSM2(((ECPublicKey) key).getParams())) {
            ECPoint w = ((ECPublicKey) key).getW();
            try {
                // validatePoint throws IllegalArgumentException for coordinates not on the curve;
                // that case falls through to the InvalidKeyException below.
                return new ECPublicKeyParameters(SM2_DOMAIN.getCurve().validatePoint(w.getAffineX(), w.getAffineY()), SM2_DOMAIN);
            } catch (IllegalArgumentException e) {
                // not a point of the SM2 curve
            }
        }
        throw new InvalidKeyException("Not an SM2 public key.");
    }

    public static ECPrivateKeyParameters generatePrivateKeyParameter(PrivateKey key) throws InvalidKeyException {
        if (key instanceof ECPrivateKey && isSM2(((ECPrivateKey) key).getParams())) {
            // Only S is kept; whatever curve fields the key had are replaced by SM2_DOMAIN.
            return new ECPrivateKeyParameters(((ECPrivateKey) key).getS(), SM2_DOMAIN);
        }
        throw new InvalidKeyException("Not an SM2 private key.");
    }

    private static boolean isSM2(ECParameterSpec params) {
        // Example: a secp256r1 key has an order different from n and fails, while a null spec
        // counts as SM2.
        return params == null || params.getOrder().equals(SM2_DOMAIN.getN());
    }
}
