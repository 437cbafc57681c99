package com.tornero.biz.customer.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of data, to check what the camera sent against the digest it announced.
 */
public class Md5Utils {

    /**
     * Lower-case hex MD5 of the bytes.
     */
    public static String getBytesMD5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
