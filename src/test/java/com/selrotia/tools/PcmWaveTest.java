/*
 * Writes a WAV header with PcmWave.header, fills the audio region by hand and checks that
 * PcmWave.parse reads the same format back. It also checks that parse throws IOException on
 * damaged or cut copies of that file.
 */
package com.selrotia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

public class PcmWaveTest {
    private static FileChannel open(Path path) throws IOException {
        return FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
    }

    @Test public void headerThenAudioParsesBack() throws Exception {
        Path file = Files.createTempFile("audio", ".wav");
        try (FileChannel channel = open(file)) {
            PcmWave.header(channel, 44_100, 2, 400);
            // The 400 zero bytes go right after the 44-byte header, which is why the expected
            // Format carries 44 beside the 400.
            channel.write(ByteBuffer.allocate(400), 44);
            assertEquals(new PcmWave.Format(44_100, 2, 44, 400), PcmWave.parse(channel));
        }
    }

    @Test public void rejectsFilesItCannotPlay() throws Exception {
        byte[] valid;
        Path file = Files.createTempFile("audio", ".wav");
        try (FileChannel channel = open(file)) {
            PcmWave.header(channel, 8_000, 1, 2);
            channel.write(ByteBuffer.allocate(2), 44);
        }
        valid = Files.readAllBytes(file);
        // Each pair is a byte offset and the value written there, applied to a fresh copy so only
        // one byte is wrong per try.
        int[][] edits = {{0, 'X'}, {34, 8}, {22, 3}, {40, 3}, {25, 0}};
        for (int[] edit : edits) {
            byte[] broken = valid.clone();
            broken[edit[0]] = (byte) edit[1];
            Files.write(file, broken);
            try (FileChannel channel = open(file)) {
                // The message names the edited byte, so a failure shows which damaged file parse
                // accepted.
                assertThrows("byte " + edit[0], IOException.class, () -> PcmWave.parse(channel));
            }
        }
        // Cutting the file to 40 bytes leaves even the header short, so parse must also fail on
        // truncated input.
        Files.write(file, java.util.Arrays.copyOf(valid, 40));
        try (FileChannel channel = open(file)) {
            assertThrows(IOException.class, () -> PcmWave.parse(channel));
        }
    }
}
