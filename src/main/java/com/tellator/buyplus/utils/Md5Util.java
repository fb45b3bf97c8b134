package com.tellator.buyplus.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class Md5Util {

    /**
     * Lower-case hex MD5 of the bytes; the same input always gives the same name.
     */
    public static String makeMd5Sum(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Request sign: secret + key1value1key2value2... + secret in the map's (sorted) order, empty
     * values left out, then upper-case hex MD5 of the UTF-8 bytes.
     */
    public static String md5SignatureEmptyChecked(Map<String, String> sortedParams, String secretKey) {
        StringBuilder sb = new StringBuilder(secretKey);
        for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
            if (entry.getValue() != null && entry.getValue().length() > 0) {
                sb.append(entry.getKey()).append(entry.getValue());
            }
        }
        sb.append(secretKey);
        try {
            return makeMd5Sum(sb.toString().getBytes("UTF-8")).toUpperCase();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
