/*
 * Computes MD5 digests of strings, taken as UTF-8 bytes, and of file contents streamed in 64 KiB
 * chunks, and renders them as lower-case hex; verifyFile compares a file's digest with an expected
 * one. A new MessageDigest is made per call, since a digest instance keeps state between updates.
 */
package com.selroria.lubanmobile.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex digits.
 */
public class Md5Utils {

    public static String md5(String text) {
        MessageDigest digest = newDigest();
        return toHex(digest.digest(text.getBytes(Charset.forName("UTF-8"))));
    }

    /**
     * The digest of the file's content, or null when it cannot be read.
     */
    public static String getFileMd5(String path) {
        MessageDigest digest = newDigest();
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (IOException e) {
            Logger.error("Md5Utils", "read " + path + " failed!", e);
            return null;
        } finally {
            TimeUtil.closeQuietly(in);
        }
    }

    public static boolean verifyFile(String md5, String path) {
        // The comparison ignores case, so an upper-case expected digest also matches; an
        // unreadable file or a null md5 gives false.
        String fileMd5 = getFileMd5(path);
        return fileMd5 != null && fileMd5.equalsIgnoreCase(md5);
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // The Java platform is required to provide MD5, so this is not expected to happen; it
            // is rethrown unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xf after the shift drops the sign bits of negative bytes: byte -1
            // (0xff) gives 'f' then 'f'; forDigit yields lower-case letters, always two per byte.
            builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }
}
