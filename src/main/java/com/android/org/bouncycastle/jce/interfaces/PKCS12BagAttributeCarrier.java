/*
 * Declares one contract for objects that hold PKCS#12 bag attributes keyed by object identifier:
 * set and get one attribute, enumerate the keys, with a second lookup overload for
 * DERObjectIdentifier.
 */
package com.android.org.bouncycastle.jce.interfaces;

import com.android.org.bouncycastle.asn1.ASN1Encodable;
import com.android.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.android.org.bouncycastle.asn1.DERObjectIdentifier;

import java.util.Enumeration;

public interface PKCS12BagAttributeCarrier {

   public void setBagAttribute(ASN1ObjectIdentifier oid,
            ASN1Encodable attribute);

    public ASN1Encodable getBagAttribute(ASN1ObjectIdentifier oid);

    public Enumeration getBagAttributeKeys();

    public ASN1Encodable getBagAttribute(DERObjectIdentifier oid);
}
