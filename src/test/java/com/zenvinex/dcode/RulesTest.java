/*
 * Plain JUnit checks of static rules. They cover MarkdownImagePolicy's public-address test,
 * PinnedHttpsSocketFactory's refusals and its TLS connection through a loopback socket factory,
 * ProjectArchiveFiles' reserved paths, listing and atomic copy, and TranscriptSessionPolicy's
 * comparisons. Files go in a TemporaryFolder, and the TLS test makes its key with the JDK's
 * keytool.
 */
package com.zenvinex.dcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Pinned HTTPS, project archive files and transcript session rules. */
public class RulesTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * A public address (it passes onlyPublicAddressesPass), so the pinned factory accepts it as a
     * pin.
     */
    private static final InetAddress PIN = address("203.0.113.10");

    /**
     * Literals are parsed without a lookup. A failure becomes an AssertionError, so the helper
     * also works in a field initializer.
     */
    private static InetAddress address(String literal) {
        try { return InetAddress.getByName(literal); } catch (IOException e) { throw new AssertionError(e); }
    }

    @Test
    public void onlyPublicAddressesPass() throws Exception {
        for (String literal : new String[]{"0.0.0.0", "127.0.0.1", "169.254.1.1", "10.1.2.3", "172.16.0.1",
                "192.168.1.1", "224.0.0.1", "100.64.0.1", "100.127.255.255", "::", "::1", "fe80::1", "fc00::1",
                "fd12::1", "ff02::1", "::ffff:10.0.0.1"}) {
            assertFalse(literal, MarkdownImagePolicy.isPublicAddress(address(literal)));
        }
        byte[] mapped = new byte[16];
        mapped[10] = mapped[11] = (byte) 0xff;
        mapped[12] = 100;
        mapped[13] = 100;
        assertFalse(MarkdownImagePolicy.isPublicAddress(Inet6Address.getByAddress(null, mapped, -1)));
        for (String literal : new String[]{"8.8.8.8", "100.63.255.255", "100.128.0.1", "2001:4860::8888", "203.0.113.10"}) {
            assertTrue(literal, MarkdownImagePolicy.isPublicAddress(address(literal)));
        }
        assertFalse(MarkdownImagePolicy.isPublicAddress(null));
    }

    @Test
    public void pinnedFactoryRefusesAnythingButThePinnedPeer() throws Exception {
        // A non-public pin is refused when the factory is built.
        assertThrows(IllegalArgumentException.class, () -> new PinnedHttpsSocketFactory(
                "dcode.test", 443, new InetAddress[]{address("10.0.0.1")}, 1000, 1000));
        PinnedHttpsSocketFactory factory = new PinnedHttpsSocketFactory(
                "dcode.test", 443, new InetAddress[]{PIN}, 1000, 1000);
        // Each call below asks for no target, another host, another port or another address, or
        // wraps an existing socket, and each throws IOException.
        assertThrows(IOException.class, factory::createSocket);
        assertThrows(IOException.class, () -> factory.createSocket("other.test", 443));
        assertThrows(IOException.class, () -> factory.createSocket("dcode.test", 8443));
        assertThrows(IOException.class, () -> factory.createSocket(address("203.0.113.11"), 443));
        try (ServerSocket server = new ServerSocket(0, 1, address("127.0.0.1"));
             Socket local = new Socket("127.0.0.1", server.getLocalPort())) {
            assertThrows(IOException.class, () -> factory.createSocket(local, "dcode.test", server.getLocalPort(), true));
        }
    }

    /** Reaches the local server wherever the pinned factory asks to connect, after checking it asks for the pin. */
    private static final class Loopback extends SocketFactory {
        private final int port;
        Loopback(int port) { this.port = port; }
        /**
         * Only the no-argument createSocket returns a socket. Its connect asserts that the target
         * is PIN, then connects to the local server's port instead.
         */
        @Override public Socket createSocket() {
            return new Socket() {
                @Override public void connect(SocketAddress to, int timeout) throws IOException {
                    assertEquals(PIN, ((InetSocketAddress) to).getAddress());
                    super.connect(new InetSocketAddress(address("127.0.0.1"), port), timeout);
                }
            };
        }
        @Override public Socket createSocket(String host, int port) { return null; }
        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) { return null; }
        @Override public Socket createSocket(InetAddress host, int port) { return null; }
        @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) { return null; }
    }

    /** A TLS server on 127.0.0.1 stands behind the pinned public address; the hostname is still verified. */
    @Test
    public void pinnedFactoryConnectsTlsAndVerifiesTheHostname() throws Exception {
        File store = new File(temp.getRoot(), "server.p12");
        // keytool makes an EC key pair whose CN and SAN are dcode.test, in a PKCS12 store; exit
        // code 0 means it succeeded.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "EC", "-dname", "CN=dcode.test", "-ext", "SAN=dns:dcode.test", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret").inheritIO().start().waitFor());
        KeyStore keys = KeyStore.getInstance(store, "secret".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        // The same store serves as trust store, so the client trusts the self-signed certificate
        // and any refusal comes from the hostname.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);

        try (ServerSocket server = tls.getServerSocketFactory().createServerSocket(0, 2, address("127.0.0.1"))) {
            // Serves two clients: writing 'P' drives the handshake, then the read waits for one
            // byte or a close.
            new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket client = server.accept()) {
                        client.getOutputStream().write('P');
                        client.getInputStream().read();
                    } catch (IOException ignored) {
                        // The second client refuses the handshake.
                    }
                }
            }).start();
            Loopback loopback = new Loopback(server.getLocalPort());
            // With host dcode.test the handshake succeeds, and the first byte read is the server's
            // 'P'.
            try (Socket socket = new PinnedHttpsSocketFactory("dcode.test", 443, new InetAddress[]{PIN}, 5000, 5000,
                    loopback, tls.getSocketFactory()).createSocket("dcode.test", 443)) {
                assertEquals('P', socket.getInputStream().read());
            }
            // The certificate is trusted but names dcode.test, so the handshake for other.test
            // throws.
            try (SSLSocket socket = (SSLSocket) new PinnedHttpsSocketFactory("other.test", 443,
                    new InetAddress[]{PIN}, 5000, 5000, loopback, tls.getSocketFactory()).createSocket("other.test", 443)) {
                assertThrows(IOException.class, socket::startHandshake);
            }
        }
    }

    @Test
    public void reservedProjectPaths() throws Exception {
        // Reserved: .git and everything under it, the sessions, rewind and processes subtrees of
        // .dcode, and .dcode/index.json itself.
        for (String reserved : new String[]{".git", ".git/config", ".dcode/sessions", ".dcode/sessions/1.json",
                ".dcode/rewind/a", ".dcode/processes", ".dcode/index.json"}) {
            assertTrue(reserved, ProjectArchiveFiles.isReservedProjectPath(reserved));
        }
        // These stay free: names that merely start alike, a nested .git, .dcode itself, and paths
        // below index.json. null is also not reserved.
        for (String free : new String[]{".gitignore", ".dcode/index.json/x", ".dcode/notes", "src/.git", ".dcode"}) {
            assertFalse(free, ProjectArchiveFiles.isReservedProjectPath(free));
        }
        assertFalse(ProjectArchiveFiles.isReservedProjectPath((String) null));
        File root = temp.newFolder("project");
        // The File overload judges the path relative to root. The root itself, and a path leaving
        // root through a symbolic link, both throw.
        assertTrue(ProjectArchiveFiles.isReservedProjectPath(root, new File(root, ".git/HEAD")));
        assertFalse(ProjectArchiveFiles.isReservedProjectPath(root, new File(root, "src/Main.java")));
        assertThrows(IOException.class, () -> ProjectArchiveFiles.isReservedProjectPath(root, root));
        File outside = temp.newFolder("outside");
        Files.createSymbolicLink(new File(root, "out").toPath(), outside.toPath());
        assertThrows(IOException.class, () -> ProjectArchiveFiles.isReservedProjectPath(root, new File(root, "out/x")));
    }

    @Test
    public void listingFailsExplicitly() throws Exception {
        File empty = temp.newFolder("empty");
        // An empty folder yields an empty array; a missing one throws with its name in the
        // message.
        assertEquals(0, ProjectArchiveFiles.listChildren(empty).length);
        IOException failure = assertThrows(IOException.class,
                () -> ProjectArchiveFiles.listChildren(new File(empty, "missing")));
        assertEquals("Could not read project directory: missing", failure.getMessage());
    }

    @Test
    public void atomicCopyKeepsTheReplacedFilesMode() throws Exception {
        File source = temp.newFile("source");
        Files.writeString(source.toPath(), "new");
        File destination = new File(temp.getRoot(), "project/bin/run.sh");
        // The first copy also creates the missing project/bin folders.
        ProjectArchiveFiles.copyFileAtomicallyPreservingMode(source, destination);
        assertEquals("new", Files.readString(destination.toPath()));

        Files.writeString(destination.toPath(), "old");
        Files.setPosixFilePermissions(destination.toPath(), PosixFilePermissions.fromString("rwxr-x---"));
        // Replacing keeps the old file's rwxr-x--- mode and leaves only run.sh in the folder, with
        // no temporary file.
        ProjectArchiveFiles.copyFileAtomicallyPreservingMode(source, destination);
        assertEquals("new", Files.readString(destination.toPath()));
        assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(destination.toPath())));
        assertArrayEquals(new String[]{"run.sh"}, destination.getParentFile().list());
    }

    @Test
    public void transcriptSessionRules() {
        // A session counts as changed when the two ids differ. Resume succeeds on "" and fails on
        // null or error text. A callback is current only when both pairs match and their first
        // value is nonzero, so 0 fails even with matching pairs.
        assertTrue(TranscriptSessionPolicy.nativeSessionChanged(1, 2));
        assertFalse(TranscriptSessionPolicy.nativeSessionChanged(3, 3));
        assertTrue(TranscriptSessionPolicy.resumeSucceeded(""));
        assertFalse(TranscriptSessionPolicy.resumeSucceeded(null));
        assertFalse(TranscriptSessionPolicy.resumeSucceeded("Dcode error: gone"));
        assertTrue(TranscriptSessionPolicy.resumeCallbackIsCurrent(5, 2, 5, 2));
        assertFalse(TranscriptSessionPolicy.resumeCallbackIsCurrent(0, 2, 0, 2));
        assertFalse(TranscriptSessionPolicy.resumeCallbackIsCurrent(5, 1, 5, 2));
        assertFalse(TranscriptSessionPolicy.resumeCallbackIsCurrent(5, 2, 6, 2));
    }
}
