/*
 * Provides a random integer and an MD5 hex digest over a fixed search-request string; both methods
 * are stateless.
 */
package com.pellato.filmix.Helpers;

import android.support.annotation.NonNull;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class Generate {

    public static int INTEGER() {
        Random ran = new Random();
        // nextInt's bound is exclusive, so results range from 0 to 999999998.
        return ran.nextInt(999999999);
    }

    @NonNull
    public static String MD5(String keyword, long timestamp) {

        String _md5 = "getKPSearchInFilms?keyword=" + keyword;
        // With keyword "abc" and timestamp 42, the hashed text is
        // "getKPSearchInFilms?keyword=abc42" followed by the fixed suffix.
        _md5 += timestamp + "YOUR_API_SALT";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(_md5.getBytes());
            byte[] messageDigest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking gives 0..255 and the padding keeps two digits per byte, so byte 0x0A
                // becomes "0a" and the 16-byte digest becomes 32 hex characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            _md5 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            _md5 = "";
        }
        return _md5;

    }

}
