/*
 * Opens an ADB session to a device over TCP and runs shell or exec commands on it, one stream at a
 * time. connect sends the host's CNXN in plaintext. If the device answers STLS, it acknowledges,
 * wraps the same socket in TLS 1.3 using the AdbKey identity and reads the device's CNXN from the
 * encrypted channel; an AUTH reply is rejected. The instance keeps the streams actually in use
 * plus both sockets, so every later read and write goes over TLS when it was negotiated. shell,
 * shellDetached and exec all funnel into openShell, which claims a local stream id, sends OPEN,
 * and reads until close, first output or deadline, resetting the read timeout before each read
 * through applyTimeout.
 */
package com.selrotia.adb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An ADB client connection over a single transport: a plain TCP socket used for the initial
 * {@code A_CNXN} exchange, upgraded in place to TLS when the device answers with {@code STLS}.
 * Each operation claims a fresh local stream id.
 *
 * <p>Callers should invoke {@link #close()} when finished. Do not share one connection across
 * threads.</p>
 */
public final class AdbConnection implements AutoCloseable {

    /**
     * The TCP socket opened by connect; under TLS it stays open beneath the SSLSocket and is
     * closed last in close.
     */
    private final Socket plain;
    private final SSLSocket ssl;          // null when talking plaintext
    /**
     * Streams of whichever channel the handshake settled on: the TLS streams after STLS, otherwise
     * the plain socket's. Every read and write after connect goes through these two.
     */
    private DataInputStream in;
    private DataOutputStream out;

    /** Read timeout set at connect, which calls without a timeout of their own use. */
    private final int readTimeout;
    /**
     * Local stream id for the next OPEN. It starts at 1 and grows by one per command, so openShell
     * can tell its own messages from late ones of earlier streams by comparing arg1 with its id.
     */
    private int nextLocalId = 1;
    private String deviceBanner = "";
    private boolean closed;

    /**
     * Only connect builds instances, after the handshake has finished; a null banner is stored as
     * empty so deviceBanner never returns null.
     */
    private AdbConnection(Socket plain, SSLSocket ssl, DataInputStream in, DataOutputStream out,
                          String banner, int readTimeout) {
        this.plain = plain;
        this.ssl = ssl;
        this.in = in;
        this.out = out;
        this.deviceBanner = banner == null ? "" : banner;
        this.readTimeout = readTimeout;
    }

    /**
     * Connects to a device over ADB-over-TCP, performs the handshake (with TLS if offered) and
     * returns the session opened by the device's {@code A_CNXN}.
     *
     * @param host        device host / IP
     * @param port        ADB/TLS port
     * @param key         this host's ADB key (used as the TLS identity)
     * @param timeoutMs   connect + per-read timeout (&lt;=0 uses 15 s)
     * @throws IOException on transport or handshake failure
     */
    public static AdbConnection connect(String host, int port, AdbKey key, int timeoutMs)
            throws IOException {
        Socket s = new Socket();
        // Zero or negative timeouts fall back to 15000 ms. The same value bounds the TCP connect
        // and, through setSoTimeout, every handshake read, and it is kept as readTimeout for later
        // calls.
        int to = timeoutMs > 0 ? timeoutMs : 15_000;
        // Set before connecting so the small ADB messages, each flushed on its own by write, go
        // out without Nagle delay.
        s.setTcpNoDelay(true);
        s.connect(new InetSocketAddress(host, port), to);
        s.setSoTimeout(to);
        DataInputStream pin = new DataInputStream(s.getInputStream());
        DataOutputStream pout = new DataOutputStream(s.getOutputStream());

        try {
            // 1) plaintext CNXN
            write(pout, new AdbMessage(AdbProtocol.A_CNXN, AdbProtocol.A_VERSION,
                    AdbProtocol.A_MAXDATA, AdbProtocol.CONNECT_BANNER + "\0"));
            // This first reply decides the transport: STLS, CNXN and AUTH are handled below, and
            // anything else is an error.
            AdbMessage reply = read(pin);

            SSLSocket ssl = null;
            DataInputStream inUse = pin;
            DataOutputStream outUse = pout;
            AdbMessage post;

            if (reply.command == AdbProtocol.A_STLS) {
                // ack (version-only reply), then take the socket over to the TLS channel
                write(pout, new AdbMessage(AdbProtocol.A_STLS, AdbProtocol.A_STLS_VERSION, 0,
                        (byte[]) null));
                try {
                    SSLSocketFactory f = key.sslContext().getSocketFactory();
                    // Layering over the already connected socket reuses the same TCP connection;
                    // the last argument makes closing ssl also close s.
                    ssl = (SSLSocket) f.createSocket(s, host, port, true);
                } catch (GeneralSecurityException e) {
                    throw new IOException("TLS context failed", e);
                }
                ssl.setUseClientMode(true);
                // Only TLS 1.3 is enabled, matching the protocol requested by AdbKey.sslContext.
                ssl.setEnabledProtocols(new String[]{"TLSv1.3"});
                // Handshaking explicitly makes a TLS failure surface here, where the catch below
                // closes the socket, instead of on the first read.
                ssl.startHandshake();
                // From here on the plaintext pin and pout must not be used, since bytes written
                // there would bypass the TLS layer.
                inUse = new DataInputStream(ssl.getInputStream());
                outUse = new DataOutputStream(ssl.getOutputStream());
                // The device sends its CNXN over the new channel.
                post = read(inUse);
            } else if (reply.command == AdbProtocol.A_CNXN) {
                // No TLS offered.
                post = reply;
            } else if (reply.command == AdbProtocol.A_AUTH) {
                // No branch here signs an AUTH token, so a device that asks for RSA authentication
                // instead of TLS ends the connect.
                throw new IOException("adbd did not offer TLS; enable Wireless debugging");
            } else {
                throw new IOException("expected A_CNXN after handshake, got " +
                        AdbProtocol.cmdName(reply.command));
            }

            // Needed for the TLS path, where post is a fresh read that may carry any command; on
            // the plain path it is the reply already known to be CNXN.
            if (post.command != AdbProtocol.A_CNXN) {
                throw new IOException("expected A_CNXN after handshake, got " +
                        AdbProtocol.cmdName(post.command));
            }
            return new AdbConnection(s, ssl, inUse, outUse, post.dataAsString(), to);
        } catch (IOException e) {
            // Any failure after the TCP connect, including a TLS handshake error, closes the
            // socket before rethrowing so no half-open connection is left behind.
            try { s.close(); } catch (IOException ignored) {}
            throw e;
        }
    }

    /** Device banner from the payload of the device's CNXN. */
    public String deviceBanner() {
        return deviceBanner;
    }

    /**
     * Runs a shell command and returns its output, collected until the device closes the stream.
     *
     * @param command     raw shell command string
     * @param timeoutMs   overall timeout (&lt;=0 = rely on the socket's read timeout)
     * @throws IOException on timeout or protocol error
     * @return collected output
     */
    public String shell(String command, long timeoutMs) throws IOException {
        return openShell(command, timeoutMs, false);
    }

    /**
     * Launches a shell command and returns as soon as its first output arrives, then closes our
     * side of the stream. Meant for long-running commands that keep their stdout open; output
     * produced later is discarded. On timeout, whatever arrived so far is returned.
     */
    public String shellDetached(String command, long timeoutMs) throws IOException {
        // detached=true makes openShell stop after the first WRTE for this stream.
        return openShell(command, timeoutMs, true, false);
    }

    /**
     * Runs a command over the raw {@code exec:} service instead of {@code shell:}. Output is
     * collected until the device closes the stream.
     *
     * @param command   raw command string
     * @param timeoutMs overall timeout (&lt;=0 = rely on the socket's read timeout)
     * @return the bytes the service wrote, decoded as UTF-8
     * @throws IOException on timeout / protocol error
     */
    public String exec(String command, long timeoutMs) throws IOException {
        return openShell(command, timeoutMs, false, true);
    }

    private String openShell(String command, long timeoutMs, boolean detached)
            throws IOException {
        return openShell(command, timeoutMs, detached, false);
    }

    private String openShell(String command, long timeoutMs, boolean detached, boolean exec)
            throws IOException {
        ensureOpen();
        int local = nextLocalId++;
        // The service name is NUL-terminated; for example command "ls" with exec false gives the
        // destination "shell:ls\0".
        String destination = (exec ? "exec:" : "shell:") + command + "\0";
        write(out, new AdbMessage(AdbProtocol.A_OPEN, local, 0, destination.getBytes(StandardCharsets.UTF_8)));

        // With MAX_VALUE the loop condition never becomes false, so only the device's CLSE or a
        // socket read timeout ends the call.
        long deadline = timeoutMs <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMs;
        StringBuilder stdout = new StringBuilder();
        // Stays 0 until the device names its id in arg0 of an OKAY, WRTE or CLSE; a CLSE sent on
        // timeout before that carries remote 0.
        int remote = 0;
        boolean opened = false;

        try {
            while (System.currentTimeMillis() < deadline) {
                // Shrinks the read timeout to what is left of the deadline, so a single blocking
                // read cannot outlast it.
                applyTimeout(deadline);
                AdbMessage msg = read(in);
                if (msg.command == AdbProtocol.A_OKAY) {
                    // OKAY for our OPEN carries remote id in arg0; once open, OKAYs for other
                    // streams are ignored.
                    if (msg.arg1 != local && opened) {
                        continue;
                    }
                    // Before any message has been handled, an OKAY is taken as the answer to this
                    // OPEN whatever its arg1; afterwards only OKAYs addressed to local update
                    // remote.
                    remote = msg.arg0;
                } else if (msg.command == AdbProtocol.A_WRTE) {
                    // Output still arriving for an earlier stream of this connection is not ours.
                    if (msg.arg1 != local) continue;
                    remote = msg.arg0;
                    if (msg.data.length > 0) {
                        stdout.append(new String(msg.data, StandardCharsets.UTF_8));
                    }
                    // Each WRTE is acknowledged with OKAY(local, remote); ADB devices wait for
                    // this before sending the next WRTE on the stream.
                    write(out, new AdbMessage(AdbProtocol.A_OKAY, local, remote, (byte[]) null));
                    // Detached mode leaves the loop after the first chunk, even an empty one, and
                    // the CLSE after the loop then ends the stream.
                    if (detached) break;
                } else if (msg.command == AdbProtocol.A_CLSE) {
                    if (msg.arg1 != local) continue;
                    // The device closed the stream: acknowledge and return what was collected.
                    remote = msg.arg0;
                    // Answering the device's CLSE with our own lets the device release its end of
                    // the stream.
                    write(out, new AdbMessage(AdbProtocol.A_CLSE, local, remote, (byte[]) null));
                    return stdout.toString();
                } else {
                    // Any other command ends the call with an error, without sending CLSE first.
                    throw new IOException("unexpected " + AdbProtocol.cmdName(msg.command)
                            + " on shell stream");
                }
                // Reached only by messages not skipped by continue, so it turns true once the
                // first OKAY, or the first WRTE or CLSE for this stream, has been handled.
                opened = true;
            }
            // The loop ends by time only when a deadline was given; a non-detached call then fails
            // instead of returning partial output.
            if (!detached) {
                throw new IOException("shell timed out after " + timeoutMs + " ms");
            }
            // Detached path: close our side of the stream and return what arrived so far.
            write(out, new AdbMessage(AdbProtocol.A_CLSE, local, remote, (byte[]) null));
            return stdout.toString();
        } catch (SocketTimeoutException e) {
            // Best-effort: close the stream so the device frees it.
            try { write(out, new AdbMessage(AdbProtocol.A_CLSE, local, remote, (byte[]) null)); } catch (IOException ignored) {}
            // The exception comes from a blocking read or from applyTimeout finding the deadline
            // already passed; detached calls return partial output in both cases.
            if (detached) return stdout.toString();
            throw new IOException("shell timed out after " + timeoutMs + " ms", e);
        }
    }

    private void applyTimeout(long deadline) throws IOException {
        // Timeouts go on the socket whose streams are actually read: the TLS socket when present.
        Socket target = ssl != null ? ssl : plain;
        // An earlier call may have shortened the read timeout; without a deadline it is restored.
        if (deadline == Long.MAX_VALUE) {
            // Without a deadline, the timeout set at connect is restored, so a shorter value left
            // by an earlier call with a deadline does not carry over.
            target.setSoTimeout(readTimeout);
            return;
        }
        long remaining = deadline - System.currentTimeMillis();
        // Thrown as SocketTimeoutException so openShell's catch treats an expired deadline exactly
        // like a read timeout.
        if (remaining <= 0) throw new SocketTimeoutException("deadline");
        // remaining is at least 1 here, so setSoTimeout never receives 0, which a Socket treats as
        // no timeout. For example, 2500 ms left gives a 2500 ms read timeout, and anything beyond
        // Integer.MAX_VALUE is capped.
        target.setSoTimeout((int) Math.min(remaining, Integer.MAX_VALUE));
    }

    private void ensureOpen() throws IOException {
        if (closed) throw new IOException("AdbConnection closed");
    }

    @Override
    public void close() {
        // Set first so later command calls fail in ensureOpen; each close below is attempted
        // independently and its IOException dropped.
        closed = true;
        try { if (in != null) in.close(); } catch (IOException ignored) {}
        try { if (out != null) out.close(); } catch (IOException ignored) {}
        try { if (ssl != null) ssl.close(); } catch (IOException ignored) {}
        try { if (plain != null) plain.close(); } catch (IOException ignored) {}
    }

    // ---- wire helpers -------------------------------------------------------------------------

    static void write(DataOutputStream out, AdbMessage msg) throws IOException {
        // Flushed per message so each one reaches the device before the caller blocks waiting for
        // the answer.
        out.write(msg.encode());
        out.flush();
    }

    static AdbMessage read(DataInputStream in) throws IOException {
        byte[] header = new byte[AdbMessage.HEADER_LENGTH];
        // Blocks until the whole header has arrived, subject to the socket's read timeout.
        Bytes.readFully(in, header, 0, header.length);
        AdbMessage template = AdbMessage.decodeHeader(header);
        // An ADB header carries magic equal to the bitwise complement of command; a mismatch means
        // the byte stream is out of step.
        if (template.magic != ~template.command) {
            throw new IOException("bad ADB magic on " + AdbProtocol.cmdName(template.command));
        }
        // dataLength comes from a signed int, so a length with the top bit set reads as negative.
        // It is rejected along with anything above A_MAXDATA before the array is allocated.
        if (template.dataLength < 0 || template.dataLength > AdbProtocol.A_MAXDATA) {
            throw new IOException("ADB payload too large: " + template.dataLength);
        }
        byte[] payload = new byte[template.dataLength];
        // Zero-length messages keep an empty array, so callers can use data.length without a null
        // check.
        if (template.dataLength > 0) {
            Bytes.readFully(in, payload, 0, payload.length);
        }
        return new AdbMessage(template.command, template.arg0, template.arg1,
                template.dataLength, template.dataCheck, template.magic, payload);
    }
}
