/*
 * Keeps a small registry of named elliptic-curve parameters. One lazily built parameter holder is
 * stored under two OIDs, and three tables map lower-cased names to OIDs, OIDs to holders and OIDs
 * to names. A lookup by name goes from name to OID to holder, and returns null when either step
 * finds nothing.
 */
package org.velsanex.gm.SM2.util;

import com.android.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.android.org.bouncycastle.asn1.x9.X9ECParameters;
import com.android.org.bouncycastle.asn1.x9.X9ECParametersHolder;
import com.android.org.bouncycastle.math.ec.ECCurve;
import com.android.org.bouncycastle.math.ec.ECPoint;
import com.android.org.bouncycastle.util.Strings;
import com.android.org.bouncycastle.util.encoders.Hex;

import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;

public class SM2Curve {
    public static final ASN1ObjectIdentifier SM2_OLD = new ASN1ObjectIdentifier("1.2.156.197.1.301");
    public static final ASN1ObjectIdentifier SM2_OID = new ASN1ObjectIdentifier("1.2.156.10197.1.301");

    static X9ECParametersHolder sm2Holder = new X9ECParametersHolder() {
        @Override
        protected X9ECParameters createParameters() {
            // The hex strings are parsed base 16 into the field prime, the coefficients and the
            // order. The generator string is decoded as an encoded point.
            String q = "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF";
            String a = "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC";
            String b = "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93";
            String g = "0432C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0";
            String n = "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123";
            ECCurve SM2_curve = new ECCurve.Fp(
                    new BigInteger(q,16), // q
                    new BigInteger(a,16), // a
                    new BigInteger(b,16)); // b
            ECPoint SM2_g = SM2_curve.decodePoint(Hex.decode(g)); //generator(x-cord||y-cord)
            BigInteger SM2_n = new BigInteger(n, 16);
            // The cofactor is passed as one. X9ECParametersHolder runs this method on the first
            // getParameters call and returns the same result afterwards.
            return new X9ECParameters(SM2_curve, SM2_g, SM2_n, BigInteger.ONE);
        }
    };

    final static Hashtable<String, ASN1ObjectIdentifier> objIds = new Hashtable<>();
    final static Hashtable<ASN1ObjectIdentifier, X9ECParametersHolder> curves = new Hashtable<>();
    final static Hashtable<ASN1ObjectIdentifier, String> names = new Hashtable<>();

    static {
        defineCurve("SM2", SM2_OID, sm2Holder);
        // The older OID is registered under its own dotted string as its name, so getByName
        // accepts that string and getNames yields it alongside SM2.
        defineCurve("1.2.156.197.1.301", SM2_OLD, sm2Holder);
    }

    static void defineCurve(String name, ASN1ObjectIdentifier oid, X9ECParametersHolder holder) {
        objIds.put(name.toLowerCase(), oid);
        names.put(oid, name);
        curves.put(oid, holder);
    }

    public static X9ECParameters getByName(String name) {
        ASN1ObjectIdentifier oid = getOID(name);
        return oid == null ? null : getByOID(oid);
    }

    public static X9ECParameters getByOID(ASN1ObjectIdentifier oid) {
        X9ECParametersHolder holder = curves.get(oid);
        return holder == null ? null : holder.getParameters();
    }

    public static ASN1ObjectIdentifier getOID(String name) {
        // Name lookups ignore case because defineCurve stores lower-cased keys, so getOID("sm2")
        // and getOID("SM2") both give SM2_OID.
        return objIds.get(Strings.toLowerCase(name));
    }

    public static String getName(ASN1ObjectIdentifier oid) {
        return names.get(oid);
    }

    public static Enumeration getNames() {
        return names.elements();
    }
}
