/*
 * Stateless static helpers for DES encryption, lower-case hex encoding and locale-independent
 * upper-casing.
 */
package com.letv.tracker.util;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Encryption and encoding helpers.
 */
public final class Algorithm {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Algorithm() {
    }

    /**
     * DES/ECB/PKCS5Padding with the given 8-byte key.
     */
    public static byte[] desEncrypt(byte[] data, byte[] key) throws Exception {
        // Builds a new factory and cipher on every call, so nothing is shared between threads.
        // PKCS5 padding rounds up to the next multiple of 8: 10 bytes give 16, and 16 bytes give
        // 24.
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, factory.generateSecret(new DESKeySpec(key)));
        return cipher.doFinal(data);
    }

    /**
     * @return two lower-case hex digits per byte
     */
    public static String byteArr2HexStr(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The & 0x0F keeps the sign of negative bytes out of the index: -1 (0xFF) gives "ff",
            // not a negative index.
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    public static String stringChangeCapital(String str) {
        // Locale.US keeps the result the same whatever the device locale is.
        return str.toUpperCase(Locale.US);
    }
}
