/*
 * Produces values that identify a request: a nonce made of 5 secure-random bytes shown as 10
 * lowercase hex characters, and the current time in milliseconds. toHex does the byte-to-hex
 * conversion that the nonce uses.
 */
package com.gallatia.nautilus.util;

import java.security.SecureRandom;
import java.util.Date;

/**
 * <p>Description: 用于标识该请求</p>
 */
public class RequestSigner {

    private static final String API_SIGN_KEY = "api_sign";
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String NONCE_KEY = "nonce";
    private static final String UID_KEY = "uid";
    private static final SecureRandom random = new SecureRandom();
    private static final int DEFAULT_LENGTH = 10;

    /**
     * 随机数
     *
     * @return
     */
    private static String generateNonce() {
        // 5 bytes give 10 hex characters, two per byte.
        byte[] bytes = new byte[5];
        random.nextBytes(bytes);
        return toHex(bytes);
    }

    /** 用于建立十六进制字符的输出 */
    private static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * 字节数组转化为十六进制表现形式字符串
     *
     * @param bytes
     * @return 字符串
     */
    public static String toHex(byte[] bytes) {

        // Null or empty input gives an empty string rather than an exception.
        if (bytes == null || bytes.length <= 0) {
            return "";
        }

        final int len = bytes.length;
        char buf[] = new char[len * 2];
        // 循环将每个字节倒换成十六进制表现形式
        for (int i = 0, j = 0; i < len; i++) {
            // >>> binds tighter than &, and the byte is sign-extended first; for byte -85 (0xAB)
            // the int 0xFFFFFFAB >>> 4 is 0x0FFFFFFA, masked to 0xA, giving 'a', and the next line
            // masks 0xB to give 'b'.
            buf[j++] = HEX_DIGITS[bytes[i] >>> 4 & 0x0F];
            buf[j++] = HEX_DIGITS[bytes[i] & 0x0F];
        }

        return new String(buf);
    }


    /**
     * 获取当前毫秒数
     * @return
     */
    private static long currentTimeMillis() {
        // Gives the same value as System.currentTimeMillis(): milliseconds since the epoch.
        return (new Date()).getTime();
    }

}
