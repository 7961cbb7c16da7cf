package org.velsanex.gm;

/**
 * Installs the SM provider and prints the reports of testSM.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        StringBuilder sb = new StringBuilder();
        testSM.addProvider(sb);
        System.out.println(sb);
        System.out.println(testSM.SM2_Cipher(true));
        System.out.println(testSM.SM2_Signature(true));
        System.out.println(testSM.SM2_cert());
        System.out.println(testSM.SM3_Digest(true));
        System.out.println(testSM.SM4_Cipher(true));
    }
}
