package com.zenvinex.dcode;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/** Decides which addresses Dcode may fetch remote content from. */
final class MarkdownImagePolicy {
    private MarkdownImagePolicy() {}

    /**
     * False for any-local, loopback, link-local, private, multicast, carrier-grade NAT
     * (100.64.0.0/10) and IPv6 unique-local (fc00::/7) addresses, and for the IPv4-mapped forms of
     * those; true otherwise.
     */
    static boolean isPublicAddress(InetAddress address) {
        if (address == null) return false;
        byte[] bytes = address.getAddress();
        // An IPv4-mapped IPv6 address (::ffff:a.b.c.d) is judged as the IPv4 address it carries.
        if (bytes.length == 16 && isIpv4Mapped(bytes)) {
            bytes = Arrays.copyOfRange(bytes, 12, 16);
            try {
                address = InetAddress.getByAddress(bytes);
            } catch (UnknownHostException impossible) {
                return false;
            }
        }
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) {
            return false;
        }
        if (bytes.length == 4) {
            return !((bytes[0] & 0xff) == 100 && (bytes[1] & 0xc0) == 64);
        }
        return (bytes[0] & 0xfe) != 0xfc;
    }

    private static boolean isIpv4Mapped(byte[] bytes) {
        for (int i = 0; i < 10; i++) if (bytes[i] != 0) return false;
        return (bytes[10] & 0xff) == 0xff && (bytes[11] & 0xff) == 0xff;
    }
}
