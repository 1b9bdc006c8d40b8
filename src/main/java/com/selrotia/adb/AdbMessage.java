package com.selrotia.adb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One ADB core message: the fixed 24-byte header, followed by dataLength bytes of payload.
 *
 * <p>Header layout (all little-endian):
 * <pre>
 *   uint32 command      // 4 ASCII bytes (A_CNXN/A_OPEN/...)
 *   uint32 arg0
 *   uint32 arg1
 *   uint32 dataLength
 *   uint32 dataCheck    // sum of the payload bytes; 0 means not checked
 *   uint32 magic        // bitwise inverse of command
 * </pre>
 */
final class AdbMessage {

    /**
     * Six little-endian uint32 fields of 4 bytes each.
     */
    static final int HEADER_LENGTH = 24;

    final int command;
    final int arg0;
    final int arg1;
    final int dataLength;
    final int dataCheck;
    final int magic;
    final byte[] data;

    /**
     * Constructor for outgoing messages: dataLength, dataCheck and magic are derived from the
     * payload, and null becomes an empty payload. Example: data {0x01, 0xFF} gives dataCheck 256.
     */
    AdbMessage(int command, int arg0, int arg1, byte[] data) {
        this.command = command;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.data = data == null ? new byte[0] : data;
        this.dataLength = this.data.length;
        this.dataCheck = checksum(this.data);
        this.magic = ~command;
    }

    AdbMessage(int command, int arg0, int arg1, String utf8Data) {
        this(command, arg0, arg1, utf8Data == null ? null
                : utf8Data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Constructor for header fields taken as read. Nothing is derived or checked here; call
     * validateOrThrow for that.
     */
    AdbMessage(int command, int arg0, int arg1, int dataLength,
               int dataCheck, int magic, byte[] data) {
        this.command = command;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.dataLength = dataLength;
        this.dataCheck = dataCheck;
        this.magic = magic;
        this.data = data == null ? new byte[0] : data;
    }

    /** Sum of the payload bytes, each added unsigned. */
    static int checksum(byte[] data) {
        if (data == null) return 0;
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum;
    }

    /** Encodes the whole wire frame (header + data). */
    byte[] encode() {
        byte[] frame = new byte[HEADER_LENGTH + data.length];
        ByteBuffer buf = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(command);
        buf.putInt(arg0);
        buf.putInt(arg1);
        buf.putInt(dataLength);
        buf.putInt(dataCheck);
        buf.putInt(magic);
        if (data.length > 0) {
            buf.put(data);
        }
        return frame;
    }

    /** Decodes wire bytes; the input must hold the whole header and the whole payload. */
    static AdbMessage decode(byte[] frame) {
        if (frame.length < HEADER_LENGTH) {
            throw new IllegalArgumentException("ADB header too short");
        }
        ByteBuffer buf = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        int command = buf.getInt();
        int arg0 = buf.getInt();
        int arg1 = buf.getInt();
        int dataLength = buf.getInt();
        int dataCheck = buf.getInt();
        int magic = buf.getInt();
        // Every byte after the header counts as payload. Bytes beyond dataLength make
        // validateOrThrow throw.
        int remain = Math.max(0, frame.length - HEADER_LENGTH);
        byte[] data = new byte[remain];
        if (remain > 0) buf.get(data);
        AdbMessage msg = new AdbMessage(command, arg0, arg1, dataLength, dataCheck, magic, data);
        msg.validateOrThrow();
        return msg;
    }

    /** Decodes the header only. The returned {@link AdbMessage#data} is empty; the caller reads the dataLength bytes that follow. */
    static AdbMessage decodeHeader(byte[] header) {
        if (header.length < HEADER_LENGTH) {
            throw new IllegalArgumentException("ADB header too short");
        }
        ByteBuffer buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int command = buf.getInt();
        int arg0 = buf.getInt();
        int arg1 = buf.getInt();
        int dataLength = buf.getInt();
        int dataCheck = buf.getInt();
        int magic = buf.getInt();
        // The header is not validated here.
        return new AdbMessage(command, arg0, arg1, dataLength, dataCheck, magic, new byte[0]);
    }

    /** Checks the header is sound, and the payload sum when dataCheck is not 0. */
    void validateOrThrow() {
        if (magic != ~command) {
            throw new IllegalArgumentException("bad ADB magic: cmd="
                    + AdbProtocol.cmdName(command) + " magic=0x" + Integer.toHexString(magic));
        }
        // An empty payload passes whatever dataLength says, so a header-only message validates.
        if (data.length != 0 && dataLength != data.length) {
            throw new IllegalArgumentException("data_length mismatch");
        }
        int recomputed = checksum(data);
        // A dataCheck of 0 skips the sum check.
        if (dataCheck != 0 && dataCheck != recomputed) {
            throw new IllegalArgumentException("bad ADB checksum");
        }
    }

    /** Reads data as UTF-8 without its trailing NUL terminator. */
    String dataAsString() {
        if (data.length == 0) return "";
        int len = data.length;
        // Only one trailing NUL is removed.
        if (data[len - 1] == 0) len--;
        return new String(data, 0, len, StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdbMessage)) return false;
        AdbMessage other = (AdbMessage) o;
        return command == other.command && arg0 == other.arg0 && arg1 == other.arg1
                && dataLength == other.dataLength && dataCheck == other.dataCheck
                && magic == other.magic && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(new int[]{command, arg0, arg1, dataLength, dataCheck, magic});
        result = 31 * result + Arrays.hashCode(data);
        return result;
    }

    @Override
    public String toString() {
        // The payload is not included.
        return "AdbMessage{cmd=" + AdbProtocol.cmdName(command)
                + " arg0=" + arg0 + " arg1=" + arg1
                + " len=" + dataLength + "}";
    }
}
