package com.veltefen.eft.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Three-key DES encryption and MD5 digests.
 * Text and keys are taken four characters (16 bits each) to a 64-bit block, zero padded.
 */
public class Des {

    /**
     * Encrypts every block of data with each block of key1, then of key2, then of key3 (DES, ECB).
     *
     * @return the encrypted blocks as upper-case hex
     */
    public String strEnc(String data, String key1, String key2, String key3) {
        StringBuilder hex = new StringBuilder();
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            for (int i = 0; i < data.length(); i += 4) {
                byte[] block = block(data, i);
                for (String key : new String[]{key1, key2, key3}) {
                    for (int k = 0; k < key.length(); k += 4) {
                        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(block(key, k), "DES"));
                        block = cipher.doFinal(block);
                    }
                }
                hex.append(String.format("%016X", new BigInteger(1, block)));
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return hex.toString();
    }

    // Four characters from index from as eight bytes, high byte first
    private static byte[] block(String text, int from) {
        byte[] block = new byte[8];
        for (int i = 0; i < 4 && from + i < text.length(); i++) {
            block[2 * i] = (byte) (text.charAt(from + i) >> 8);
            block[2 * i + 1] = (byte) text.charAt(from + i);
        }
        return block;
    }

    /**
     * @return the MD5 digest of the UTF-8 text as 32 lower-case hex digits
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
