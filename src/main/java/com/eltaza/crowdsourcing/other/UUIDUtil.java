/*
 * Creates unique-looking identifiers by hashing a random UUID, the current time to the second, and
 * a random number with MD5. The same hex-digest helper is public for other callers.
 */
package com.eltaza.crowdsourcing.other;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class UUIDUtil {
    public synchronized static String getUUID() {
        // The dashless UUID, timestamp and a random 0 to 9999 value are joined with underscores
        // before hashing.
        StringBuffer sb = new StringBuffer(UUID.randomUUID().toString().replace("-", "") + "_");
        sb.append(getNowTime() + "_");
        sb.append((int) (10000 * Math.random()));
        return md5(sb.toString());
    }

    public static String getNowTime(){
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
        return s.format(new Date());
    }

    /**
     * A null input returns null. If MD5 is unavailable, the input is returned unhashed.
     */
    public static String md5(String string){
        byte[] hash = null;
        if(string != null){
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(string.getBytes());
                hash = md.digest();
                BigInteger i = new BigInteger(1, hash);
                // toString(16) drops leading zero digits, and the odd-length pad puts back only
                // one. The result always has even length, and it is 32 characters only when at
                // most one leading digit was zero.
                string = i.toString(16);
                if(string.length() % 2 != 0){
                    string = "0" + string;
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return string;
    }
}
