package com.selrotia.adb;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128-GCM 封装。
 *
 * <p>关键约束：
 * <ul>
 *   <li>IV 不随报文传输，由 enc / dec 各自的序号生成（见 {@link #ivFor(long)}），
 *       因此两端的加解密顺序必须一致。</li>
 *   <li>完整性校验失败必须抛错，绝不返回不完整明文。</li>
 *   <li>AES 密钥材料由 HKDF-SHA256 从 SPAKE2 secret 派生。</li>
 * </ul>
 *
 * <p>密钥派生公式（HKDF）：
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
    /** 派生时使用的 HKDF info。 */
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

    /** 加密：返回 {@code ciphertext|tag}。 */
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
     * 解密 / 验证 tag：输入是 {@code ciphertext|tag}。
     *
     * <p>不会给出"半正确明文"——GCM 标签不匹配就抛 {@link SecurityException}。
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

    /** 12 字节 IV：低 8 字节 = seq 的小端，高 4 字节 0。 */
    static byte[] ivFor(long seq) {
        // Bytes 0..7 hold seq in little-endian order and bytes 8..11 stay 0. Example: seq 256
        // gives 00 01 followed by ten zero bytes.
        byte[] iv = new byte[IV_LEN];
        for (int i = 0; i < 8; i++) {
            iv[i] = (byte) (seq >>> (8 * i));
        }
        return iv;
    }

    /** 已加密的报文条数。 */
    long encryptCounter() {
        return encSeq;
    }

    /** 已解密的报文条数。 */
    long decryptCounter() {
        return decSeq;
    }

    /** 字节数组内容比较。 */
    static boolean equal(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
