/*
 * Generates random strings of a requested length from fixed pools of digits, ASCII letters or
 * both. Each character is drawn independently with java.util.Random, and the case-specific
 * variants reuse the letter generator and fold case afterwards.
 */
package com.gallatia.nautilus.util;

import java.util.Random;

public class RandomStrings {
    private static final String ALPHANUMERIC_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LETTER_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String DIGIT_CHARS = "0123456789";

    /**
     * Each position picks one of 62 characters with equal chance; a len of zero or less skips the
     * loop and returns an empty string.
     */
    public static String randomAlphanumeric(int len) {
        StringBuffer sb = new StringBuffer();
        Random random = new Random();
        for (int i = 0; i < len; i++) {
            sb.append(ALPHANUMERIC_CHARS.charAt(random.nextInt(ALPHANUMERIC_CHARS.length())));
        }
        return sb.toString();
    }

    public static String randomLetters(int len) {
        StringBuffer sb = new StringBuffer();
        Random random = new Random();
        for (int i = 0; i < len; i++) {
            sb.append(LETTER_CHARS.charAt(random.nextInt(LETTER_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * Lowercasing a draw from the 52 letters still gives each of the 26 lowercase letters equal
     * odds, since both cases of every letter are in the pool.
     */
    public static String randomLowerCase(int len) {
        return randomLetters(len).toLowerCase();
    }

    public static String randomUpperCase(int len) {
        return randomLetters(len).toUpperCase();
    }

    public static String randomDigits(int len) {
        StringBuffer sb = new StringBuffer();
        Random random = new Random();
        for (int i = 0; i < len; i++) {
            sb.append(DIGIT_CHARS.charAt(random.nextInt(DIGIT_CHARS.length())));
        }
        return sb.toString();
    }
}
