package com.zenvinex.dcode;

import static com.zenvinex.dcode.Screen.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import termux.TermuxStandIn;

/** Approved commands and the local helper in Termux, through the Termux stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    /**
     * 64 lowercase hex characters; bridgeRefusals shows that an upper-case copy is refused as a
     * credential.
     */
    private static final String TOKEN = "0123456789abcdef".repeat(4);

    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private TermuxStandIn termux;

    private void installTermux() throws Exception {
        termux = TermuxStandIn.install(app, temp.newFolder("termux"));
    }

    @After
    public void stopTermux() {
        if (termux != null) termux.close();
    }

    /**
     * Fills the screen's first EditText, the command field, and waits for text containing
     * exit_code.
     */
    private static String run(MainActivity activity, String command) throws InterruptedException {
        find(activity.getWindow().getDecorView(), EditText.class, null).setText(command);
        Screen.click(activity, "Run");
        return Screen.awaitText(activity, "exit_code");
    }

    @Test
    public void runsApprovedCommandsInTheProjectFolder() throws Exception {
        installTermux();
        MainActivity activity = Screen.openProject();
        String folder = Screen.projectFolder().getPath();
        // stdout is the folder plus a newline. The blank line after it comes from the
        // "\nstderr:\n" that showCommandResult appends.
        assertEquals("exit_code: 0\nstdout:\n" + folder + "\n\nstderr:\nto stderr\n",
                run(activity, "pwd; echo to stderr >&2"));
        assertTrue(run(activity, "exit 3").startsWith("exit_code: 3\n"));
    }

    @Test
    public void startsTheAuthenticatedHelper() throws Exception {
        installTermux();
        File workspace = temp.newFolder("workspace");
        int port;
        // Binding port 0 and closing the socket yields a port that was free a moment earlier.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        int brokerPort = port;
        // startBroker runs on another thread, and the test waits until it has returned before
        // reading its JSON.
        CompletableFuture<String> started = CompletableFuture.supplyAsync(
                () -> TermuxCommandBridge.startBroker(app, brokerPort, TOKEN, workspace.getPath()));
        Screen.await(started::isDone);
        assertTrue(started.get(), new JSONObject(started.get()).getBoolean("ok"));

        // A wrong token gets an empty reply and the touch never runs, so no "started" file
        // appears.
        assertEquals("", talk(port, "f".repeat(64), "[\"touch\", \"started\"]", ""));
        assertFalse(new File(workspace, "started").exists());
        // With the right token, sh runs in the workspace: pwd prints its path and cat echoes the
        // input sent after the request line.
        assertEquals(workspace.getPath() + "\nhello\n", talk(port, TOKEN, "[\"sh\", \"-c\", \"pwd; cat\"]", "hello\n"));
    }

    /** Sends a request line and input to the helper and reads what comes back until it closes. */
    private static String talk(int port, String token, String argv, String input) throws Exception {
        // Retries every 100 ms for up to 20 seconds while the helper is not yet listening; after
        // that the connection error is thrown.
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                OutputStream out = socket.getOutputStream();
                out.write(("{\"token\": \"" + token + "\", \"argv\": " + argv + "}\n" + input)
                        .getBytes(StandardCharsets.UTF_8));
                out.flush();
                // Half-closing ends the helper's input, so cat finishes and the helper closes the
                // connection, ending readAllBytes.
                socket.shutdownOutput();
                try (InputStream in = socket.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (IOException notListeningYet) {
                if (System.currentTimeMillis() > deadline) throw notListeningYet;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void bridgeRefusals() throws Exception {
        String folder = temp.getRoot().getPath();
        // installTermux has not run yet, so the bridge answers with the install hint.
        assertEquals("Install the official Termux app (package com.termux) and complete Termux shell setup.",
                new JSONObject(TermuxCommandBridge.run(app, "ls", folder, 1000)).getString("stderr"));
        installTermux();
        shadowOf(app).denyPermissions("com.termux.permission.RUN_COMMAND");
        JSONObject denied = new JSONObject(TermuxCommandBridge.run(app, "ls", folder, 1000));
        assertEquals(-1, denied.getInt("exit_code"));
        assertTrue(denied.getString("stderr").startsWith("Allow Dcode to run commands in Termux"));
        assertEquals("Shell command is empty.", new JSONObject(TermuxCommandBridge.run(app, " ", folder, 1000)).getString("stderr"));
        assertEquals("The selected project working directory is not accessible to Termux.", new JSONObject(
                TermuxCommandBridge.run(app, "ls", folder + "/missing", 1000)).getString("stderr"));
        // 70000 is above the highest TCP port, 65535.
        assertEquals("Invalid broker port.", new JSONObject(
                TermuxCommandBridge.startBroker(app, 70000, TOKEN, folder)).getString("stderr"));
        assertEquals("Invalid one-time broker credential.", new JSONObject(
                TermuxCommandBridge.startBroker(app, 8080, TOKEN.toUpperCase(), folder)).getString("stderr"));
        JSONObject missing = new JSONObject(TermuxCommandBridge.startBroker(app, 8080, TOKEN, folder + "/missing"));
        assertFalse(missing.getBoolean("ok"));
        assertEquals("The selected project working directory is not accessible to Dcode.", missing.getString("stderr"));
    }
}
