package com.selrotia.adb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

public class AdbKeyMessageTest {
    @Test public void keyIsCreatedOnceAndItsPublicLineCarriesMontgomeryConstants() throws Exception {
        File directory = Files.createTempDirectory("adbkey").toFile();
        AdbKey created = AdbKey.loadOrCreate(directory, "host");
        for (String name : new String[] {"adbkey", "adbkey.pub", "adbcert.der"}) assertTrue(new File(directory, name).isFile());
        AdbKey loaded = AdbKey.loadOrCreate(directory, "host");
        assertEquals(created.publicKeyLine(), loaded.publicKeyLine());
        assertEquals("CN=host", loaded.certificate().getSubjectX500Principal().getName());
        loaded.certificate().verify(loaded.keyPair().getPublic());
        // A lost certificate is made again for the same key, which a paired phone still trusts.
        Files.delete(new File(directory, "adbcert.der").toPath());
        AdbKey recertified = AdbKey.loadOrCreate(directory, "host");
        assertEquals(created.publicKeyLine(), recertified.publicKeyLine());
        assertTrue(new File(directory, "adbcert.der").isFile());
        recertified.certificate().verify(created.keyPair().getPublic());

        BigInteger modulus = ((RSAPublicKey) created.keyPair().getPublic()).getModulus();
        String line = created.publicKeyLine();
        assertEquals(modulus, AdbKey.modulusFromPublicKeyLine(line));
        BigInteger two32 = BigInteger.ONE.shiftLeft(32);
        assertEquals(BigInteger.ONE.negate().mod(two32),
                modulus.multiply(BigInteger.valueOf(AdbKey.n0invFromPublicKeyLine(line))).mod(two32));
        assertEquals(BigInteger.ONE.shiftLeft(4096).mod(modulus), AdbKey.rrFromPublicKeyLine(line));
    }

    @Test public void messagesRoundTripAndBadFramesAreRejected() {
        AdbMessage message = new AdbMessage(AdbProtocol.A_WRTE, 1, 2, new byte[] {1, (byte) 0xff});
        assertEquals(256, message.dataCheck);
        assertEquals(message, AdbMessage.decode(message.encode()));
        byte[] corrupt = message.encode();
        corrupt[20] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> AdbMessage.decode(corrupt));
        byte[] badSum = message.encode();
        badSum[24] = 2;
        assertThrows(IllegalArgumentException.class, () -> AdbMessage.decode(badSum));
    }

    @Test public void pairingHeadersOutsideTheRulesAreRejected() {
        for (byte[] header : new byte[][] {{2, 0, 0, 0, 0, 1}, {1, 5, 0, 0, 0, 1}, {1, 0, 0, 0, 0, 0},
                {1, 1, 0, 0, 0x40, 1}, {1, 1, (byte) 0x80, 0, 0, 0}})
            assertThrows(IOException.class, () -> AdbPairing.readHeader(new DataInputStream(new ByteArrayInputStream(header))));
    }

    @Test public void gcmSequencesMustMatchOnBothSides() {
        Aes128Gcm sender = new Aes128Gcm(new byte[64]), receiver = new Aes128Gcm(new byte[64]);
        byte[] first = sender.encrypt(new byte[] {1}), second = sender.encrypt(new byte[] {2});
        assertThrows(SecurityException.class, () -> receiver.decrypt(second));
        assertArrayEquals(new byte[] {2}, receiver.decrypt(second));
        assertNotEquals(first.length, 0);
    }

    @Test public void spake2AgreesOnlyOnTheSameCode() {
        Spake2 client = Spake2.adbClient(), server = Spake2.adbServer(), stranger = Spake2.adbServer();
        byte[] clientMessage = client.generateMsg("123456".getBytes());
        byte[] serverMessage = server.generateMsg("123456".getBytes());
        stranger.generateMsg("000000".getBytes());
        byte[] key = client.processMsg(serverMessage);
        assertEquals(64, key.length);
        assertArrayEquals(key, server.processMsg(clientMessage));
        assertNotEquals(new BigInteger(1, key), new BigInteger(1, stranger.processMsg(clientMessage)));
        assertThrows(IllegalArgumentException.class, () -> client.processMsg(new byte[31]));
    }

    @Test public void hkdfMatchesRfc5869CaseOne() {
        byte[] okm = com.selrotia.crypto.Hkdf.sha256(Bytes.fromHex("0b".repeat(22)), Bytes.fromHex("000102030405060708090a0b0c"),
                Bytes.fromHex("f0f1f2f3f4f5f6f7f8f9"), 42);
        assertEquals("3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c5db02d56ecc4c5bf34007208d5b887185865", Bytes.toHex(okm));
    }
}
