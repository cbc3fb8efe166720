/*
 * Streams a file through MessageDigest in 8 KB blocks and turns the 16-byte MD5 result into hex
 * with a nibble table. Only one block is held in memory at a time, whatever the file size.
 */
package com.brarato.musca.chess.puzzle.utils;

import com.brarato.musca.chess.puzzle.extended.fs.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Returns the MD5 of the file's bytes as 32 lowercase hex characters. A file that cannot be
     * read gives null, which matches no expected digest.
     */
    public static String md5(File file) {
        InputStream inputStream = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            inputStream = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            for (int read; (read = inputStream.read(buffer)) != -1; ) {
                messageDigest.update(buffer, 0, read);
            }

            byte[] digest = messageDigest.digest();
            char[] hex = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // High nibble first. For the byte 0xA7, the shift and mask give 10, which maps to
                // 'a', and the low mask gives 7, so the pair is "a7". The mask also drops the sign
                // extension of negative bytes.
                hex[i * 2] = HEX_DIGITS[(digest[i] >> 4) & 0x0f];
                hex[i * 2 + 1] = HEX_DIGITS[digest[i] & 0x0f];
            }
            return new String(hex);
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5.
            throw new IllegalStateException(e);
        } finally {
            // Runs on every path: success, a read failure and the unexpected algorithm failure.
            FileUtils.closeQuietly(inputStream);
        }
    }
}
