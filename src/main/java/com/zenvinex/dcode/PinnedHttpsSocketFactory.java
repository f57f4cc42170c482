/*
 * Opens HTTPS connections only to a fixed list of preapproved addresses, then wraps them in TLS
 * that still authenticates the expected hostname. Hostname-based overloads first check the host
 * and port, then try each pin in order. Address-based overloads accept only a pinned address. The
 * socket-wrapping overload either layers an already connected socket after checking its peer, or
 * connects an unconnected one to the first pin. Every returned socket passes through layer, which
 * sets the read timeout and HTTPS endpoint identification; the configuration is fixed at
 * construction.
 */
package com.zenvinex.dcode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Connects TLS only to preselected, already vetted addresses while preserving the HTTPS hostname for
 * certificate-chain validation and hostname verification. Hostname-based socket APIs accept only the
 * expected host and connect to the pinned addresses, so the hostname is never resolved here.
 */
final class PinnedHttpsSocketFactory extends SSLSocketFactory {
    /**
     * Creates the raw TCP sockets before TLS is layered on top.
     */
    private final SocketFactory plainSocketFactory;
    private final SSLSocketFactory tlsSocketFactory;
    /**
     * Stored without IPv6 brackets so comparisons match either form.
     */
    private final String expectedHost;
    private final int expectedPort;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final InetAddress[] pinnedAddresses;

    /**
     * Uses the platform default plain and TLS factories.
     */
    PinnedHttpsSocketFactory(String expectedHost, int expectedPort,
                             InetAddress[] pinnedAddresses,
                             int connectTimeoutMillis, int readTimeoutMillis) {
        this(expectedHost, expectedPort, pinnedAddresses,
                connectTimeoutMillis, readTimeoutMillis,
                SocketFactory.getDefault(), (SSLSocketFactory) SSLSocketFactory.getDefault());
    }

    /**
     * Throws IllegalArgumentException unless the host is non-empty, the port is 1 to 65535, there
     * are 1 to 16 addresses, both timeouts are positive and both factories are given.
     */
    PinnedHttpsSocketFactory(String expectedHost, int expectedPort,
                             InetAddress[] pinnedAddresses,
                             int connectTimeoutMillis, int readTimeoutMillis,
                             SocketFactory plainSocketFactory,
                             SSLSocketFactory tlsSocketFactory) {
        if (expectedHost == null || expectedHost.isEmpty() || expectedPort < 1 || expectedPort > 65535
                || pinnedAddresses == null || pinnedAddresses.length == 0
                || pinnedAddresses.length > 16
                || connectTimeoutMillis <= 0 || readTimeoutMillis <= 0
                || plainSocketFactory == null || tlsSocketFactory == null) {
            throw new IllegalArgumentException("invalid pinned HTTPS socket configuration");
        }
        // For example, "[2001:db8::1]" is stored as "2001:db8::1".
        this.expectedHost = normalizePeerHost(expectedHost);
        this.expectedPort = expectedPort;
        // Copied before checking, so later changes to the caller's array cannot affect the pins.
        this.pinnedAddresses = pinnedAddresses.clone();
        for (InetAddress address : this.pinnedAddresses) {
            // Every pin must pass MarkdownImagePolicy.isPublicAddress, or construction fails.
            if (!MarkdownImagePolicy.isPublicAddress(address)) {
                throw new IllegalArgumentException("non-public HTTPS address pin");
            }
        }
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.plainSocketFactory = plainSocketFactory;
        this.tlsSocketFactory = tlsSocketFactory;
    }

    @Override public String[] getDefaultCipherSuites() {
        return tlsSocketFactory.getDefaultCipherSuites();
    }

    @Override public String[] getSupportedCipherSuites() {
        return tlsSocketFactory.getSupportedCipherSuites();
    }

    /**
     * An unconnected socket has no destination to check, so callers must use an overload that
     * names one.
     */
    @Override public Socket createSocket() throws IOException {
        throw new IOException("an HTTPS destination is required for address pinning");
    }

    @Override public Socket createSocket(String host, int port) throws IOException {
        requireExpectedPeer(host, port);
        return connectAndLayer(null, 0);
    }

    @Override public Socket createSocket(String host, int port,
                                         InetAddress localAddress, int localPort) throws IOException {
        requireExpectedPeer(host, port);
        return connectAndLayer(localAddress, localPort);
    }

    /**
     * The port must equal expectedPort and the address must match a pin byte for byte.
     */
    @Override public Socket createSocket(InetAddress address, int port) throws IOException {
        requirePinnedAddress(address, port);
        return connectAndLayer(address, null, 0);
    }

    @Override public Socket createSocket(InetAddress address, int port,
                                         InetAddress localAddress, int localPort) throws IOException {
        requirePinnedAddress(address, port);
        return connectAndLayer(address, localAddress, localPort);
    }

