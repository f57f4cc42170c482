/*
 * Stand-in for Termux (package com.termux), the other app that runs Dcode's commands. It is not
 * Termux: under Robolectric, startService only records intents, so this takes the recorded
 * RUN_COMMAND intents for com.termux.app.RunCommandService and does Termux's part on this machine.
 * Termux's prefix /data/data/com.termux/files maps to a local folder whose usr/bin holds this
 * machine's bash, timeout and python. A command with a result PendingIntent gets its "result"
 * Bundle posted to the main looper; one without (the helper) is left running until close().
 */
package termux;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class TermuxStandIn implements AutoCloseable {
    private static final String PREFIX = "/data/data/com.termux/files";
    private static final String SERVICE = "com.termux.app.RunCommandService";

    private final Application app;
    private final String files;
    private final List<Process> helpers = new ArrayList<>();
    private volatile boolean closed;

    private TermuxStandIn(Application app, File files) {
        this.app = app;
        this.files = files.getAbsolutePath();
    }

    /**
     * Makes com.termux installed with RUN_COMMAND granted, lays out its files under folder, and
     * starts serving the recorded RUN_COMMAND intents.
     */
    public static TermuxStandIn install(Application app, File folder) throws IOException, InterruptedException {
        PackageInfo termux = new PackageInfo();
        termux.packageName = "com.termux";
        termux.applicationInfo = new ApplicationInfo();
        termux.applicationInfo.packageName = "com.termux";
        shadowOf(app.getPackageManager()).installPackage(termux);
        shadowOf(app).grantPermissions("com.termux.permission.RUN_COMMAND");

        File bin = new File(folder, "usr/bin");
        Files.createDirectories(bin.toPath());
        Files.createDirectories(new File(folder, "home").toPath());
        link(bin, "bash", onPath("bash"));
        link(bin, "timeout", onPath("timeout"));
        Process python = new ProcessBuilder(onPath("python3"), "-c", "import sys; print(sys.executable)").start();
        link(bin, "python", new String(python.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
        python.waitFor();

        TermuxStandIn standIn = new TermuxStandIn(app, folder);
        Thread worker = new Thread(standIn::serve, "termux-stand-in");
        worker.setDaemon(true);
        worker.start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
        return standIn;
    }

    private void serve() {
        while (!closed) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            } else if (intent.getComponent() != null && SERVICE.equals(intent.getComponent().getClassName())) {
                Thread command = new Thread(() -> runCommand(intent), "termux-command");
                command.setDaemon(true);
                command.start();
            }
        }
    }

    /**
     * The RUN_COMMAND_BACKGROUND extra is ignored and every command runs headless as a process on
     * this machine, whereas Termux opens a terminal session for a command that is not marked
     * background.
     */
    private void runCommand(Intent intent) {
        PendingIntent callback = intent.getParcelableExtra("com.termux.RUN_COMMAND_PENDING_INTENT");
        Bundle result = new Bundle();
        result.putInt("err", -1);
        result.putString("errmsg", "");
        try {
            List<String> argv = new ArrayList<>();
            argv.add(map(intent.getStringExtra("com.termux.RUN_COMMAND_PATH")));
            String[] arguments = intent.getStringArrayExtra("com.termux.RUN_COMMAND_ARGUMENTS");
            if (arguments != null) for (String argument : arguments) argv.add(map(argument));
            ProcessBuilder builder = new ProcessBuilder(argv);
            String workdir = intent.getStringExtra("com.termux.RUN_COMMAND_WORKDIR");
            builder.directory(new File(map(workdir == null ? PREFIX + "/home" : workdir)));
            builder.environment().put("HOME", files + "/home");
            builder.environment().put("PREFIX", files + "/usr");
            builder.environment().put("PATH", files + "/usr/bin:" + System.getenv("PATH"));
            Process process = builder.start();
            String stdin = intent.getStringExtra("com.termux.RUN_COMMAND_STDIN");
            try (OutputStream input = process.getOutputStream()) {
                if (stdin != null) input.write(map(stdin).getBytes(StandardCharsets.UTF_8));
            }
            if (callback == null) {
                synchronized (helpers) { helpers.add(process); }
                if (closed) process.destroyForcibly();
                return;
            }
            CompletableFuture<String> stderr = CompletableFuture.supplyAsync(() -> text(process.getErrorStream()));
            result.putString("stdout", text(process.getInputStream()));
            result.putString("stderr", stderr.join());
            result.putInt("exitCode", process.waitFor());
        } catch (Exception e) {
            result.putInt("err", 1);
            result.putString("errmsg", String.valueOf(e.getMessage()));
        }
        if (callback == null) return;
        Intent fillIn = new Intent().putExtra("result", result);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                callback.send(app, 0, fillIn);
            } catch (PendingIntent.CanceledException ignored) {
                // The caller stopped waiting and cancelled it.
            }
        });
    }

    private String map(String value) {
        return value == null ? null : value.replace(PREFIX, files);
    }

    private static String text(InputStream stream) {
        try (InputStream input = stream) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static String onPath(String name) throws IOException {
        for (String directory : System.getenv("PATH").split(File.pathSeparator)) {
            File candidate = new File(directory, name);
            if (candidate.canExecute()) return candidate.getPath();
        }
        throw new IOException(name + " is not installed on this machine");
    }

    private static void link(File bin, String name, String target) throws IOException {
        File link = new File(bin, name);
        Files.deleteIfExists(link.toPath());
        Files.createSymbolicLink(link.toPath(), new File(target).toPath());
    }

    /** Stops the helpers that are still running. */
    @Override
    public void close() {
        closed = true;
        synchronized (helpers) {
            for (Process helper : helpers) helper.destroyForcibly();
            helpers.clear();
        }
    }
}
