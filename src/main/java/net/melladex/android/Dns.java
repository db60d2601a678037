/*
 * Finds the phone's IPv4 DNS server addresses and returns them as one comma-joined string, or ""
 * when none can be read. servers tries the given network first, then scans all networks in two
 * passes. For each network it calls v4DnsOf, which reads that network's link properties and drops
 * any address containing a colon. Any runtime failure while querying ConnectivityManager is logged
 * and yields "".
 */
package net.melladex.android;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.net.InetAddress;

/** Reads the phone's DNS servers. */
final class Dns {
    private Dns() {}

    /**
     * The phone's IPv4 nameservers, comma-separated. Tries the {@code preferred}
     * network first, then non-VPN internet networks, Wi-Fi or Ethernet before the
     * others; "" when none is found.
     */
    static String servers(ConnectivityManager cm, Network preferred) {
        if (cm == null) return "";
        try {
            if (preferred != null) {
                String s = v4DnsOf(cm, preferred);
                if (!s.isEmpty()) return s;
            }
            // Both passes walk the same list. The first accepts only Wi-Fi or Ethernet networks
            // and the second only the rest, so a Wi-Fi network with servers wins over a cellular
            // one whatever the list order. Within a pass, the first network with any IPv4 server
            // wins.
            for (boolean wantWifi : new boolean[]{true, false}) {
                for (Network n : cm.getAllNetworks()) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                    // VPN networks and networks without internet capability are skipped in both
                    // passes.
                    if (caps == null
                            || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                            || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        continue;
                    }
                    if ((caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) != wantWifi) {
                        continue;
                    }
                    String s = v4DnsOf(cm, n);
                    if (!s.isEmpty()) return s;
                }
            }
        } catch (RuntimeException e) {
            Log.w("MELLADEX", "dns| cannot read this phone's nameservers: " + e);
        }
        return "";
    }

    /** One network's IPv4 nameservers, comma-separated; "" when none. */
    private static String v4DnsOf(ConnectivityManager cm, Network n) {
        LinkProperties lp = cm.getLinkProperties(n);
        if (lp == null) return "";
        StringBuilder sb = new StringBuilder();
        for (InetAddress a : lp.getDnsServers()) {
            String h = a.getHostAddress();
            // A colon marks an IPv6 address, so only IPv4 addresses are kept. Null or empty host
            // strings are dropped too.
            if (h != null && !h.isEmpty() && h.indexOf(':') < 0) {
                if (sb.length() > 0) sb.append(',');
                sb.append(h);
            }
        }
        return sb.toString();
    }
}