    /**
     * The host and port are checked before the socket is inspected.
     */
    @Override public Socket createSocket(Socket socket, String host, int port,
                                         boolean autoClose) throws IOException {
        requireExpectedPeer(host, port);
        if (socket == null) throw new IOException("missing HTTPS transport socket");
        // A connected socket is accepted only if its remote port and address are pinned; TLS still
        // uses expectedHost, not any name tied to the socket.
        if (socket.isConnected()) {
            if (socket.getPort() != port) throw new IOException("HTTPS transport socket uses a different port");
            requirePinnedAddress(socket.getInetAddress(), port);
            return layer(socket, autoClose);
        }

        // The supplied socket is closed after a failed connect, so only the first pinned address is tried.
        IOException failure = null;
        if (pinnedAddresses.length > 0) {
            InetAddress address = pinnedAddresses[0];
            try {
                // Uses the connect timeout; on failure the supplied socket is closed and that
                // IOException is rethrown.
                socket.connect(new InetSocketAddress(address, port), connectTimeoutMillis);
                return layer(socket, autoClose);
            } catch (IOException connectFailure) {
                failure = connectFailure;
                closeQuietly(socket);
            }
        }
        throw failure != null ? failure : new IOException("no vetted HTTPS address available");
    }

    /**
     * Tries pins in order and returns the first that connects and is layered. With pins A and B,
     * if A times out and B connects, B's socket is returned; if both fail, B's exception is
     * thrown.
     */
    private Socket connectAndLayer(InetAddress localAddress, int localPort) throws IOException {
        IOException failure = null;
        for (InetAddress address : pinnedAddresses) {
            try {
                return connectAndLayer(address, localAddress, localPort);
            } catch (IOException connectFailure) {
                failure = connectFailure;
            }
        }
        throw failure != null ? failure : new IOException("no vetted HTTPS address available");
    }

    /**
     * Always connects to expectedPort. It binds only when a local address or a positive local port
     * is given; a null address with a port binds the wildcard address.
     */
    private Socket connectAndLayer(InetAddress remoteAddress, InetAddress localAddress,
                                   int localPort) throws IOException {
        Socket socket = plainSocketFactory.createSocket();
        try {
            if (localAddress != null || localPort > 0) {
                socket.bind(new InetSocketAddress(localAddress, localPort));
            }
            socket.connect(new InetSocketAddress(remoteAddress, expectedPort), connectTimeoutMillis);
            return layer(socket, true);
        } catch (IOException | RuntimeException failure) {
            closeQuietly(socket);
            if (failure instanceof IOException) throw (IOException) failure;
            throw new IOException("could not create pinned HTTPS socket", failure);
        }
    }

    /**
     * Creating the SSLSocket does not run the handshake here; it only configures the socket.
     */
    private Socket layer(Socket socket, boolean autoClose) throws IOException {
        try {
            // The hostname is passed for SNI and endpoint identification; it is never used for DNS lookups.
            Socket layered = tlsSocketFactory.createSocket(socket, expectedHost, expectedPort, autoClose);
            if (!(layered instanceof SSLSocket)) {
                throw new IOException("TLS provider returned a non-SSL socket");
            }
            SSLSocket sslSocket = (SSLSocket) layered;
            // The read timeout is applied to the TLS socket rather than the raw one.
            sslSocket.setSoTimeout(readTimeoutMillis);
            // Keep certificate-chain and hostname authentication; pinning changes routing only.
            SSLParameters parameters = sslSocket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(parameters);
            return sslSocket;
        } catch (IOException | RuntimeException failure) {
            // The raw socket is closed only when autoClose hands it over; otherwise the caller
            // still owns it.
            if (autoClose) closeQuietly(socket);
            if (failure instanceof IOException) throw (IOException) failure;
            throw new IOException("could not configure pinned HTTPS TLS", failure);
        }
    }

    /**
     * Compares case-insensitively after stripping brackets; a null host or different port is
     * rejected.
     */
    private void requireExpectedPeer(String host, int port) throws IOException {
        if (host == null || !expectedHost.equalsIgnoreCase(normalizePeerHost(host))
                || port != expectedPort) {
            throw new IOException("HTTPS destination does not match the vetted hostname");
        }
    }

    /** Strips the brackets from IPv6 literal hosts such as `[::1]`. */
    private static String normalizePeerHost(String host) {
        if (host != null && host.startsWith("[") && host.endsWith("]")) {
            return host.substring(1, host.length() - 1);
        }
        return host;
    }

    /**
     * The public-address check is applied again, then raw bytes are compared, so an address is
     * accepted by value whatever hostname it carries.
     */
    private void requirePinnedAddress(InetAddress address, int port) throws IOException {
        if (address == null || port != expectedPort || !MarkdownImagePolicy.isPublicAddress(address)) {
            throw new IOException("HTTPS destination is not a vetted public address");
        }
        for (InetAddress pinned : pinnedAddresses) {
            if (Arrays.equals(pinned.getAddress(), address.getAddress())) return;
        }
        throw new IOException("HTTPS destination is not among the vetted DNS answers");
    }

    private static void closeQuietly(Socket socket) {
        try { socket.close(); }
        catch (IOException ignored) {}
    }
}
