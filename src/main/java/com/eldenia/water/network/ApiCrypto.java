/*
 * Encrypts and decrypts strings for the API client. It uses AES in CBC mode with PKCS5 padding
 * under a key and IV supplied by the caller, and RSA with PKCS#1 padding under a PEM public key.
 * Text is encoded as UTF-8 and ciphertext is carried as Base64. Every failure propagates as an
 * exception.
 */
package com.eldenia.water.network;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/RSA encryption helpers
 */
final class ApiCrypto {

    private ApiCrypto() {
    }

    /**
     * The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws. Padding rounds the
     * output up to the next 16-byte block: 20 UTF-8 bytes give 32 bytes, which is 44 Base64
     * characters.
     */
    static String encryptAes(String plaintext, byte[] keyBytes, byte[] ivBytes) throws Exception {
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

        Cipher cipher = Cipher.getInstance(ApiConfig.AES_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);

        byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP yields a single line with no line breaks.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    static String decryptAes(String cipherTextBase64, byte[] keyBytes, byte[] ivBytes) throws Exception {
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

        Cipher cipher = Cipher.getInstance(ApiConfig.AES_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);

        // DEFAULT decoding accepts line breaks, so wrapped and unwrapped input decode alike. A
        // wrong key or IV typically fails in doFinal with a padding error.
        byte[] decoded = Base64.decode(cipherTextBase64, Base64.DEFAULT);
        byte[] plain = cipher.doFinal(decoded);
        return new String(plain, StandardCharsets.UTF_8);
    }

    static String encryptRsa(String content, String publicKeyPem) throws Exception {
        // Strips both header styles and all whitespace, leaving bare Base64.
        String key = publicKeyPem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace("-----BEGIN RSA PUBLIC KEY-----", "")
                .replace("-----END RSA PUBLIC KEY-----", "")
                .replaceAll("\\s", "");

        byte[] decoded = Base64.decode(key, Base64.DEFAULT);

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // X509EncodedKeySpec expects SubjectPublicKeyInfo DER. Other encodings are rejected by
        // generatePublic.
        PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decoded));

        Cipher cipher = Cipher.getInstance(ApiConfig.RSA_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 padding limits the input to the key size minus 11 bytes. A 2048-bit key accepts
        // at most 245 UTF-8 bytes, and longer content fails.
        byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
