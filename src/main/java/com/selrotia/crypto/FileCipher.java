/*
 * Encrypts and decrypts data in the BSF1 layout: a 16-byte header (magic, big-endian chunk size,
 * big-endian plaintext length) followed by chunks, each a 4-byte big-endian length and an AES-GCM
 * ciphertext with its tag. Byte-array and file helpers wrap the two stream methods, which share
 * one fixed associated-data string and a per-chunk nonce from the chunk index, so reordered or
 * swapped chunks fail their tag check. Format and authentication failures surface as
 * SecurityException. SHA-256 helpers hash a file and compare it with an expected hex string.
 */
package com.selrotia.crypto;

import com.selrotia.adb.Bytes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** BSF1: a 16 byte header followed by length-prefixed AES-GCM chunks with counter nonces. */
public final class FileCipher {
  public static final byte[] MAGIC = new byte[] {'B', 'S', 'F', '1'};
  /**
   * Encrypt always writes 1 MiB chunks; decrypt accepts any header chunk size up to 16 MiB.
   */
  public static final int CHUNK_SIZE = 1024 * 1024;
  public static final byte[] AAD = "backstage file v1".getBytes(StandardCharsets.US_ASCII);
  /**
   * Header is 4 magic bytes, a 4-byte chunk size and an 8-byte length; a 128-bit tag adds 16 bytes
   * to each chunk.
   */
  private static final int HEADER_LEN = 16, TAG_BITS = 128;

