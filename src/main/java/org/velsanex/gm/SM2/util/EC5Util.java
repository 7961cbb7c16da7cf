package org.velsanex.gm.SM2.util;

/**
 * The process-wide default SM2 user ID, used by signatures that set none of their own.
 */
public class EC5Util {
    private static volatile byte[] sm2_uid = null;

    public static void setSM2_UID(String uid) {
        sm2_uid = uid == null ? null : uid.getBytes();
    }

    public static byte[] getSM2_UID() {
        return sm2_uid;
    }
}
