/*
 * Reads and writes the RIFF headers of 16-bit PCM WAV files through a FileChannel. parse walks the
 * chunks from offset 12, checks the fmt chunk, and returns the rate, channel count and byte range
 * of the first data chunk. header writes a fixed 44-byte header at file offset 0 for a given data
 * length.
 */
package com.selrotia.tools;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

public final class PcmWave {
  private PcmWave() {}
  public record Format(int rate, int channels, long offset, long bytes) {}

  /**
   * Positional reads leave the channel position unchanged and loop until length bytes arrive. End
   * of file or a zero-byte read raises an error. The buffer is little-endian and flipped for
   * reading.
   */
  private static ByteBuffer read(FileChannel channel, long position, int length) throws IOException {
    var result = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    while (result.hasRemaining()) {
      int count = channel.read(result, position + result.position());
      if (count <= 0) throw new IOException("The WAV file is incomplete");
    }
    ((Buffer) result).flip();
    return result;
  }

  private static String tag(ByteBuffer value) {
    var bytes = new byte[4];
    value.get(bytes);
    return new String(bytes, StandardCharsets.US_ASCII);
  }

  public static Format parse(FileChannel channel) throws IOException {
    var header = read(channel, 0, 12);
    if (!tag(header).equals("RIFF")) throw new IOException("Use a PCM WAV file");
    // The RIFF size counts everything after its first 8 bytes, so end is the file offset just past
    // the RIFF data.
    long end = Integer.toUnsignedLong(header.getInt()) + 8;
    if (!tag(header).equals("WAVE") || end > channel.size()) throw new IOException("The WAV file is incomplete");
    long position = 12;
    int rate = 0;
    int channels = 0;
    // Each chunk needs an 8-byte name and length header inside end; a chunk overrunning end is
    // rejected.
    while (position + 8 <= end) {
      var chunk = read(channel, position, 8);
      var name = tag(chunk);
      long length = Integer.toUnsignedLong(chunk.getInt()); 
      long data = position + 8;
      if (data + length > end) throw new IOException("The WAV chunk is incomplete"); 
      if (name.equals("fmt ")) {
        if (length < 16) throw new IOException("The WAV format is incomplete");
        var format = read(channel, data, 16);
        int code = Short.toUnsignedInt(format.getShort());
        channels = Short.toUnsignedInt(format.getShort());
        rate = format.getInt();
        int bytesPerSecond = format.getInt();
        int blockAlign = Short.toUnsignedInt(format.getShort());
        int bits = Short.toUnsignedInt(format.getShort());
        // Format code 1 is plain PCM; for example, 44,100 Hz stereo needs blockAlign 4 and 176,400
        // bytes per second.
        if (code != 1 || bits != 16 || channels < 1 || channels > 2
            || rate < 8_000 || rate > 192_000 || blockAlign != channels * 2
            || bytesPerSecond != rate * blockAlign) throw new IOException("Use 16-bit PCM WAV, mono or stereo, at 8–192 kHz");
      } else if (name.equals("data")) {
        // A data chunk seen before any fmt chunk leaves rate at 0 and is rejected; its length must
        // hold whole frames.
        if (rate == 0 || length % (channels * 2L) != 0) throw new IOException("The WAV audio format or frame size is invalid");
        return new Format(rate, channels, data, length);
      }
      // Chunks are padded to an even length, so an odd length skips one more byte.
      position = data + length + (length & 1);
    }
    throw new IOException("The WAV file has no audio data");
  }

  public static void header(FileChannel channel, int rate, int channels, long bytes) throws IOException {
    // The limit keeps bytes + 36 within an unsigned 32-bit RIFF size, 0xFFFFFFFF minus 36.
    if (bytes < 0 || bytes > 0xFFFF_FFDBL) throw new IOException("WAV size limit reached; start another audio file");
    var value = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    value.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (bytes + 36));
    value.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) channels);
    // Byte rate and block align follow from 16-bit samples: 2 bytes per channel per frame.
    value.putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
    ((Buffer) value.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) bytes)).flip();
    while (value.hasRemaining()) channel.write(value, value.position());
  }
}
