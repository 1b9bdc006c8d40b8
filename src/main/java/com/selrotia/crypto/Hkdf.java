package com.selrotia.crypto;

/** Delegates to the ADB module's HKDF and HMAC implementation. */
public final class Hkdf {
  private Hkdf() {}
  /**
   * Argument checks and output limits are those of the adb implementation.
   */
  public static byte[] sha256(byte[] ikm, byte[] salt, byte[] info, int length) {
    return com.selrotia.adb.Hkdf.sha256(ikm, salt, info, length);
  }
  public static byte[] hmacSha256(byte[] key, byte[] data) {
    return com.selrotia.adb.Hkdf.hmac(key, data);
  }
}