  private FileCipher() {}
  public static byte[] encrypt(byte[] plaintext, byte[] fileKey) {
    // A null input is treated as empty, giving a bare 16-byte header with no chunks.
    if (plaintext == null) plaintext = new byte[0];
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream(plaintext.length + 64);
      encrypt(new ByteArrayInputStream(plaintext), plaintext.length, out, fileKey);
      return out.toByteArray();
    } catch (IOException e) { throw new IllegalStateException(e); }
  }

  /**
   * IOExceptions from the in-memory streams are rethrown as IllegalStateException.
   */
  public static byte[] decrypt(byte[] encrypted, byte[] fileKey) {
    if (encrypted == null) throw new SecurityException("missing ciphertext");
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      decrypt(new ByteArrayInputStream(encrypted), out, fileKey);
      return out.toByteArray();
    } catch (IOException e) { throw new IllegalStateException(e); }
  }

  public static void encryptFile(Path input, Path output, byte[] fileKey) throws IOException {
    // The size is read before opening, so a file that shrinks fails with a short-plaintext
    // IOException and bytes appended later are not encrypted.
    long length = Files.size(input);
    try (InputStream in = Files.newInputStream(input);
         OutputStream out = Files.newOutputStream(output)) {
      encrypt(in, length, out, fileKey);
    }
  }

  public static void decryptFile(Path input, Path output, byte[] fileKey) throws IOException {
    Path parent = output.getParent();
    if (parent != null) Files.createDirectories(parent);
    try (InputStream in = Files.newInputStream(input);
         OutputStream out = Files.newOutputStream(output)) {
      decrypt(in, out, fileKey);
    }
  }

  public static void encrypt(InputStream in, long length, OutputStream out, byte[] fileKey)
      throws IOException {
    // Keys must be exactly 32 bytes, so AES-256 is used.
    requireKey(fileKey);
    if (length < 0) throw new IllegalArgumentException("negative length");
    byte[] header = new byte[HEADER_LEN];
    System.arraycopy(MAGIC, 0, header, 0, 4);
    Bytes.putU32BE(header, 4, CHUNK_SIZE);
    Bytes.putU64BE(header, 8, length);
    out.write(header);
    byte[] buffer = new byte[CHUNK_SIZE];
    // For length 2,500,000 the loop writes chunks of 1,048,576, 1,048,576 and 402,848 bytes under
    // nonces 0, 1 and 2, each ciphertext 16 bytes longer.
    long remaining = length, index = 0;
    while (remaining > 0) {
      int want = (int) Math.min((long) CHUNK_SIZE, remaining);
      int read = readFully(in, buffer, 0, want);
      if (read != want) throw new IOException("short plaintext: expected " + length);
      // copyOf trims the buffer so the last chunk encrypts only the bytes actually read.
      byte[] encrypted = aesGcm(Cipher.ENCRYPT_MODE, fileKey, nonce(index),
          Arrays.copyOf(buffer, read));
      writeU32BE(out, encrypted.length);
      out.write(encrypted);
      remaining -= read;
      index++;
    }
  }

  public static void decrypt(InputStream in, OutputStream out, byte[] fileKey) throws IOException {
    requireKey(fileKey);
    byte[] header = new byte[HEADER_LEN];
    if (readFully(in, header, 0, header.length) != header.length)
      throw new SecurityException("truncated BSF1 header");
    if (header[0] != 'B' || header[1] != 'S' || header[2] != 'F' || header[3] != '1')
      throw new SecurityException("not a BSF1 blob");
    int chunkSize = Bytes.getU32BE(header, 4);
    // Bounds the chunk size so a header cannot make the chunk-length check allow huge buffers.
    if (chunkSize <= 0 || chunkSize > (16 * CHUNK_SIZE)) throw new SecurityException("invalid BSF1 chunkSize");
    long remaining = Bytes.getU64BE(header, 8);
    // A length with its top bit set reads back as negative and is refused.
    if (remaining < 0) throw new SecurityException("invalid BSF1 length");
    long index = 0;
    while (remaining > 0) {
      int encryptedLength = readU32BE(in);
      // The smallest chunk is a bare 16-byte tag; the largest allowed is chunkSize plus 48.
      if (encryptedLength < TAG_BITS / 8 || encryptedLength > chunkSize + 48)
        throw new SecurityException("invalid BSF1 chunk length");
      byte[] encrypted = new byte[encryptedLength];
      if (readFully(in, encrypted, 0, encrypted.length) != encrypted.length)
        throw new SecurityException("truncated BSF1 chunk");
      byte[] plaintext = aesGcm(Cipher.DECRYPT_MODE, fileKey, nonce(index), encrypted);
      // Every chunk must decrypt to exactly chunkSize bytes except the last, which must equal what
      // remains, e.g. 402,848 in the example above.
      int expected = (int) Math.min((long) chunkSize, remaining);
      if (plaintext.length != expected) throw new SecurityException("BSF1 chunk plaintext length mismatch");
      out.write(plaintext);
      remaining -= plaintext.length;
      index++;
    }
    // No tag covers the header's length, so a blob must end with the chunk that length ends in:
    // a length shortened to whole chunks leaves chunks behind and fails here.
    if (in.read() >= 0) throw new SecurityException("trailing data after BSF1 chunks");
  }

  public static void verifySha256(Path file, String sha256) throws IOException {
    if (sha256 == null || sha256.isBlank()) throw new IllegalArgumentException("sha256 is required");
    // The expected hex is trimmed and lowercased before comparison with the computed digest.
    String expected = sha256.trim().toLowerCase(Locale.US), actual = sha256Hex(file);
    if (!actual.equals(expected))
      throw new SecurityException("sha256 mismatch: expected " + expected + " got " + actual);
  }

  public static String sha256Hex(Path file) throws IOException {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream in = Files.newInputStream(file)) {
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) >= 0) digest.update(buffer, 0, read);
      }
      return Bytes.toHex(digest.digest());
    } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
  }

  /**
   * The 12-byte nonce has four zero bytes then the counter in big-endian, so counter 1 gives
   * eleven zero bytes followed by 0x01.
   */
  public static byte[] nonce(long counter) {
    byte[] nonce = new byte[12];
    Bytes.putU64BE(nonce, 4, counter);
    return nonce;
  }

  /**
   * A fresh cipher is built per chunk; a tag failure becomes SecurityException("bad tag").
   */
  private static byte[] aesGcm(int mode, byte[] key, byte[] nonce, byte[] data) {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
      cipher.updateAAD(AAD);
      return cipher.doFinal(data);
    } catch (AEADBadTagException e) {
      throw new SecurityException("bad tag", e);
    } catch (GeneralSecurityException e) {
      throw new SecurityException("AES-GCM failed", e);
    }
  }

  private static void requireKey(byte[] key) {
    if (key == null || key.length != 32) throw new IllegalArgumentException("fileKey must be 32 bytes");
  }

  private static void writeU32BE(OutputStream out, int value) throws IOException {
    out.write((value >>> 24) & 0xff); out.write((value >>> 16) & 0xff);
    out.write((value >>> 8) & 0xff); out.write(value & 0xff);
  }

  private static int readU32BE(InputStream in) throws IOException {
    byte[] bytes = new byte[4];
    if (readFully(in, bytes, 0, bytes.length) != bytes.length) throw new SecurityException("truncated BSF1 chunk length");
    return Bytes.getU32BE(bytes, 0);
  }

  /**
   * Returns less than length only when the stream ends first; callers treat that as truncation.
   */
  private static int readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
    int total = 0;
    while (total < length) {
      int read = in.read(buffer, offset + total, length - total);
      if (read < 0) return total;
      total += read;
    }
    return total;
  }
}
