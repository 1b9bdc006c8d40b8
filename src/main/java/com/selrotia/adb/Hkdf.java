package com.selrotia.adb;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** HKDF-SHA256 (RFC 5869) and HMAC-SHA256. */
public final class Hkdf {
    private Hkdf() {}

    /** An empty or null salt means 32 zero bytes; length is 1 to 8160 bytes. */
    public static byte[] sha256(byte[] ikm, byte[] salt, byte[] info, int length) {
        if (ikm == null) throw new IllegalArgumentException("ikm is required");
        if (length < 1 || length > 255 * 32) throw new IllegalArgumentException("HKDF length out of range");
        byte[] prk = hmac(salt == null || salt.length == 0 ? new byte[32] : salt, ikm);
        ByteArrayOutputStream okm = new ByteArrayOutputStream();
        byte[] block = new byte[0];
        for (int counter = 1; okm.size() < length; counter++) {
            ByteArrayOutputStream input = new ByteArrayOutputStream();
            input.writeBytes(block);
            if (info != null) input.writeBytes(info);
            input.write(counter);
            block = hmac(prk, input.toByteArray());
            okm.write(block, 0, Math.min(block.length, length - okm.size()));
        }
        return okm.toByteArray();
    }

    public static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA256 unavailable", e);
        }
    }
}
