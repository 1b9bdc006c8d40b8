/*
 * Loads or creates this host's 2048-bit RSA key with its self-signed certificate and public-key
 * line, and turns them into what the ADB transport needs. loadOrCreate reads the PEM or DER
 * private key if present, rebuilds the public key from its modulus and exponent, and regenerates a
 * missing certificate or public-key file. Otherwise it generates a fresh pair and writes all three
 * files. publicKeyLine serializes the public key as the little-endian android_pubkey struct in
 * Base64, and the static readers below parse that same layout back. sslContext wraps the key and
 * certificate for the TLS client handshake that AdbConnection performs.
 */
package com.selrotia.adb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Persistent ADB identity for this host.
 *
 * <p>State files in the key directory:</p>
 * <ul>
 *   <li>{@code adbkey} — PKCS#8 PEM of the RSA private key (2048-bit)</li>
 *   <li>{@code adbkey.pub} — one-line ADB public entry ({@code <b64(android_pubkey) name\n>})</li>
 *   <li>{@code adbcert.der} — self-signed X.509 cert used as the TLS client identity</li>
 * </ul>
 */
public final class AdbKey {

    /**
     * The presence of KEY_FILE alone decides between loading and generating; the other two files
     * are rebuilt from it when missing.
     */
    private static final String KEY_FILE = "adbkey";
    private static final String PUB_FILE = "adbkey.pub";
    private static final String CERT_FILE = "adbcert.der";

    private final KeyPair keyPair;
    private final X509Certificate certificate;
    /**
     * Label appended after the Base64 struct in publicKeyLine.
     */
    private final String name;

    private AdbKey(KeyPair keyPair, X509Certificate certificate, String name) {
        this.keyPair = keyPair;
        this.certificate = certificate;
        this.name = name;
    }

