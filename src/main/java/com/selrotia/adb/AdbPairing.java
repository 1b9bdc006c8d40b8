package com.selrotia.adb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;

/**
 * Pairing client for wireless debugging.
 *
 * <p>Steps:
 * <ol>
 *   <li>TCP connection to the pairing port</li>
 *   <li>TLS 1.3 handshake, then export of 64 bytes of keying material</li>
 *   <li>The pairing code followed by those 64 bytes is the SPAKE2 input</li>
 *   <li>SPAKE2 exchange, then PeerInfo (holding this host's ADB RSA public key) is exchanged
 *       encrypted with the shared key; packets are told apart by header type</li>
 * </ol>
 *
 * <p>Header (6 bytes), then the payload (as many bytes as the header's payload field gives):
 * <pre>
 *   uint8  version = 1
 *   uint8  type    = 0 (SPAKE2_MSG) / 1 (PEER_INFO)
 *   uint32 payload_size  // big-endian
 * </pre>
 */
public final class AdbPairing {

    /** When not null, replaces the 64 bytes of keying material exported from TLS. */
    static volatile byte[] exportedKeyingMaterialOverride = null;

    private AdbPairing() {
    }

    /**
     * Public entry point. It passes the static override, which is null unless set.
     */
    public static void pair(String host, int port, String pairingCode,
                            AdbKey key, int connectTimeoutMs) throws IOException {
        pair(host, port, pairingCode, key, connectTimeoutMs, exportedKeyingMaterialOverride);
    }

