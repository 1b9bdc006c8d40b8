package com.selrotia.adb;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

/** Whether an address belongs to this device, so only its own adbd is used. */
public final class LocalAdbAddress {
    private LocalAdbAddress() {}

    public static boolean isLocal(InetAddress address) {
        if (address == null) return false;
        if (address.isLoopbackAddress()) return true;
        try {
            return NetworkInterface.getByInetAddress(address) != null;
        } catch (SocketException e) {
            return false;
        }
    }
}
