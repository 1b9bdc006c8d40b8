/*
 * Stand-in for a phone's adbd (wireless debugging), which can't be had here: a pairing service
 * (TLS 1.3, the SPAKE2 server role, sealed PeerInfo exchange) and an adbd that offers STLS, moves
 * to TLS 1.3 and runs `shell:` and `exec:` streams with sh -c on this machine. JDK 17 has no TLS
 * key exporter, so both sides of a pairing use AdbPairing.exportedKeyingMaterialOverride.
 */
package com.selrotia.adb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StandInDevice implements AutoCloseable {
    private final AdbKey identity;
    private final String pairingCode;
    private final boolean offersTls;
    private final ServerSocket pairing = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
    private final ServerSocket adbd = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
    /** Public key lines of the hosts that paired with the right code. */
    public final List<String> pairedKeys = new CopyOnWriteArrayList<>();

    /** offersTls false makes adbd answer AUTH, as a phone without wireless debugging does. */
    public StandInDevice(File keyDirectory, String pairingCode, boolean offersTls) throws IOException {
        this.identity = AdbKey.loadOrCreate(keyDirectory, "standin");
        this.pairingCode = pairingCode;
        this.offersTls = offersTls;
        serve(pairing, this::pair);
        serve(adbd, this::session);
    }

    public int pairingPort() { return pairing.getLocalPort(); }

    public int connectPort() { return adbd.getLocalPort(); }

    private interface Handler { void handle(Socket socket) throws Exception; }

    private static void serve(ServerSocket server, Handler handler) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (socket) { handler.handle(socket); } catch (Exception ignored) { /* peer gone */ }
                    }, "standin-connection").start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "standin-accept");
        thread.setDaemon(true);
        thread.start();
    }

    private SSLSocket tls(Socket socket) throws Exception {
        SSLContext context = identity.sslContext();
        SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
        ssl.setUseClientMode(false);
        ssl.setEnabledProtocols(new String[] {"TLSv1.3"});
        ssl.startHandshake();
        return ssl;
    }

    private void pair(Socket socket) throws Exception {
        SSLSocket ssl = tls(socket);
        DataInputStream in = new DataInputStream(ssl.getInputStream());
        DataOutputStream out = new DataOutputStream(ssl.getOutputStream());
        byte[] exported = AdbPairing.exportedKeyingMaterialOverride;
        if (exported == null) throw new IOException("no keying material");
        byte[] clientMessage = payload(in, AdbProtocol.PAIRING_SPAKE2_MSG);
        Spake2 spake = Spake2.adbServer();
        AdbPairing.writePacket(out, AdbProtocol.PAIRING_SPAKE2_MSG,
                spake.generateMsg(Bytes.concat(pairingCode.getBytes(StandardCharsets.UTF_8), exported)));
        Aes128Gcm aes = new Aes128Gcm(spake.processMsg(clientMessage));
        byte[] info = new byte[AdbProtocol.PEER_INFO_SIZE];
        info[0] = AdbProtocol.PEER_INFO_ADB_RSA_PUB_KEY;
        byte[] line = identity.publicKeyLine().getBytes(StandardCharsets.UTF_8);
        System.arraycopy(line, 0, info, 1, line.length);
        byte[] sealed = payload(in, AdbProtocol.PAIRING_PEER_INFO);
        try {
            // The host's key is recorded before this side's PeerInfo goes out, so a finished pairing shows it.
            byte[] peer = aes.decrypt(sealed);
            int end = 1;
            while (end < peer.length && peer[end] != 0) end++;
            pairedKeys.add(new String(peer, 1, end - 1, StandardCharsets.UTF_8));
        } finally {
            // With a wrong code the host cannot open this either, and gives up.
            AdbPairing.writePacket(out, AdbProtocol.PAIRING_PEER_INFO, aes.encrypt(info));
        }
    }

    private static byte[] payload(DataInputStream in, byte type) throws IOException {
        AdbPairing.PairingHeader header = AdbPairing.readHeader(in);
        if (header.type != type) throw new IOException("unexpected pairing packet " + header.type);
        byte[] payload = new byte[header.payload];
        Bytes.readFully(in, payload, 0, payload.length);
        return payload;
    }

    private void session(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        if (AdbConnection.read(in).command != AdbProtocol.A_CNXN) return;
        if (!offersTls) {
            // The AUTH token here is fixed rather than random as adbd's is, and the connection
            // ends right after it.
            AdbConnection.write(out, new AdbMessage(AdbProtocol.A_AUTH, 1, 0, new byte[20]));
            return;
        }
        AdbConnection.write(out, new AdbMessage(AdbProtocol.A_STLS, AdbProtocol.A_STLS_VERSION, 0, (byte[]) null));
        if (AdbConnection.read(in).command != AdbProtocol.A_STLS) return;
        SSLSocket ssl = tls(socket);
        DataInputStream secureIn = new DataInputStream(ssl.getInputStream());
        DataOutputStream secureOut = new DataOutputStream(ssl.getOutputStream());
        AdbConnection.write(secureOut, new AdbMessage(AdbProtocol.A_CNXN, AdbProtocol.A_VERSION, AdbProtocol.A_MAXDATA,
                "device::ro.product.name=standin;ro.product.model=Stand-in;features=shell_v2,cmd\0"));
        Map<Integer, Process> streams = new ConcurrentHashMap<>();
        int nextId = 1;
        try {
            while (true) {
                AdbMessage message = AdbConnection.read(secureIn);
                if (message.command == AdbProtocol.A_OPEN) {
                    String destination = message.dataAsString();
                    int local = nextId++, remote = message.arg0;
                    String command = destination.startsWith("shell:") ? destination.substring(6)
                            : destination.startsWith("exec:") ? destination.substring(5) : null;
                    if (command == null) {
                        send(secureOut, new AdbMessage(AdbProtocol.A_CLSE, 0, remote, (byte[]) null));
                        continue;
                    }
                    Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
                    // Standard input is closed at once, so data the host writes never reaches the
                    // command, unlike adbd, which feeds it to the shell.
                    process.getOutputStream().close();
                    streams.put(local, process);
                    send(secureOut, new AdbMessage(AdbProtocol.A_OKAY, local, remote, (byte[]) null));
                    new Thread(() -> stream(process, local, remote, secureOut, streams), "standin-stream").start();
                } else if (message.command == AdbProtocol.A_CLSE) {
                    Process process = streams.remove(message.arg1);
                    if (process != null) process.destroyForcibly();
                }
            }
        } finally {
            streams.values().forEach(Process::destroyForcibly);
        }
    }

    private static void stream(Process process, int local, int remote, DataOutputStream out, Map<Integer, Process> streams) {
        byte[] buffer = new byte[4096];
        try (InputStream output = process.getInputStream()) {
            for (int read; (read = output.read(buffer)) > 0; )
                send(out, new AdbMessage(AdbProtocol.A_WRTE, local, remote, Arrays.copyOf(buffer, read)));
            process.waitFor();
            if (streams.remove(local) != null) send(out, new AdbMessage(AdbProtocol.A_CLSE, local, remote, (byte[]) null));
        } catch (Exception ignored) {
            // The host closed the stream or the connection.
        }
    }

    private static void send(DataOutputStream out, AdbMessage message) throws IOException {
        synchronized (out) { AdbConnection.write(out, message); }
    }

    @Override public void close() throws IOException {
        pairing.close();
        adbd.close();
    }
}
