/*
 * Finds an IPv4 address for this machine by walking the network interfaces in the order the
 * platform lists them. It returns the first address that is not loopback and whose text has no
 * colon, or null when none qualifies.
 */
package top.beldator.musictv.remote;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public final class LocalIpv4Address {
    private LocalIpv4Address() {
    }

    public static String find() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String address = firstUsable(Collections.list(networkInterface.getInetAddresses()));
                if (address != null) {
                    return address;
                }
            }
        } catch (Exception exception) {
            // Any failure while listing interfaces is printed and then falls through to null, so
            // callers see the same result as when no address qualifies.
            exception.printStackTrace();
        }
        return null;
    }

    static String firstUsable(List<InetAddress> addresses) {
        for (InetAddress address : addresses) {
            // Skip loopback and IPv6 addresses (the latter contain ':').
            if (!address.isLoopbackAddress() && address.getHostAddress().indexOf(':') < 0) {
                return address.getHostAddress();
            }
        }
        return null;
    }
}
