package com.selrotia.adb;

/**
 * ADB protocol constants.
 *
 * <p>Command words are four ASCII characters stored little-endian in a uint32. For example, "CNXN"
 * is {@code 'C'|'N'<<8|'X'<<16|'N'<<24}.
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

    /** Protocol version. */
    static final int A_VERSION = 0x01000001;

    /** Protocol version that skips the data checksum, 0x01000001. */
    static final int A_VERSION_SKIP_CHECKSUM = 0x01000001;

    /** STLS version, 0x01000000. */
    static final int A_STLS_VERSION = 0x01000000;

    /** Payload limit of one ADB message. */
    static final int A_MAXDATA = 1 << 20;

    /** Length of a pairing packet header. */
    static final int PAIRING_HEADER_SIZE = 6;

    /** Banner sent in the connection handshake. */
    static final String CONNECT_BANNER = "host::features=shell_v2,cmd";

    /**
     * The only value readHeader accepts in byte 0 of a pairing header.
     */
    static final byte PAIRING_VERSION = 1;

    /** Header type value: a SPAKE2 exchange packet. */
    static final byte PAIRING_SPAKE2_MSG = 0;

    /** Header type value: the encrypted peer information (PeerInfo struct). */
    static final byte PAIRING_PEER_INFO = 1;

    /** Label for exporting keying material; the trailing NUL is part of the label. */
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

    /** Readable name of a command word; unknown commands come back in hex. */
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
