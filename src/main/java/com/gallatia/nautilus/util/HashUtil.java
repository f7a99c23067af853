/*
 * Hashes a string with a named MessageDigest algorithm and renders the digest as uppercase
 * hexadecimal, two characters per byte.
 */
package com.gallatia.nautilus.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 哈希工具类
 */
public class HashUtil {

    protected static final String SHA1_ALGORITHM = "SHA1";
    protected static final String MD5_ALGORITHM = "MD5";

    /**
     * input.getBytes() uses the platform default charset, and an unknown algorithm name returns
     * null; MD5 yields 32 hex characters and SHA1 yields 40.
     */
    protected static String hashString(String input, String algorithm) {

        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(input.getBytes());
            return toHexString(md.digest());
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }

    }

    private static String toHexString(byte[] input){

        char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[input.length * 2];
        int v;
        int index=0;

        for ( byte bt : input ) {
            // Masking makes the byte unsigned so both indexes stay in 0–15: byte -1 becomes 255,
            // giving "FF", and 0x3A gives 3 and 10, giving "3A".
            v = bt & 0xFF;
            hexChars[index++] = HEX_CHARS[v >>> 4];
            hexChars[index++] = HEX_CHARS[v & 0x0F];
        }

        return new String(hexChars);
    }
}
