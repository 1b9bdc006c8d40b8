package com.selrotia.adb;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * SPAKE2 over edwards25519 as adbd runs it (BoringSSL's construction): the client is alice, the
 * server bob, and both derive a 64-byte key from the pairing code.
 */
final class Spake2 {
    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger L = BigInteger.ONE.shiftLeft(252)
            .add(new BigInteger("27742317777372353535851937790883648493"));
    private static final BigInteger D = BigInteger.valueOf(-121665)
            .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
    private static final BigInteger D2 = D.shiftLeft(1).mod(P);
    private static final BigInteger SQRT_M1 = BigInteger.TWO.modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
    private static final BigInteger[] BASE = decode(hex("5866666666666666666666666666666666666666666666666666666666666666"));
    /** Alice's and bob's masks, the points of the seeds "edwards25519 point generation seed (M)" and "(N)". */
    private static final BigInteger[] M = decode(hex("5ada7e4bf6ddd9adb6626d32131c6b5c51a1e347a3478f53cfcf441b88eed12e"));
    private static final BigInteger[] N = decode(hex("10e3df0ae37d8e7a99b5fe74b44672103dbddcbd06af680d71329a11693bc778"));
    private static final byte[] CLIENT = "adb pair client\0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SERVER = "adb pair server\0".getBytes(StandardCharsets.US_ASCII);

    private final boolean alice;
    private BigInteger secret;
    private BigInteger password;
    private byte[] passwordHash;
    private byte[] message;

    private Spake2(boolean alice) { this.alice = alice; }

    static Spake2 adbClient() { return new Spake2(true); }

    /** The pairing service's side, for the stand-in device. */
    static Spake2 adbServer() { return new Spake2(false); }

    byte[] generateMsg(byte[] pw) {
        byte[] random = new byte[64];
        new SecureRandom().nextBytes(random);
        // Multiplying by the cofactor clears any small-order part of the peer's point later on.
        secret = littleEndian(random).mod(L).shiftLeft(3);
        passwordHash = sha512(pw);
        password = littleEndian(passwordHash).mod(L);
        while (password.testBit(0) || password.testBit(1) || password.testBit(2)) password = password.add(L);
        message = encode(add(multiply(BASE, secret), multiply(alice ? M : N, password)));
        return message.clone();
    }

    byte[] processMsg(byte[] peer) {
        if (message == null) throw new IllegalStateException("generateMsg comes first");
        if (peer == null || peer.length != 32) throw new IllegalArgumentException("SPAKE2 message must be 32 bytes");
        BigInteger[] unmasked = add(decode(peer), negate(multiply(alice ? N : M, password)));
        byte[] shared = encode(multiply(unmasked, secret));
        MessageDigest digest = digest("SHA-512");
        byte[][] parts = alice ? new byte[][] {CLIENT, SERVER, message, peer} : new byte[][] {CLIENT, SERVER, peer, message};
        for (byte[] part : parts) prefixed(digest, part);
        prefixed(digest, shared);
        prefixed(digest, passwordHash);
        return digest.digest();
    }

    private static void prefixed(MessageDigest digest, byte[] value) {
        byte[] length = new byte[8];
        for (int index = 0; index < 8; index++) length[index] = (byte) ((long) value.length >>> (8 * index));
        digest.update(length);
        digest.update(value);
    }

    // Extended coordinates (X, Y, Z, T) on -x^2 + y^2 = 1 + d x^2 y^2.
    private static BigInteger[] add(BigInteger[] a, BigInteger[] b) {
        BigInteger pa = a[1].subtract(a[0]).multiply(b[1].subtract(b[0])).mod(P);
        BigInteger pb = a[1].add(a[0]).multiply(b[1].add(b[0])).mod(P);
        BigInteger c = a[3].multiply(D2).multiply(b[3]).mod(P);
        BigInteger d = a[2].shiftLeft(1).multiply(b[2]).mod(P);
        BigInteger e = pb.subtract(pa), f = d.subtract(c), g = d.add(c), h = pb.add(pa);
        return new BigInteger[] {e.multiply(f).mod(P), g.multiply(h).mod(P), f.multiply(g).mod(P), e.multiply(h).mod(P)};
    }

    private static BigInteger[] negate(BigInteger[] point) {
        return new BigInteger[] {P.subtract(point[0]).mod(P), point[1], point[2], P.subtract(point[3]).mod(P)};
    }

    private static BigInteger[] multiply(BigInteger[] point, BigInteger scalar) {
        BigInteger[] result = {BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO};
        for (int bit = scalar.bitLength() - 1; bit >= 0; bit--) {
            result = add(result, result);
            if (scalar.testBit(bit)) result = add(result, point);
        }
        return result;
    }

    private static byte[] encode(BigInteger[] point) {
        BigInteger inverse = point[2].modInverse(P);
        BigInteger x = point[0].multiply(inverse).mod(P), y = point[1].multiply(inverse).mod(P);
        byte[] out = new byte[32];
        byte[] big = y.toByteArray();
        for (int index = 0; index < big.length && index < 32; index++) out[index] = big[big.length - 1 - index];
        if (x.testBit(0)) out[31] |= (byte) 0x80;
        return out;
    }

    /** RFC 8032 point decoding; a string that is no point is an IllegalArgumentException. */
    private static BigInteger[] decode(byte[] bytes) {
        byte[] copy = bytes.clone();
        boolean sign = (copy[31] & 0x80) != 0;
        copy[31] &= 0x7f;
        BigInteger y = littleEndian(copy);
        if (y.compareTo(P) >= 0) throw new IllegalArgumentException("not a point");
        BigInteger yy = y.multiply(y).mod(P);
        BigInteger u = yy.subtract(BigInteger.ONE).mod(P), v = D.multiply(yy).add(BigInteger.ONE).mod(P);
        BigInteger x = u.multiply(v.pow(3)).multiply(u.multiply(v.pow(7)).mod(P)
                .modPow(P.subtract(BigInteger.valueOf(5)).shiftRight(3), P)).mod(P);
        BigInteger check = v.multiply(x).multiply(x).mod(P);
        if (check.equals(P.subtract(u).mod(P))) x = x.multiply(SQRT_M1).mod(P);
        else if (!check.equals(u)) throw new IllegalArgumentException("not a point");
        if (x.signum() == 0 && sign) throw new IllegalArgumentException("not a point");
        if (x.testBit(0) != sign) x = P.subtract(x);
        return new BigInteger[] {x, y, BigInteger.ONE, x.multiply(y).mod(P)};
    }

    private static BigInteger littleEndian(byte[] bytes) {
        byte[] big = new byte[bytes.length];
        for (int index = 0; index < bytes.length; index++) big[index] = bytes[bytes.length - 1 - index];
        return new BigInteger(1, big);
    }

    private static byte[] hex(String text) { return Bytes.fromHex(text); }

    private static byte[] sha512(byte[] value) { return digest("SHA-512").digest(value); }

    private static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
