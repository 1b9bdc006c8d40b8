package com.selrotia.adb;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128-GCM wrapper.
 *
 * <p>Constraints:
 * <ul>
 *   <li>The IV is not sent with a message; it comes from the encrypt or decrypt sequence number
 *       (see {@link #ivFor(long)}), so both sides must encrypt and decrypt in the same order.</li>
 *   <li>A failed integrity check throws; partial plaintext is never returned.</li>
 *   <li>The AES key is derived from the SPAKE2 secret with HKDF-SHA256.</li>
 * </ul>
 *
 * <p>Key derivation (HKDF):
 * <pre>
 *   prk = HKDF-Extract(salt=empty, ikm=spake_secret)
 *   okm = HKDF-Expand(prk, info, 16)
 * </pre>
 */
final class Aes128Gcm {

    /**
     * Every ciphertext carries a 16-byte tag.
     */
    private static final int TAG_BITS = 128;
    private static final int IV_LEN = 12;
    /** HKDF info used in the derivation. */
    static final byte[] HKDF_INFO = "adb pairing_auth aes-128-gcm key"
            .getBytes(StandardCharsets.US_ASCII);

    private final SecretKeySpec key;
    private long encSeq;
    private long decSeq;

    /**
     * The key depends only on the secret, so two instances built from one secret produce the same
     * IV sequence.
     */
    Aes128Gcm(byte[] spakeSecret) {
        // 16 bytes of output select AES-128.
        byte[] material = Hkdf.sha256(spakeSecret, new byte[0], HKDF_INFO, 16);
        this.key = new SecretKeySpec(material, "AES");
        this.encSeq = 0;
        this.decSeq = 0;
    }

    /** Encrypts, returning {@code ciphertext|tag}. */
    byte[] encrypt(byte[] plaintext) {
        try {
            // Post-increment: the first message uses sequence 0.
            byte[] iv = ivFor(encSeq++);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            return cipher.doFinal(plaintext);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM encrypt failed", e);
        }
    }

    /**
     * Decrypts and checks the tag of {@code ciphertext|tag}.
     *
     * <p>Never returns partly correct plaintext: a GCM tag mismatch throws
     * {@link SecurityException}.
     */
    byte[] decrypt(byte[] sealed) {
        try {
            // The counter advances even when the tag check fails, so every later IV shifts by one.
            byte[] iv = ivFor(decSeq++);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            return cipher.doFinal(sealed);
        } catch (AEADBadTagException e) {
            throw new SecurityException("AES-GCM decrypt failed (tag mismatch / wrong order)", e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM decrypt failed", e);
        }
    }

    /** 12-byte IV: the low 8 bytes are seq little-endian, the high 4 bytes are 0. */
    static byte[] ivFor(long seq) {
        // Bytes 0..7 hold seq in little-endian order and bytes 8..11 stay 0. Example: seq 256
        // gives 00 01 followed by ten zero bytes.
        byte[] iv = new byte[IV_LEN];
        for (int i = 0; i < 8; i++) {
            iv[i] = (byte) (seq >>> (8 * i));
        }
        return iv;
    }

    /** Number of messages encrypted so far. */
    long encryptCounter() {
        return encSeq;
    }

    /** Number of messages decrypted so far. */
    long decryptCounter() {
        return decSeq;
    }

    /** Compares the contents of two byte arrays. */
    static boolean equal(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
