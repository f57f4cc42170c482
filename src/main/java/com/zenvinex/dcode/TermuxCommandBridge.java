/*
 * Runs shell commands in the Termux app and can launch a Python helper there. Each command is sent
 * to Termux's command service with a one-shot PendingIntent, and the calling thread blocks until
 * TermuxCommandResultReceiver passes the reply to deliver() or a deadline expires. The waiting
 * caller and the receiver share a PendingResult through the PENDING map, keyed by an id taken from
 * NEXT_ID. Every public entry point returns a JSON string with exit_code, stdout and stderr rather
 * than throwing. startBroker calls runChecked twice, first to check Termux and then to install the
 * helper, before it starts the helper without waiting for any reply.
 */
package com.zenvinex.dcode;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/** Runs approved commands in Termux through Termux's RUN_COMMAND intent. */
public final class TermuxCommandBridge {
    /**
     * The callback intent carries this action, and deliver() reads the reply bundle stored under
     * RESULT_BUNDLE.
     */
    static final String RESULT_ACTION = "com.zenvinex.dcode.TERMUX_COMMAND_RESULT";
    static final String RESULT_BUNDLE = "result";

    private static final String TERMUX_PACKAGE = "com.termux";
    private static final String RUN_COMMAND_SERVICE = "com.termux.app.RunCommandService";
    private static final String RUN_COMMAND_ACTION = "com.termux.RUN_COMMAND";
    private static final String RUN_COMMAND_STDIN = "com.termux.RUN_COMMAND_STDIN";
    private static final String TERMUX_BASH = "/data/data/com.termux/files/usr/bin/bash";
    private static final String TERMUX_TIMEOUT = "/data/data/com.termux/files/usr/bin/timeout";
    private static final String TERMUX_PYTHON = "/data/data/com.termux/files/usr/bin/python";
    private static final String TERMUX_BROKER =
            "/data/data/com.termux/files/home/.local/share/dcode/dcode_termux_broker.py";
    /**
     * Ids start at 1, so the -1 default that deliver() reads from an intent with no id never
     * matches a pending entry.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    /**
     * Holds the calls that are still waiting. The caller's thread adds and removes entries, and
     * deliver() on the receiver's thread looks them up, which is why the map is concurrent.
     */
    private static final ConcurrentHashMap<Integer, PendingResult> PENDING =
            new ConcurrentHashMap<>();

    private TermuxCommandBridge() {}

    /**
     * Blocks until Termux replies or the timeout passes. Any exception becomes exit_code -1 with
     * the message in stderr, or the exception's simple class name when the message is null.
     */
    public static String run(
            Context context, String command, String workingDirectory, long timeoutMs) {
        try {
            return runChecked(context, command, workingDirectory, timeoutMs).toString();
        } catch (Exception error) {
            return result(-1, "", error.getMessage() == null
                    ? error.getClass().getSimpleName()
                    : error.getMessage()).toString();
        }
    }