    /** A non-null keyMaterialOverride skips the TLS export. */
    static void pair(String host, int port, String pairingCode,
                     AdbKey key, int connectTimeoutMs,
                     byte[] keyMaterialOverride) throws IOException {
        // An empty code is rejected before any socket is opened.
        if (pairingCode == null || pairingCode.isEmpty()) {
            throw new IOException("pairing code is empty");
        }
        Socket sock = new Socket();
        try {
            sock.setTcpNoDelay(true);
            // A value of 0 or less means 15000 ms. The same value bounds connect and every later
            // read.
            int timeout = connectTimeoutMs > 0 ? connectTimeoutMs : 15000;
            sock.connect(new InetSocketAddress(host, port), timeout);
            sock.setSoTimeout(timeout);

            SSLSocket ssock;
            try {
                // autoClose is true, and the TLS socket is layered over the already connected
                // plain socket.
                ssock = (SSLSocket) key.sslContext()
                        .getSocketFactory()
                        .createSocket(sock, host, port, true);
            } catch (GeneralSecurityException e) {
                throw new IOException("TLS context failed", e);
            }
            ssock.setUseClientMode(true);
            // Only TLS 1.3 is enabled, so a peer without it fails the handshake.
            ssock.setEnabledProtocols(new String[]{"TLSv1.3"});
            // The handshake must complete before keying material can be exported.
            ssock.startHandshake();

            // 1) the given bytes, or keying material exported from the TLS session
            byte[] exported = keyMaterialOverride;
            if (exported == null) {
                exported = TlsSupport.exportKeyingMaterial(ssock);
            }
            // An override must also be exactly 64 bytes.
            if (exported == null || exported.length != AdbProtocol.EXPORTED_KEY_SIZE) {
                throw new IOException("exported keying material must be "
                        + AdbProtocol.EXPORTED_KEY_SIZE + " bytes");
            }

            // 2) SPAKE2 (input = pairing code + exported material)
            byte[] groupInput = Bytes.concat(pairingCode.getBytes(StandardCharsets.UTF_8), exported);
            Spake2 spake = Spake2.adbClient();
            // The SPAKE2 input is the UTF-8 code followed by the 64 exported bytes; a 6-digit code
            // gives 70 bytes.
            byte[] msg = spake.generateMsg(groupInput);

            DataInputStream in = new DataInputStream(ssock.getInputStream());
            DataOutputStream out = new DataOutputStream(ssock.getOutputStream());

            // The own message is sent first, then the peer's message of the same type is expected.
            writePacket(out, AdbProtocol.PAIRING_SPAKE2_MSG, msg);
            PairingHeader hdr = readHeader(in);
            if (hdr.type != AdbProtocol.PAIRING_SPAKE2_MSG) {
                throw new IOException("expected SPAKE2_MSG, got type=" + hdr.type);
            }
            // readHeader has already bounded the payload to 1..16384 bytes, so this allocation is
            // bounded.
            byte[] peerSpakeMsg = new byte[hdr.payload];
            Bytes.readFully(in, peerSpakeMsg, 0, peerSpakeMsg.length);

            byte[] spakeKey;
            try {
                spakeKey = spake.processMsg(peerSpakeMsg);
            } catch (RuntimeException e) {
                throw new IOException("SPAKE2 failed (wrong pairing code?)", e);
            }

            // 3) send this side's PeerInfo sealed with AES-GCM keyed from SPAKE2, then open the
            // peer's
            Aes128Gcm aes = new Aes128Gcm(spakeKey);
            // PeerInfo is always 8192 bytes: the type byte, then the key line, then zero padding.
            // A line longer than 8191 bytes is cut.
            byte[] peerInfo = new byte[AdbProtocol.PEER_INFO_SIZE];
            peerInfo[0] = AdbProtocol.PEER_INFO_ADB_RSA_PUB_KEY;
            byte[] adbPubLine = key.publicKeyLine().getBytes(StandardCharsets.UTF_8);
            System.arraycopy(adbPubLine, 0, peerInfo, 1, Math.min(adbPubLine.length, AdbProtocol.PEER_INFO_SIZE - 1));

            // This is encrypt sequence 0, and the peer's reply is decrypted as sequence 0. Both
            // sides must encrypt and decrypt in the same order.
            writePacket(out, AdbProtocol.PAIRING_PEER_INFO, aes.encrypt(peerInfo));

            PairingHeader pHdr = readHeader(in);
            if (pHdr.type != AdbProtocol.PAIRING_PEER_INFO) {
                throw new IOException("expected PEER_INFO, got type=" + pHdr.type);
            }
            byte[] encPeer = new byte[pHdr.payload];
            Bytes.readFully(in, encPeer, 0, encPeer.length);
            byte[] decPeer;
            try {
                decPeer = aes.decrypt(encPeer);
            } catch (SecurityException e) {
                throw new IOException("pairing PeerInfo decrypt failed (wrong code?)", e);
            }
            // Only the size of the decrypted PeerInfo is checked.
            if (decPeer.length != AdbProtocol.PEER_INFO_SIZE) {
                throw new IOException("PeerInfo size mismatch: " + decPeer.length);
            }
        } finally {
            try {
                sock.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Example: type 1 with a 8208-byte payload (8192 plus the 16-byte tag) gives the header 01 01
     * 00 00 20 10.
     */
    static void writePacket(DataOutputStream out, byte type, byte[] payload) throws IOException {
        byte[] header = new byte[AdbProtocol.PAIRING_HEADER_SIZE];
        header[0] = AdbProtocol.PAIRING_VERSION;
        header[1] = type;
        Bytes.putU32BE(header, 2, payload.length);
        out.write(header);
        out.write(payload);
        out.flush();
    }

    /**
     * Version, type and size are checked before any payload is read. Size 0, above 16 KiB, or
     * above 2^31 (read as negative) is rejected.
     */
    static PairingHeader readHeader(DataInputStream in) throws IOException {
        byte[] hdr = new byte[AdbProtocol.PAIRING_HEADER_SIZE];
        Bytes.readFully(in, hdr, 0, hdr.length);
        int version = hdr[0] & 0xFF;
        int type = hdr[1] & 0xFF;
        int payload = Bytes.getU32BE(hdr, 2);
        if (version != AdbProtocol.PAIRING_VERSION) {
            throw new IOException("pairing header version mismatch: " + version);
        }
        if (type != AdbProtocol.PAIRING_SPAKE2_MSG && type != AdbProtocol.PAIRING_PEER_INFO) {
            throw new IOException("unknown pairing packet type=" + type);
        }
        if (payload <= 0 || payload > 16 * 1024) {
            throw new IOException("pairing payload size out of range: " + payload);
        }
        return new PairingHeader((byte) version, (byte) type, payload);
    }

    /** 6-byte pairing packet header. */
    static final class PairingHeader {
        final byte version;
        final byte type;
        final int payload;

        PairingHeader(byte version, byte type, int payload) {
            this.version = version;
            this.type = type;
            this.payload = payload;
        }
    }
}
