/*
 * Round-trips a file larger than two chunks through FileCipher, then checks that any change to the
 * sealed bytes, their length or the key is refused with SecurityException. Fixed Random seeds give
 * the same key and data on every run.
 */
package com.selrotia.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.Test;

public class FileCipherTest {
    @Test public void multiChunkFileRoundTripsAndTamperingOrAWrongKeyFails() throws Exception {
        byte[] key = new byte[32], plain = new byte[FileCipher.CHUNK_SIZE * 2 + 12_345];
        new Random(7).nextBytes(key);
        new Random(8).nextBytes(plain);
        Path directory = Files.createTempDirectory("bsf1");
        Files.write(directory.resolve("in"), plain);
        FileCipher.encryptFile(directory.resolve("in"), directory.resolve("sealed"), key);
        byte[] sealed = Files.readAllBytes(directory.resolve("sealed"));
        // Expected size: a 16-byte header, plus 20 bytes for each of three chunks (two full ones
        // and one of 12,345 bytes), on top of the plaintext itself.
        assertEquals(16 + 3 * (4 + 16) + plain.length, sealed.length);
        // The out directory does not exist yet, so decryptFile has to create the parent itself.
        FileCipher.decryptFile(directory.resolve("sealed"), directory.resolve("out/plain"), key);
        assertArrayEquals(plain, Files.readAllBytes(directory.resolve("out/plain")));
        // The expected hash is passed in upper case, so verification ignores the case of the hex.
        FileCipher.verifySha256(directory.resolve("out/plain"), FileCipher.sha256Hex(directory.resolve("in")).toUpperCase());

        byte[] tampered = sealed.clone();
        tampered[FileCipher.CHUNK_SIZE + 100] ^= 1;
        assertThrows(SecurityException.class, () -> FileCipher.decrypt(tampered, key));
        byte[] wrong = key.clone();
        wrong[0] ^= 1;
        assertThrows(SecurityException.class, () -> FileCipher.decrypt(sealed, wrong));
        // Dropping just the final byte must also fail.
        assertThrows(SecurityException.class, () -> FileCipher.decrypt(java.util.Arrays.copyOf(sealed, sealed.length - 1), key));
        byte[] shortened = sealed.clone();
        shortened[13] = 0x20; // the header's length now says two whole chunks
        shortened[14] = shortened[15] = 0;
        assertThrows(SecurityException.class, () -> FileCipher.decrypt(shortened, key));
        // A null plaintext seals to data that decrypts to an empty array.
        assertArrayEquals(new byte[0], FileCipher.decrypt(FileCipher.encrypt(null, key), key));
        // Key length is checked: a 16-byte key throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> FileCipher.encrypt(plain, new byte[16]));
    }
}
