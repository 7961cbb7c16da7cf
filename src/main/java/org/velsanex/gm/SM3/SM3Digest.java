package org.velsanex.gm.SM3;

/**
 * SM3 digest (GB/T 32905), as the platform Bouncy Castle computes it.
 */
public class SM3Digest extends com.android.org.bouncycastle.crypto.digests.SM3Digest {
}
