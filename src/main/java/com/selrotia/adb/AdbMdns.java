package com.selrotia.adb;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;

/**
 * Runs Android {@code NsdManager} discovery for local ADB Wireless ports.
 *
 * <p>Discovers the pairing and connect services and resolves them one by one; a service that
 * resolves to this device passes its port to the listener.
 *
 * <p>Resolve requests are queued and run one at a time.
 */
public final class AdbMdns {

    public static final String TLS_PAIRING = "_adb-tls-pairing._tcp.";
    public static final String TLS_CONNECT = "_adb-tls-connect._tcp.";

    public interface Listener {
        void onPairingService(String host, int port);
        void onConnectService(String host, int port);
        void onLost(String type);
    }

    private final NsdManager nsd;
    private final Listener listener;
    private final Handler handler;
    private final ArrayDeque<PendingResolve> resolveQueue = new ArrayDeque<>();
    private DiscoveryListener pairingDiscovery;
    private DiscoveryListener connectDiscovery;
    private boolean started;
    private boolean resolving;
    /** Counts stop() calls, so a resolve handed to NsdManager before a stop is ignored after it. */
    private int session;

    public AdbMdns(Context context, Listener listener) {
        this.nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.listener = listener;
        Looper existing = Looper.myLooper();
        // Retries and delayed pumps run on the constructing thread's looper if it has one,
        // otherwise on the main looper.
        this.handler = new Handler(existing == null ? Looper.getMainLooper() : existing);
    }

    public void start() {
        synchronized (this) {
            // A second start() without a stop() returns here, so each service type is not
            // registered twice.
            if (started) return;
            started = true;
        }
        startDiscovery(TLS_PAIRING);
        startDiscovery(TLS_CONNECT);
    }

    /**
     * Clearing the queue drops resolves that have not started. A resolve already handed to
     * NsdManager can still call back after this, and that callback is ignored.
     */
    public void stop() {
        synchronized (this) {
            started = false;
            resolveQueue.clear();
            resolving = false;
            // Each ResolveListenerImpl created before this point now sees a different session and
            // drops its callback without touching resolving, so a late callback cannot pump the
            // next session's queue.
            session++;
        }
        // After the fields are nulled, a repeated stop() skips both unregister calls.
        stopDiscovery(pairingDiscovery);
        pairingDiscovery = null;
        stopDiscovery(connectDiscovery);
        connectDiscovery = null;
    }

    private void startDiscovery(String serviceType) {
        // The listener is stored before discovery starts, so stop() can unregister it even while a
        // retry for this type is pending.
        DiscoveryListener listener = new DiscoveryListener(serviceType);
        if (TLS_PAIRING.equals(serviceType)) {
            pairingDiscovery = listener;
        } else {
            connectDiscovery = listener;
        }
        try {
            nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener);
        } catch (RuntimeException e) {
            // A synchronous failure is retried after the same 2 s delay as an asynchronous
            // onStartDiscoveryFailed.
            scheduleRetry(serviceType);
        }
    }

    private void stopDiscovery(DiscoveryListener l) {
        if (l == null) return;
        try {
            // Exceptions from NsdManager are swallowed, so a failure on the pairing type still
            // lets stop() reach the connect type.
            nsd.stopServiceDiscovery(l);
        } catch (RuntimeException ignored) {
        }
    }

    private void scheduleRetry(String serviceType) {
        handler.postDelayed(() -> {
            // Started under the lock, so a stop() on another thread either comes first or stops
            // this discovery.
            synchronized (this) {
                if (!started) return;
                startDiscovery(serviceType);
            }
        }, 2000L);
    }

    private void onResolved(String serviceType, NsdServiceInfo info) {
        // Services announced by other hosts are dropped, and a local match is reported as loopback
        // rather than as the resolved address.
        if (!LocalAdbAddress.isLocal(info.getHost())) return;
        int port = info.getPort();
        // Only ports 1 to 65535 pass; for example, 0 and 65536 are dropped.
        if (port <= 0 || port >= 65536) return;

        if (TLS_PAIRING.equals(serviceType)) {
            listener.onPairingService("127.0.0.1", port);
        } else {
            listener.onConnectService("127.0.0.1", port);
        }
    }

    private void enqueueResolve(NsdServiceInfo info, String type) {
        synchronized (this) {
            // A service found after stop() is not queued.
            if (!started) return;
            resolveQueue.add(new PendingResolve(info, type));
            pumpResolveLocked();
        }
    }

    private void pumpResolveLocked() {
        // At most one resolveService call is in flight. If three services are found together, the
        // first is submitted and the other two wait in FIFO order until its callback clears
        // resolving.
        if (resolving || resolveQueue.isEmpty()) return;
        resolving = true;
        final PendingResolve pending = resolveQueue.removeFirst();
        try {
            nsd.resolveService(pending.info, new ResolveListenerImpl(pending.type));
        } catch (RuntimeException e) {
            // The failed entry has already been taken off the queue, so it is dropped, and the
            // rest of the queue is pumped again after 200 ms.
            resolving = false;
            handler.postDelayed(() -> {
                synchronized (AdbMdns.this) {
                    resolving = false;
                    pumpResolveLocked();
                }
            }, 200L);
        }
    }

    private final class ResolveListenerImpl implements NsdManager.ResolveListener {
        private final String type;
        /**
         * Captured when pumpResolveLocked builds this listener under the lock, which ties the
         * callback to the session that submitted it.
         */
        private final int session = AdbMdns.this.session;
        ResolveListenerImpl(String type) { this.type = type; }

        @Override public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            synchronized (AdbMdns.this) {
                if (session != AdbMdns.this.session) return;
                resolving = false;
                pumpResolveLocked();
            }
        }
        @Override public void onServiceResolved(NsdServiceInfo resolved) {
            synchronized (AdbMdns.this) {
                // Only the session check holds the lock; onResolved runs outside it, so the
                // Listener callbacks do not hold the monitor.
                if (session != AdbMdns.this.session) return;
            }
            try {
                onResolved(type, resolved);
            } finally {
                // The queue is unblocked even if the listener throws, or no later service would be
                // seen.
                synchronized (AdbMdns.this) {
                    resolving = false;
                    pumpResolveLocked();
                }
            }
        }
    }

    private static final class PendingResolve {
        final NsdServiceInfo info;
        final String type;
        PendingResolve(NsdServiceInfo info, String type) {
            this.info = info;
            this.type = type;
        }
    }

    private final class DiscoveryListener implements NsdManager.DiscoveryListener {
        private final String serviceType;
        DiscoveryListener(String serviceType) { this.serviceType = serviceType; }
        /**
         * The retry scheduled here is dropped by scheduleRetry's started check if stop() has run
         * in the meantime.
         */
        @Override public void onStartDiscoveryFailed(String s, int i) { scheduleRetry(serviceType); }
        @Override public void onStopDiscoveryFailed(String s, int i) {}
        @Override public void onDiscoveryStarted(String s) {}
        @Override public void onServiceFound(NsdServiceInfo info) { enqueueResolve(info, serviceType); }
        /**
         * Only the service type is reported, not which instance was lost.
         */
        @Override public void onServiceLost(NsdServiceInfo info) { listener.onLost(serviceType); }
        @Override public void onDiscoveryStopped(String s) {}
    }
}
