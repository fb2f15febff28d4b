/*
 * Turns strings and streams into the encoded forms the request code uses: a lowercase hex SHA-1
 * token, a whole-stream UTF-8 string and a single-line Base64 string.
 */
package com.zalsalio.oldfix.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DesUtils {
    /**
     * The request token: hex SHA-1 of pubKey + priKey + timestamp.
     */
    public static String getSha1(String pubKey, String priKey, long timestamp) {
        try {
            // The parts are joined with no separator, e.g. "a", "b" and 5 hash "ab5"; the 20-byte
            // digest becomes 40 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest((pubKey + priKey + timestamp).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String is2String(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // Reads in 1 KB chunks to end of stream and decodes once, so a UTF-8 character split
        // across chunks still decodes.
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        is.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String text2Base64(String text) {
        // NO_WRAP keeps the output on one line with no trailing newline.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
