package com.lannebex.vdc;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5 encoding of identifiers (Base64 output) and the hashes the agent uses. The
 * built-in key and IV are this build's own values.
 */
final class AESCryptoUtils {
    private static final String KEY = "lnbx-vdc-key-001";
    private static final String IV = "lnbx-vdc-iv--001";

    private final Cipher cipher;

    AESCryptoUtils(byte[] key, byte[] iv) throws Exception {
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    }

    /**
     * Base64 with line breaks, so the text ends in "\n"; null when the cipher fails.
     */
    String encode(String text) {
        try {
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
    }

    static String getKey() {
        return KEY;
    }

    static String getIV() {
        return IV;
    }

    /**
     * "0a1B" gives {0x0a, 0x1b}; a trailing odd digit is ignored.
     */
    static byte[] hexStringToByteArray(String s) {
        int len = s == null ? 0 : s.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            data[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4) + Character.digit(s.charAt(2 * i + 1), 16));
        }
        return data;
    }

    static String md5Hash(String text) throws Exception {
        return hash("MD5", text);
    }

    static String sha256Hash(String text) throws Exception {
        return hash("SHA-256", text);
    }

    private static String hash(String algorithm, String text) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
