package com.selrotia.adb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdbMdnsTest {
    @Test public void passesOnLocalServicesOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NsdManager nsd = context.getSystemService(NsdManager.class);
        List<String> seen = new ArrayList<>();
        AdbMdns mdns = new AdbMdns(context, new AdbMdns.Listener() {
            @Override public void onPairingService(String host, int port) { seen.add("pair " + host + ":" + port); }
            @Override public void onConnectService(String host, int port) { seen.add("connect " + host + ":" + port); }
            @Override public void onLost(String type) { seen.add("lost " + type); }
        });
        mdns.start();
        NsdServiceInfo local = service("adb-local", AdbMdns.TLS_PAIRING, InetAddress.getLoopbackAddress(), 37001);
        NsdServiceInfo remote = service("adb-remote", AdbMdns.TLS_CONNECT, InetAddress.getByName("203.0.113.9"), 5555);
        NsdServiceInfo connect = service("adb-local", AdbMdns.TLS_CONNECT, InetAddress.getLoopbackAddress(), 41001);
        shadowOf(nsd).getDiscoveryListeners(AdbMdns.TLS_PAIRING).get(0).onServiceFound(local);
        NsdManager.DiscoveryListener connects = shadowOf(nsd).getDiscoveryListeners(AdbMdns.TLS_CONNECT).get(0);
        connects.onServiceFound(remote);
        connects.onServiceFound(connect);
        // Resolves run one at a time, in the order the services were found.
        for (NsdServiceInfo info : new NsdServiceInfo[] {local, remote, connect})
            shadowOf(nsd).getResolveListeners(info).get(0).onServiceResolved(info);
        connects.onServiceLost(connect);
        assertEquals(List.of("pair 127.0.0.1:37001", "connect 127.0.0.1:41001", "lost " + AdbMdns.TLS_CONNECT), seen);
        mdns.stop();
    }

    private static NsdServiceInfo service(String name, String type, InetAddress host, int port) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        info.setHost(host);
        info.setPort(port);
        return info;
    }
}
