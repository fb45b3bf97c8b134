// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.channel.util;

import java.security.MessageDigest;
import java.util.UUID;

public class WXUtil {
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /** Hex MD5 of the url, used as a cache file name. */
    public static String getMD5FileName(String url) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(url.hashCode());
        }
    }
}
