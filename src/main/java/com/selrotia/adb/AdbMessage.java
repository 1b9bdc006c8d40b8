package com.selrotia.adb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 一帧 ADB CORE 消息。24 字节头部固定字段在前，其后跟随 dataLength 字节的负载。
 *
 * <p>头部布局（全部 little-endian）：
 * <pre>
 *   uint32 command      // 4 字节 ASCII（A_CNXN/A_OPEN/...）
 *   uint32 arg0
 *   uint32 arg1
 *   uint32 dataLength
 *   uint32 dataCheck    // 负载 byte 求和，为 0 时不校验
 *   uint32 magic        // command 的按位取反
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

    /** 数据负载 byte 求和（无符号累加） */
    static int checksum(byte[] data) {
        if (data == null) return 0;
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum;
    }

    /** 编码为完整线帧（头 + 数据）。 */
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

    /** 从一段线 byte 解码（输入必须包含完整头 + 完整数据）。 */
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

    /** 仅解码头部。返回的 {@link AdbMessage#data} 为空数组；调用方需自行读取 dataLength 后续字节。 */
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

    /** 校验头部健全性。dataCheck 非 0 时会校验负载求和。 */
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

    /** 按 UTF-8 读取 data，去掉尾部 NUL 终止符。 */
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