    /**
     * Loads this host's ADB key from {@code dir}, creating it on first use.
     *
     * @param name device label embedded in the public-key line (defaults to "backstage")
     */
    public static AdbKey loadOrCreate(File dir, String name) throws IOException {
        // Both null and empty names become "backstage".
        if (name == null || name.isEmpty()) name = "backstage";
        Files.createDirectories(dir.toPath());
        File keyFile = new File(dir, KEY_FILE);
        File pubFile = new File(dir, PUB_FILE);
        File certFile = new File(dir, CERT_FILE);
        try {
            // Validity for any certificate signed in this call: from one day before now to 3650
            // days after, so a device whose clock runs up to a day behind still sees it as valid.
            Date from = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
            Date to = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3650));
            // The new-key path writes the private key first, so a run interrupted after that point
            // is completed here by regenerating the missing certificate or public line.
            if (keyFile.isFile()) {
                byte[] pkcs8 = readPkcs8(keyFile);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                PrivateKey priv = kf.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
                RSAPrivateCrtKey crt = (RSAPrivateCrtKey) priv;
                // The public key is rebuilt from the modulus and public exponent held in the CRT
                // private key, so only the private key has to be stored.
                RSAPublicKey pub = (RSAPublicKey) kf.generatePublic(
                        new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
                KeyPair kp = new KeyPair(pub, priv);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate cert;
                if (certFile.isFile()) {
                    try (InputStream certIn = Files.newInputStream(certFile.toPath())) {
                        cert = (X509Certificate) cf.generateCertificate(certIn);
                    }
                } else {
                    // A lost certificate is made again for the kept key, which paired devices trust.
                    cert = Der.selfSignedRsa(name, pub, priv, from, to);
                    Files.write(certFile.toPath(), cert.getEncoded());
                }
                AdbKey k = new AdbKey(kp, cert, name);
                // An existing adbkey.pub is left untouched, even if its name differs from the one
                // passed now.
                if (!pubFile.isFile()) {
                    Files.write(pubFile.toPath(),
                            (k.publicKeyLine() + "\n").getBytes(StandardCharsets.UTF_8));
                }
                return k;
            }

            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            // 2048 bits with exponent F4 (65537): the struct encoder below assumes exactly this
            // modulus size of 64 words.
            gen.initialize(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4),
                    new SecureRandom());
            KeyPair kp = gen.generateKeyPair();
            X509Certificate cert = Der.selfSignedRsa(name, kp.getPublic(), kp.getPrivate(), from, to);
            AdbKey key = new AdbKey(kp, cert, name);
            Files.write(keyFile.toPath(), pemEncode("PRIVATE KEY", kp.getPrivate().getEncoded()));
            Files.write(pubFile.toPath(),
                    (key.publicKeyLine() + "\n").getBytes(StandardCharsets.UTF_8));
            Files.write(certFile.toPath(), cert.getEncoded());
            return key;
        } catch (GeneralSecurityException e) {
            throw new IOException("failed to load/create ADB key", e);
        }
    }

    /** Underlying RSA key pair. */
    public KeyPair keyPair() {
        return keyPair;
    }

    /** Self-signed certificate used as this host's TLS client identity. */
    public X509Certificate certificate() {
        return certificate;
    }

    /** Single-line ADB public-key entry: {@code base64(android_pubkey) name}. */
    public String publicKeyLine() {
        // Recomputed on each call from the public key, including both Montgomery constants.
        byte[] ap = encodeAndroidPubkey((RSAPublicKey) keyPair.getPublic());
        return Base64.getEncoder().encodeToString(ap) + " " + name;
    }

    /**
     * TLS 1.3 {@link SSLContext} presenting this host's certificate; the device's certificate is
     * not verified.
     */
    public SSLContext sslContext() throws GeneralSecurityException {
        // A new context is built on every call, each with its own SecureRandom.
        SSLContext ctx = SSLContext.getInstance("TLSv1.3");
        KeyManager km = TlsSupport.rsaKeyManager(keyPair.getPrivate(), certificate);
        TrustManager tm = TlsSupport.trustAll();
        ctx.init(new KeyManager[]{km}, new TrustManager[]{tm}, new SecureRandom());
        return ctx;
    }

    // ---- android_pubkey struct encoder --------------------------------------------------------

    static final int ANDROID_PUBKEY_MODULUS_SIZE = 256;    // 2048 bits / 8
    static final int ANDROID_PUBKEY_MODULUS_WORDS = ANDROID_PUBKEY_MODULUS_SIZE / 4; // 32-bit words
    /**
     * 524 = 4 (word count) + 4 (n0inv) + 256 (modulus) + 256 (rr) + 4 (exponent).
     */
    static final int ANDROID_PUBKEY_ENCODED_SIZE = 524;

    /**
     * Serializes an RSA public key as the 524-byte {@code android_pubkey} struct of little-endian
     * {@code uint32} words: {@code modulus_size_words} (64), {@code n0inv}, modulus (64 words),
     * {@code rr} (64 words), {@code exponent}. The two Montgomery constants are precomputed from
     * the modulus:
     *
     * <pre>
     *   n0inv       = -(N mod 2^32)^-1 mod 2^32
     *   rr          = 2^4096 mod N
     * </pre>
     */
    static byte[] encodeAndroidPubkey(RSAPublicKey pub) {
        BigInteger N = pub.getModulus();
        BigInteger e = pub.getPublicExponent();

        BigInteger twoTo32 = BigInteger.ONE.shiftLeft(32);
        // An RSA modulus is odd, so n0 is odd and always has an inverse modulo 2^32.
        BigInteger n0 = N.remainder(twoTo32);
        // Example: for n0 = 3 the inverse is 0xAAAAAAAB, since 3 × 0xAAAAAAAB ≡ 1 (mod 2^32).
        // Negating gives a value whose intValue is 0x55555555, which is 2^32 − 0xAAAAAAAB.
        BigInteger n0inv = n0.modInverse(twoTo32).negate();

        // With 64 words R = 2^2048, so R² = 2^4096; reducing mod N keeps it below N and thus
        // within 64 words.
        BigInteger rr = BigInteger.ONE.shiftLeft(4096).mod(N);

        ByteBuffer buf = ByteBuffer.allocate(ANDROID_PUBKEY_ENCODED_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(ANDROID_PUBKEY_MODULUS_WORDS);
        buf.putInt(n0inv.intValue());
        putLeWords(buf, N);
        putLeWords(buf, rr);
        // The exponent occupies a single word; 65537 from key generation fits.
        buf.putInt(e.intValue());
        return buf.array();
    }

    /** Recovers the RSA modulus from an {@code adbkey.pub} line. */
    static BigInteger modulusFromPublicKeyLine(String line) {
        String b64 = line.trim();
        int sp = b64.indexOf(' ');
        // Only the Base64 part before the first space is decoded; the trailing name is dropped.
        if (sp >= 0) b64 = b64.substring(0, sp);
        byte[] raw = Base64.getDecoder().decode(b64);
        if (raw.length < ANDROID_PUBKEY_ENCODED_SIZE) {
            throw new IllegalArgumentException("android_pubkey too short: " + raw.length);
        }
        ByteBuffer buf = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        // The first word must be 64, the modulus length this class writes.
        int words = buf.getInt();
        if (words != ANDROID_PUBKEY_MODULUS_WORDS) {
            throw new IllegalArgumentException("unexpected modulus_size_words=" + words);
        }
        buf.getInt(); // n0inv
        // The buffer now sits at offset 8, where the modulus words begin.
        return getLeWords(buf, ANDROID_PUBKEY_MODULUS_WORDS);
    }

    /** Bytes 4-7 of the struct: the {@code n0inv} Montgomery constant. */
    static int n0invFromPublicKeyLine(String line) {
        // No length or word-count check is made here, so a decoded blob shorter than 8 bytes makes
        // ByteBuffer throw.
        return ByteBuffer.wrap(rawStruct(line)).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
    }

    /** The Montgomery R² ({@code rr}) constant stored in the public-key blob. */
    static BigInteger rrFromPublicKeyLine(String line) {
        // rr starts at offset 264, which is 8 header bytes plus 64 modulus words × 4.
        ByteBuffer buf = ByteBuffer.wrap(rawStruct(line)).order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buf).position(8 + ANDROID_PUBKEY_MODULUS_WORDS * 4);
        return getLeWords(buf, ANDROID_PUBKEY_MODULUS_WORDS);
    }

    private static byte[] rawStruct(String line) {
        String b64 = line.trim();
        int sp = b64.indexOf(' ');
        if (sp >= 0) b64 = b64.substring(0, sp);
        // The Base64 decoder throws IllegalArgumentException on characters outside its alphabet.
        return Base64.getDecoder().decode(b64);
    }

    // ---- little-endian BigInteger <-> 32-bit word helpers ------------------------------------

    private static void putLeWords(ByteBuffer buf, BigInteger value) {
        BigInteger two32 = BigInteger.ONE.shiftLeft(32);
        BigInteger rest = value;
        // Always writes exactly 64 words, least significant first, and shorter values get zero
        // high words; for example 2^32 + 5 gives words 5, 1, then 62 zeros.
        for (int i = 0; i < ANDROID_PUBKEY_MODULUS_WORDS; i++) {
            BigInteger[] qr = rest.divideAndRemainder(two32);
            buf.putInt(qr[1].intValue());
            rest = qr[0];
        }
    }

    private static BigInteger getLeWords(ByteBuffer buf, int words) {
        BigInteger acc = BigInteger.ZERO;
        BigInteger base = BigInteger.ONE.shiftLeft(32);
        BigInteger mul = BigInteger.ONE;
        for (int i = 0; i < words; i++) {
            // The mask reads the signed int as unsigned; a word 0xFFFFFFFF read as −1 becomes
            // 4294967295.
            long w = buf.getInt() & 0xFFFFFFFFL;
            // Word i is weighted by 2^(32·i), undoing the order used by putLeWords.
            acc = acc.add(BigInteger.valueOf(w).multiply(mul));
            mul = mul.multiply(base);
        }
        return acc;
    }

    // ---- PEM I/O -----------------------------------------------------------------------------

    private static byte[] readPkcs8(File f) throws IOException {
        byte[] raw = Files.readAllBytes(f.toPath());
        String text = new String(raw, StandardCharsets.US_ASCII);
        // Any file containing "BEGIN" is treated as PEM; otherwise its bytes are returned
        // unchanged as DER.
        if (text.contains("BEGIN")) {
            return pemDecode(text);
        }
        return raw; // assume raw DER
    }

    static byte[] pemEncode(String type, byte[] der) {
        // The MIME encoder breaks the Base64 body into 64-character lines joined by '\n'.
        StringBuilder sb = new StringBuilder()
                .append("-----BEGIN ").append(type).append("-----\n")
                .append(Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der))
                .append("\n-----END ").append(type).append("-----\n");
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] pemDecode(String text) {
        StringBuilder body = new StringBuilder();
        for (String line : text.split("\n")) {
            // Trimming also strips the '\r' that CRLF line endings leave after splitting on '\n'.
            line = line.trim();
            // Armor lines and blank lines are skipped; every other line is concatenated into one
            // Base64 body.
            if (line.isEmpty() || line.startsWith("-----")) continue;
            body.append(line);
        }
        return Base64.getDecoder().decode(body.toString());
    }
}
