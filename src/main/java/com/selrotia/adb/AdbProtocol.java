package com.selrotia.adb;

/**
 * ADB 协议常量。
 *
 * <p>命令字按 4 字符小端序编码存入 uint32。例如 "CNXN" 表示
 * {@code 'C'|'N'<<8|'X'<<16|'N'<<24}。
 */
final class AdbProtocol {

    private AdbProtocol() {
    }

    static final int A_CNXN = 0x4e584e43;
    static final int A_AUTH = 0x48545541;
    static final int A_OPEN = 0x4e45504f;
    static final int A_OKAY = 0x59414b4f;
    static final int A_CLSE = 0x45534c43;
    static final int A_WRTE = 0x45545257;
    static final int A_SYNC = 0x434e5953;
    static final int A_STLS = 0x534c5453;

    /** 协议版本号。 */
    static final int A_VERSION = 0x01000001;

    /** 跳过数据校验和的协议版本号，0x01000001。 */
    static final int A_VERSION_SKIP_CHECKSUM = 0x01000001;

    /** STLS 版本号，值为 0x01000000。 */
    static final int A_STLS_VERSION = 0x01000000;

    /** 单条 ADB 消息的数据上限。 */
    static final int A_MAXDATA = 1 << 20;

    /** 配对包头长度。 */
    static final int PAIRING_HEADER_SIZE = 6;

    /** 连接握手使用的 banner。 */
    static final String CONNECT_BANNER = "host::features=shell_v2,cmd";

    /**
     * The only value readHeader accepts in byte 0 of a pairing header.
     */
    static final byte PAIRING_VERSION = 1;

    /** 包头 type 字段值：SPAKE2 交换包。 */
    static final byte PAIRING_SPAKE2_MSG = 0;

    /** 包头 type 字段值：加密交换的对端信息（PeerInfo struct）。 */
    static final byte PAIRING_PEER_INFO = 1;

    /** 导出 keying material 用的标签，末尾的 NUL 属于标签本身。 */
    static final String EXPORTED_KEY_LABEL = "adb-label\0";

    /**
     * Both the TLS export and the override must have this length. It is also the tail of the
     * SPAKE2 input.
     */
    static final int EXPORTED_KEY_SIZE = 64;

    /**
     * Plaintext size. The sealed form is 16 bytes longer because of the GCM tag.
     */
    static final int PEER_INFO_SIZE = 8192;
    /**
     * The first byte of PeerInfo; the key line follows it.
     */
    static final byte PEER_INFO_ADB_RSA_PUB_KEY = 0;

    /** 命令字转为可读名称；未知命令返回十六进制形式。 */
    static String cmdName(int cmd) {
        // Used in logs and exception text. Unknown values are shown zero-padded, e.g. 255 gives
        // "0x000000ff".
        switch (cmd) {
            case A_CNXN: return "A_CNXN";
            case A_AUTH: return "A_AUTH";
            case A_OPEN: return "A_OPEN";
            case A_OKAY: return "A_OKAY";
            case A_CLSE: return "A_CLSE";
            case A_WRTE: return "A_WRTE";
            case A_SYNC: return "A_SYNC";
            case A_STLS: return "A_STLS";
            default:     return String.format("0x%08x", cmd);
        }
    }
}