    public static String startBroker(
            Context context, int port, String token, String workingDirectory) {
        try {
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("Invalid broker port.");
            }
            // The token must be exactly 64 lowercase hex characters. Uppercase or any other length
            // is rejected.
            if (token == null || !token.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Invalid one-time broker credential.");
            }
            if (workingDirectory == null
                    || !new File(workingDirectory).isDirectory()) {
                throw new IllegalArgumentException(
                        "The selected project working directory is not accessible to Dcode.");
            }
            // Every path is shell-quoted, and the && chain makes the check fail as soon as Python
            // is not executable or the folder lacks read, write or search access.
            String preflight = "test -x " + shellQuote(TERMUX_PYTHON)
                    + " && test -r " + shellQuote(workingDirectory)
                    + " && test -w " + shellQuote(workingDirectory)
                    + " && test -x " + shellQuote(workingDirectory);
            JSONObject ready = runChecked(context, preflight, workingDirectory, 15_000);
            if (ready.optInt("exit_code", -1) != 0) {
                throw new IllegalStateException(
                        "Termux needs Python (`pkg install python`) and read/write access "
                                + "to the selected Project folder (run `termux-setup-storage` "
                                + "and grant storage access).");
            }
            // Copies the bundled helper script into memory 8 KB at a time, because the installer
            // below must embed the whole file in one command.
            byte[] source;
            try (InputStream input = context.getAssets().open("dcode_termux_broker.py");
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) != -1;) {
                    output.write(buffer, 0, count);
                }
                source = output.toByteArray();
            }
            // NO_WRAP keeps the Base64 text on one line, so it passes as a single quoted printf
            // argument and base64 -d inside Termux turns it back into the original bytes.
            String encoded = Base64.encodeToString(source, Base64.NO_WRAP);
            String brokerPath = shellQuote(TERMUX_BROKER);
            String installer = "mkdir -p \"$HOME/.local/share/dcode\" && "
                    + "printf '%s' " + shellQuote(encoded)
                    + " | base64 -d > " + brokerPath
                    + " && chmod 700 " + brokerPath;
            JSONObject installed =
                    runChecked(context, installer, workingDirectory, 30_000);
            if (installed.optInt("exit_code", -1) != 0) {
                String detail = installed.optString("stderr", "");
                throw new IllegalStateException(
                        "Could not install the Termux helper. Check Termux storage access "
                                + "and run `pkg install python`. " + detail);
            }
            // The startup settings go to the helper as one JSON line on stdin. The token therefore
            // never appears in the helper's argument list.
            JSONObject startup = new JSONObject();
            startup.put("host", "127.0.0.1");
            startup.put("port", port);
            startup.put("token", token);
            startup.put("workspace", workingDirectory);
            Intent run = new Intent(RUN_COMMAND_ACTION);
            run.setClassName(TERMUX_PACKAGE, RUN_COMMAND_SERVICE);
            run.putExtra("com.termux.RUN_COMMAND_PATH", TERMUX_PYTHON);
            run.putExtra("com.termux.RUN_COMMAND_ARGUMENTS", new String[]{TERMUX_BROKER});
            run.putExtra("com.termux.RUN_COMMAND_WORKDIR", workingDirectory);
            run.putExtra(RUN_COMMAND_STDIN, startup.toString() + "\n");
            // No PendingIntent is attached here, so nothing waits for the helper to exit.
            run.putExtra("com.termux.RUN_COMMAND_BACKGROUND", true);
            run.putExtra("com.termux.RUN_COMMAND_LABEL", "Dcode local process helper");
            run.putExtra("com.termux.RUN_COMMAND_DESCRIPTION",
                    "Starts Dcode's authenticated local helper for approved Project "
                            + "processes, LSP, and MCP.");
            context.startService(run);
            // ok true only means the start request was handed to Android. It does not confirm that
            // the helper is running or listening.
            JSONObject response = result(0, "", "");
            response.put("ok", true);
            return response.toString();
        } catch (Exception error) {
            // Failures get the same shape as run(), plus ok false, so callers can test one flag.
            JSONObject response = result(-1, "", error.getMessage() == null
                    ? error.getClass().getSimpleName() : error.getMessage());
            try {
                response.put("ok", false);
            } catch (Exception ignored) {
            }
            return response.toString();
        }
    }

    /**
     * Throws for bad input or a missing Termux setup. For a command that was started it returns a
     * result object, with exit_code 124 when no reply arrives in time.
     */
    private static JSONObject runChecked(
            Context context, String command, String workingDirectory, long timeoutMs)
            throws Exception {
            if (command == null || command.trim().isEmpty()) {
                throw new IllegalArgumentException("Shell command is empty.");
            }
            if (workingDirectory == null
                    || !new File(workingDirectory).isDirectory()) {
                throw new IllegalArgumentException(
                        "The selected project working directory is not accessible to Termux.");
            }
            try {
                context.getPackageManager().getPackageInfo(TERMUX_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException error) {
                throw new IllegalStateException(
                        "Install the official Termux app (package com.termux) "
                                + "and complete Termux shell setup.");
            }
            // Below Android M this check always fails, because checkSelfPermission only exists
            // from that level on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || context.checkSelfPermission(
                    "com.termux.permission.RUN_COMMAND")
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException(
                        "Allow Dcode to run commands in Termux from Dcode App info → "
                                + "Permissions → Additional permissions.");
            }

            // The entry is registered before the command starts, so a reply that arrives early
            // still finds its waiter.
            final int id = NEXT_ID.getAndIncrement();
            final PendingResult pending = new PendingResult();
            PENDING.put(id, pending);
            Intent callback = new Intent(context, TermuxCommandResultReceiver.class)
                    .setAction(RESULT_ACTION)
                    .putExtra("execution_id", id);
            int pendingFlags = PendingIntent.FLAG_ONE_SHOT;
            // From Android S a PendingIntent must be declared mutable or immutable, and it must be
            // mutable here so Termux can add its result bundle when it sends it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingFlags |= PendingIntent.FLAG_MUTABLE;
            }
            // The id doubles as the request code, so calls running at the same time get separate
            // PendingIntents rather than sharing one.
            PendingIntent resultIntent =
                    PendingIntent.getBroadcast(context, id, callback, pendingFlags);

            // The timeout is clamped to 1 s through 30 min and then rounded up to whole seconds.
            // For example, 2500 ms becomes 3s, 200 ms becomes 1s, and 3,600,000 ms becomes 1800s.
            long boundedTimeout = Math.max(1_000L, Math.min(timeoutMs, 1_800_000L));
            long seconds = Math.max(1L, (boundedTimeout + 999L) / 1000L);
            // timeout sends TERM after the limit and KILL 5 s later. The user command is quoted
            // once, so it reaches the inner bash -c as a single argument. For example, it's
            // becomes 'it'\''s'.
            String wrapped = TERMUX_TIMEOUT + " --signal=TERM --kill-after=5s "
                    + seconds + "s " + TERMUX_BASH + " -c "
                    + shellQuote(command);
            Intent run = new Intent(RUN_COMMAND_ACTION);
            run.setClassName(TERMUX_PACKAGE, RUN_COMMAND_SERVICE);
            run.putExtra("com.termux.RUN_COMMAND_PATH", TERMUX_BASH);
            run.putExtra("com.termux.RUN_COMMAND_ARGUMENTS", new String[]{"-c", wrapped});
            run.putExtra("com.termux.RUN_COMMAND_WORKDIR", workingDirectory);
            run.putExtra("com.termux.RUN_COMMAND_BACKGROUND", true);
            run.putExtra("com.termux.RUN_COMMAND_LABEL", "Dcode project command");
            run.putExtra("com.termux.RUN_COMMAND_DESCRIPTION",
                    "Runs a command approved in Dcode with the selected project as its working directory.");
            run.putExtra("com.termux.RUN_COMMAND_PENDING_INTENT", resultIntent);
            // If the service cannot start, the entry and the PendingIntent are released at once,
            // because no reply will ever arrive to free them.
            try {
                context.startService(run);
            } catch (Exception error) {
                PENDING.remove(id);
                resultIntent.cancel();
                throw new IllegalStateException(
                        "Termux could not start the command. Check RUN_COMMAND "
                                + "permission and allow-external-apps in Termux settings.",
                        error);
            }

            boolean completed;
            try {
                // The wait allows 15 s beyond the shell timeout, which gives the timeout's own
                // kill and the result broadcast time to arrive first.
                completed = pending.latch.await(
                        boundedTimeout + 15_000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag so that callers further up the stack can still see
                // the interruption.
                Thread.currentThread().interrupt();
                PENDING.remove(id);
                throw new IllegalStateException(
                        "Interrupted while waiting for Termux.", interrupted);
            }
            // Removing the entry makes a late reply a no-op in deliver(), and cancelling the
            // PendingIntent stops Termux from sending it.
            PENDING.remove(id);
            resultIntent.cancel();
            if (!completed) {
                // Uses 124, the exit status that the timeout utility reports for a command it
                // stopped.
                return result(124, "",
                        "Termux command exceeded its time limit.");
            }
            return pending.result == null
                    ? result(-1, "", "Termux returned no command result.")
                    : pending.result;
    }

    /**
     * Runs on the receiver's thread. Replies with no intent or an unknown id, such as late replies
     * after a timeout, are dropped.
     */
    static void deliver(Intent intent) {
        if (intent == null) {
            return;
        }
        int id = intent.getIntExtra("execution_id", -1);
        PendingResult pending = PENDING.get(id);
        if (pending == null) {
            return;
        }
        // The finally block runs even after the early returns below, so the waiting thread is
        // always released once an entry has been found.
        try {
            Bundle bundle = intent.getBundleExtra(RESULT_BUNDLE);
            if (bundle == null) {
                pending.result = result(-1, "",
                        "Termux returned no result bundle. Check allow-external-apps "
                                + "and update Termux.");
                return;
            }
            int internalError = bundle.getInt("err", -1);
            String internalMessage = bundle.getString("errmsg", "");
            // Only the value -1 counts as success here. Any other err value, including a missing
            // key, which still reads as -1, follows the rule as written.
            if (internalError != -1) {
                pending.result = result(-1, "", "Termux error: "
                        + (internalMessage == null || internalMessage.isEmpty()
                        ? "command service failed" : internalMessage));
                return;
            }
            int exitCode = bundle.getInt("exitCode", -1);
            String stdout = bundle.getString("stdout", "");
            String stderr = bundle.getString("stderr", "");
            pending.result = result(
                    exitCode,
                    stdout == null ? "" : stdout,
                    stderr == null ? "" : stderr);
        } catch (Exception error) {
            pending.result = result(-1, "",
                    "Could not read Termux command result: " + error.getMessage());
        } finally {
            pending.latch.countDown();
        }
    }

    /**
     * Null strings become "". The put calls throw only for invalid numbers, which cannot happen
     * with int and String values, so the error is swallowed.
     */
    private static JSONObject result(int exitCode, String stdout, String stderr) {
        JSONObject value = new JSONObject();
        try {
            value.put("exit_code", exitCode);
            value.put("stdout", stdout == null ? "" : stdout);
            value.put("stderr", stderr == null ? "" : stderr);
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close the quote,
     * add an escaped quote, reopen). The shell then reads the whole value as one literal word.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Shared between one waiting caller and the receiver. The latch counts down only once, and
     * result is set before countDown in deliver().
     */
    private static final class PendingResult {
        volatile JSONObject result;
        final CountDownLatch latch = new CountDownLatch(1);
    }
}
