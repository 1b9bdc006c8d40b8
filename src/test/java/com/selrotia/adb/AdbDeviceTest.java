package com.selrotia.adb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Pairing and connection against the stand-in device. */
public class AdbDeviceTest {
    private static File directory;
    private static AdbKey key;

    @BeforeClass public static void setUp() throws IOException {
        directory = Files.createTempDirectory("adb").toFile();
        key = AdbKey.loadOrCreate(new File(directory, "host"), "backstage");
        byte[] exported = new byte[64];
        new SecureRandom().nextBytes(exported);
        AdbPairing.exportedKeyingMaterialOverride = exported;
    }

    @AfterClass public static void tearDown() { AdbPairing.exportedKeyingMaterialOverride = null; }

    @Test public void pairsOnlyWithTheRightCode() throws Exception {
        try (StandInDevice device = new StandInDevice(new File(directory, "device"), "123456", true)) {
            IOException wrong = assertThrows(IOException.class,
                    () -> AdbPairing.pair("127.0.0.1", device.pairingPort(), "654321", key, 10_000));
            assertTrue(wrong.getMessage(), wrong.getMessage().contains("wrong code"));
            assertTrue(device.pairedKeys.isEmpty());
            assertThrows(IOException.class, () -> AdbPairing.pair("127.0.0.1", 1, "", key, 10_000));
            AdbPairing.pair("127.0.0.1", device.pairingPort(), "123456", key, 10_000);
            assertEquals(key.publicKeyLine(), device.pairedKeys.get(0));
        }
    }

    @Test public void runsShellExecAndDetachedCommandsOverTls() throws Exception {
        try (StandInDevice device = new StandInDevice(new File(directory, "device"), "123456", true);
             AdbConnection connection = AdbConnection.connect("127.0.0.1", device.connectPort(), key, 10_000)) {
            assertTrue(connection.deviceBanner().startsWith("device::"));
            assertEquals("hello\nworld\n", connection.shell("echo hello; echo world >&2", 10_000));
            assertEquals("3\n", connection.exec("expr 1 + 2", 10_000));
            long started = System.currentTimeMillis();
            assertEquals("started\n", connection.shellDetached("echo started; sleep 30", 10_000));
            assertTrue(System.currentTimeMillis() - started < 10_000);
            assertEquals("after\n", connection.shell("echo after", 10_000));
            // A later command takes neither output still in flight for a detached stream nor the
            // read timeout that the last timed call left.
            assertTrue(connection.shellDetached("seq 1 100000", 10_000).startsWith("1\n"));
            assertEquals("quick\n", connection.shell("echo quick", 1_000));
            assertEquals("slow\n", connection.shell("sleep 1.5; echo slow", 0));
        }
    }

    @Test public void deviceAnsweringAuthNeedsWirelessDebugging() throws Exception {
        try (StandInDevice device = new StandInDevice(new File(directory, "device"), "123456", false)) {
            IOException error = assertThrows(IOException.class,
                    () -> AdbConnection.connect("127.0.0.1", device.connectPort(), key, 10_000));
            assertTrue(error.getMessage().contains("enable Wireless debugging"));
        }
    }
}
