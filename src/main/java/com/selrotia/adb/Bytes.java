package com.selrotia.adb;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Byte helpers: big- and little-endian encoding, concatenation, hex encoding and decoding.
 */
public final class Bytes {

    private Bytes() {
    }

    /** Joins two byte arrays into a new one; the originals are unchanged. */
    public static byte[] concat(byte[] a, byte[] b) {
        // copyOf pads with zeros, which b then overwrites. A null a or b throws
        // NullPointerException.
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Writes a 4-byte little-endian uint32. */
    public static void putU32LE(byte[] dst, int off, int v) {
        // Only the low 32 bits are written. Example: 0x01020304 gives 04 03 02 01.
        dst[off] = (byte) (v);
        dst[off + 1] = (byte) (v >>> 8);
        dst[off + 2] = (byte) (v >>> 16);
        dst[off + 3] = (byte) (v >>> 24);
    }

    /** Reads a 4-byte little-endian uint32. */
    public static int getU32LE(byte[] src, int off) {
        // The result is a signed int, so values of 2^31 and above come back negative.
        return (src[off] & 0xFF)
                | ((src[off + 1] & 0xFF) << 8)
                | ((src[off + 2] & 0xFF) << 16)
                | ((src[off + 3] & 0xFF) << 24);
    }

    /** Writes a 4-byte big-endian uint32 (used in pairing headers). */
    public static void putU32BE(byte[] dst, int off, int v) {
        dst[off] = (byte) (v >>> 24);
        dst[off + 1] = (byte) (v >>> 16);
        dst[off + 2] = (byte) (v >>> 8);
        dst[off + 3] = (byte) (v);
    }

    /** Reads a 4-byte big-endian uint32. */
    public static int getU32BE(byte[] src, int off) {
        // Also signed. readHeader's payload <= 0 check relies on this to reject sizes of 2^31 and
        // above.
        return ((src[off] & 0xFF) << 24)
                | ((src[off + 1] & 0xFF) << 16)
                | ((src[off + 2] & 0xFF) << 8)
                | (src[off + 3] & 0xFF);
    }

    /** Writes an 8-byte big-endian uint64. */
    public static void putU64BE(byte[] dst, int off, long v) {
        dst[off] = (byte) (v >>> 56);
        dst[off + 1] = (byte) (v >>> 48);
        dst[off + 2] = (byte) (v >>> 40);
        dst[off + 3] = (byte) (v >>> 32);
        dst[off + 4] = (byte) (v >>> 24);
        dst[off + 5] = (byte) (v >>> 16);
        dst[off + 6] = (byte) (v >>> 8);
        dst[off + 7] = (byte) (v);
    }

    public static long getU64BE(byte[] src, int off) {
        // The last term needs no long cast, since the mask already makes it a non-negative int.
        return ((long) (src[off] & 0xFF) << 56)
                | ((long) (src[off + 1] & 0xFF) << 48)
                | ((long) (src[off + 2] & 0xFF) << 40)
                | ((long) (src[off + 3] & 0xFF) << 32)
                | ((long) (src[off + 4] & 0xFF) << 24)
                | ((long) (src[off + 5] & 0xFF) << 16)
                | ((long) (src[off + 6] & 0xFF) << 8)
                | (src[off + 7] & 0xFF);
    }

    /** Decodes a lowercase or uppercase hex string to bytes. */
    public static byte[] fromHex(String hex) {
        int n = hex.length() / 2;
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            // A pair that parseInt cannot read in radix 16 throws NumberFormatException.
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /** Encodes bytes as a lowercase hex string. */
    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // forDigit gives lowercase digits. The mask drops the sign extension of >>, so (byte)
            // 0xA5 gives "a5".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Reads {@code length} bytes from {@code in} into buf[off..off+length], throwing
     * {@link EOFException} when the stream ends first.
     */
    static void readFully(InputStream in, byte[] buf, int off, int length) throws IOException {
        // This loops because one read may return fewer bytes than asked. If length is 0, nothing
        // is read. On EOF, the bytes already read stay in buf.
        int read = 0;
        while (read < length) {
            int n = in.read(buf, off + read, length - read);
            if (n < 0) {
                throw new EOFException("expected " + length + " bytes, got " + read);
            }
            read += n;
        }
    }
}
