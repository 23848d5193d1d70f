/*
 * Signs a report by MD5-hashing the text followed by the key in the given charset, and returns
 * lowercase hex.
 */
package com.selnoVio.redeem;

import java.security.MessageDigest;

/**
 * 上报签名：MD5(text + key)，小写十六进制
 */
public class MD5 {
    public static String sign(String text, String key, String charset) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((text + key).getBytes(charset));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The 0xff mask stops negative bytes from sign-extending, so each byte gives
                // exactly two hex digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
