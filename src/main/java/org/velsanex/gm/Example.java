package org.velsanex.gm;

/**
 * Installs the SM provider, lists it, and prints the reports of testSM.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        StringBuilder sb = new StringBuilder();
        testSM.addProvider(sb);
        System.out.println(sb);
        System.out.println(testSM.SM2_Cipher(false));
        System.out.println(testSM.SM2_Signature(false));
        System.out.println(testSM.SM2_cert());
        System.out.println(testSM.SM3_Digest(false));
        System.out.println(testSM.SM4_Cipher(false));
    }
}
