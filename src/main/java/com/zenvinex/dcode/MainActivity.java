/*
 * Builds the app's single screen in code: an update button and a voice button, a status line with
 * a sound-level bar, and a project area that shows either a folder chooser or the opened folder's
 * browser with a command row. A chosen document tree is kept as a persisted read/write grant plus
 * its URI in the "dcode" preferences. It is mapped to a real folder on primary shared storage so
 * the browser and Termux work on the same path. Commands and update downloads run on worker
 * threads and post their results back to the UI thread. Voice transcripts only fill the command
 * field, and a run that follows a transcript has its output spoken back.
 */
package com.zenvinex.dcode;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Dcode's start: the project folder, its browser, Termux commands, voice and updates. */
public class MainActivity extends Activity implements LocalVoiceChat.Listener {
    /**
     * The static clearCompletedUpdatePreferences opens the same preferences file by this name
     * without an activity.
     */
    private static final String PREFERENCES = "dcode";
    private static final String KEY_PROJECT_TREE = "project_tree_uri";
    private static final String KEY_UPDATE_APK_PATH = "update_apk_path";
    private static final String KEY_UPDATE_APK_VERSION = "update_apk_version_code";
    /**
     * The version and start time of the running download. showProgress passes them, with this
     * process's id, to UpdateProgressFile to find the partial file.
     */
    private static final String KEY_DOWNLOAD_VERSION = "update_download_version_code";
    private static final String KEY_DOWNLOAD_STARTED_AT = "update_download_started_at";
    private static final int REQUEST_PROJECT_TREE = 1;
    private static final int REQUEST_RECORD_AUDIO = 2;
    /**
     * TermuxCommandBridge.run waits at most this long for a command, 60 seconds.
     */
    private static final long COMMAND_TIMEOUT_MS = 60_000;
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Bound to the main looper, so showProgress, first posted from the download thread, updates
     * views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProjectWorkspaceManager workspace;
    private LocalVoiceChat voice;
    private LinearLayout project;
    private TextView status;
    private ProgressBar level;
    private Button mic;
    private EditText command;
    private TextView output;
    /**
     * True while listening or speaking; onMic then stops both instead of starting a new listen.
     */
    private boolean voiceBusy;
    /**
     * Set by onTranscript and cleared by the next runCommand, so only the run that follows a
     * transcript speaks its result.
     */
    private boolean commandFromTranscript;
    /**
     * Written by the update thread and read by showProgress on the UI thread, hence volatile. It
     * also makes checkForUpdate ignore taps during a download.
     */
    private volatile boolean downloading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workspace = new ProjectWorkspaceManager(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(this);
        Button update = new Button(this);
        update.setText("Check for update");
        update.setOnClickListener(v -> checkForUpdate());
        bar.addView(update);
        mic = new Button(this);
        mic.setText("Voice");
        mic.setContentDescription("Voice");
        mic.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mic, 0, 0, 0);
        mic.setOnClickListener(v -> onMic());
        bar.addView(mic);
        root.addView(bar);

        status = new TextView(this);
        root.addView(status);
        level = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        level.setMax(100);
        root.addView(level, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        project = new LinearLayout(this);
        project.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 with zero height gives the project area all the height left below the bar,
        // status and level.
        root.addView(project, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        voice = new LocalVoiceChat(this, this);
        voice.prepare();

        // A saved tree is reopened only while its read/write grant is still held; otherwise the
        // chooser is shown.
        Uri saved = savedTree();
        if (workspace.hasReadWriteTreePermission(saved)) openProject(saved);
        else showChooser();
    }

    @Override
    protected void onDestroy() {
        voice.close();
        super.onDestroy();
    }

    private SharedPreferences preferences() {
        return getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    }

    private Uri savedTree() {
        String value = preferences().getString(KEY_PROJECT_TREE, null);
        return value == null ? null : Uri.parse(value);
    }

    private void showChooser() {
        // A null command field marks that no project is open, which onTranscript checks.
        command = null;
        project.removeAllViews();
        Button choose = new Button(this);
        choose.setText("Choose project folder");
        choose.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_PROJECT_TREE));
        project.addView(choose);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PROJECT_TREE || resultCode != RESULT_OK || data == null) return;
        Uri tree = data.getData();
        try {
            // folderOf runs before the grant is persisted, so a folder on another volume is
            // refused with its message, and nothing is granted or saved.
            if (tree != null) folderOf(tree);
            workspace.persistTreePermission(tree, data.getFlags());
        } catch (IOException | IllegalArgumentException e) {
            status.setText(e.getMessage());
            return;
        }
        // The URI is stored only after both checks pass; onCreate reads it back on the next start.
        preferences().edit().putString(KEY_PROJECT_TREE, tree.toString()).apply();
        openProject(tree);
    }

    /** Maps a tree on primary shared storage ("primary:Some/Path") to its folder. */
    private static File folderOf(Uri tree) throws IOException {
        // Example: a tree id "primary:Projects/app" becomes Projects/app under the primary
        // external storage directory. An id naming any other volume throws before a path is built.
        String documentId = DocumentsContract.getTreeDocumentId(tree);
        // Only the device's primary shared storage has a path that the browser and Termux share.
        if (!documentId.startsWith("primary:")) {
            throw new IOException("Choose a folder on the device's primary shared storage.");
        }
        return new File(Environment.getExternalStorageDirectory(), documentId.substring("primary:".length()));
    }

    /**
     * Any failure while building the browser falls back to the chooser, with the error in the
     * status line.
     */
    private void openProject(Uri tree) {
        try {
            File folder = folderOf(tree);
            ProjectFileBrowserView browser = new ProjectFileBrowserView(this, folder);
            project.removeAllViews();
            Button close = new Button(this);
            close.setText("Close project");
            close.setOnClickListener(v -> closeProject(tree));
            project.addView(close);
            project.addView(browser, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            LinearLayout row = new LinearLayout(this);
            command = new EditText(this);
            command.setSingleLine(true);
            command.setHint("Command");
            row.addView(command, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            Button run = new Button(this);
            run.setText("Run");
            // Termux gets the real folder path as its working directory, not the content URI.
            run.setOnClickListener(v -> runCommand(folder.getPath()));
            row.addView(run);
            project.addView(row);
            output = new TextView(this);
            project.addView(output);
        } catch (Exception e) {
            status.setText("Could not open the project: " + e.getMessage());
            showChooser();
        }
    }

    private void closeProject(Uri tree) {
        // Both the grant and the saved URI must go, or onCreate would reopen the folder on the
        // next start.
        workspace.releaseTreePermission(tree);
        preferences().edit().remove(KEY_PROJECT_TREE).apply();
        showChooser();
    }

    private void runCommand(String folder) {
        // The text and the transcript flag are read on the UI thread before the worker starts, so
        // later edits don't change the running command.
        String text = command.getText().toString();
        boolean reply = commandFromTranscript;
        commandFromTranscript = false;
        output.setText("Running in Termux…");
        // The bridge blocks until Termux answers, so it runs off the UI thread.
        new Thread(() -> {
            String result = TermuxCommandBridge.run(this, text, folder, COMMAND_TIMEOUT_MS);
            runOnUiThread(() -> showCommandResult(result, reply));
        }).start();
    }

    private void showCommandResult(String result, boolean reply) {
        try {
            // The bridge answers with JSON holding exit_code, stdout and stderr. A missing key
            // shows as empty text or 0.
            JSONObject json = new JSONObject(result);
            String stdout = json.optString("stdout");
            String stderr = json.optString("stderr");
            // Example: exit 0 with stdout "x\n" and empty stderr shows "exit_code: 0", "stdout:",
            // "x", a blank line, then "stderr:".
            output.setText("exit_code: " + json.optInt("exit_code") + "\nstdout:\n" + stdout
                    + "\nstderr:\n" + stderr);
            if (reply) {
                // The button turns to Mute before speaking, so the reply can be cut short. stdout
                // is spoken when present, otherwise stderr.
                setVoiceBusy();
                voice.speak(stdout.isEmpty() ? stderr : stdout);
            }
        } catch (Exception e) {
            // Text that is not JSON is shown as it came back.
            output.setText(result);
        }
    }

    private void onMic() {
        // A tap while busy stops listening and speech together, because the button doesn't track
        // which of the two is running.
        if (voiceBusy) {
            voice.stopListening();
            voice.stopSpeech();
            setVoiceIdle();
        } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult, which listens only when access was
            // granted.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        } else {
            listen();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode == REQUEST_RECORD_AUDIO && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            listen();
        }
    }

    private void listen() {
        setVoiceBusy();
        voice.listenOnce();
    }

    /** While listening or speaking, the mic button is the Mute that the status texts speak of. */
    private void setVoiceBusy() {
        voiceBusy = true;
        mic.setText("Mute");
    }

    private void setVoiceIdle() {
        voiceBusy = false;
        mic.setText("Voice");
        level.setProgress(0);
    }

    @Override public void onStatus(String text) { status.setText(text); }

    /**
     * A transcript never runs by itself: it fills the command field and waits for Run. With no
     * project open, it is only echoed in the status line.
     */
    @Override public void onTranscript(String text) {
        setVoiceIdle();
        if (command == null) {
            status.setText("Open a project to run \"" + text + "\".");
            return;
        }
        command.setText(text);
        commandFromTranscript = true;
        status.setText("Tap Run to approve the command.");
    }

    /**
     * Any recognition error ends the busy state, so the next tap listens again.
     */
    @Override public void onRecognitionError(int speechError) {
        setVoiceIdle();
        status.setText("Speech recognition error " + speechError + ".");
    }

    @Override public void onSpeechCompleted() {
        setVoiceIdle();
        status.setText("The reply has ended.");
    }

    /**
     * The level maps linearly onto 0..100: -2 gives 0, 4 gives 6 × 100 / 12 = 50, and 10 gives
     * 100. Values outside are clamped, so 13 still shows 100.
     */
    @Override public void onAudioLevel(float rmsdB) {
        // rmsdB runs from about -2 to 10.
        level.setProgress((int) Math.max(0, Math.min(100, (rmsdB + 2f) * 100f / 12f)));
    }

    private void checkForUpdate() {
        if (downloading) return;
        status.setText("Checking for an update…");
        new Thread(this::update).start();
    }

    private void update() {
        File part = null;
        try {
            URL feedUrl = new URL(getString(R.string.update_feed_url));
            JSONObject feed;
            try (InputStream input = feedUrl.openStream()) {
                feed = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            }
            int versionCode = feed.getInt("versionCode");
            // The APK URL is resolved against the feed URL, so a relative value such as a bare
            // file name points next to the feed.
            URL apkUrl = new URL(feedUrl, feed.getString("url"));
            // Only a versionCode strictly higher than the installed one is downloaded.
            if (versionCode <= getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {
                showStatus("Dcode is up to date.");
                return;
            }
            // The version and start time are saved before the partial file exists, so showProgress
            // can find that file as soon as it runs.
            preferences().edit().putInt(KEY_DOWNLOAD_VERSION, versionCode)
                    .putLong(KEY_DOWNLOAD_STARTED_AT, System.currentTimeMillis()).apply();
            File cache = getCacheDir();
            // The partial file's name carries the version and process id and ends in .apk.part, so
            // an unfinished download never has the final APK name.
            part = File.createTempFile("dcode-beta-" + versionCode + "-" + Process.myPid() + "-",
                    ".apk.part", cache);
            // The flag is set before showProgress is posted, because showProgress stops
            // rescheduling once it reads false.
            downloading = true;
            handler.post(this::showProgress);
            try (InputStream input = apkUrl.openStream(); OutputStream output = new FileOutputStream(part)) {
                input.transferTo(output);
            }
            File apk = new File(cache, "dcode-beta-" + versionCode + ".apk");
            if (!part.renameTo(apk)) throw new IOException("Could not keep the downloaded update.");
            // The path is saved before installing, so clearCompletedUpdatePreferences can later
            // match it against the installed APK's path.
            preferences().edit().putString(KEY_UPDATE_APK_PATH, apk.getPath())
                    .putInt(KEY_UPDATE_APK_VERSION, versionCode).apply();
            UpdateApkCache.pruneUpdateApks(cache, apk.getPath());
            install(apk);
            showStatus("Installing Dcode " + versionCode + "…");
        } catch (Exception e) {
            // On any failure the partial file is removed. The status shows the exception's
            // message, or its class name when it has none.
            if (part != null) part.delete();
            showStatus("Update failed: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        } finally {
            // Cleared on every outcome, so the progress loop ends and a later check can start.
            downloading = false;
        }
    }

    private void showProgress() {
        // Polls every 500 ms and shows the partial file's size until downloading turns false.
        if (!downloading) return;
        SharedPreferences preferences = preferences();
        File part = UpdateProgressFile.findCurrentPartial(getCacheDir(),
                preferences.getInt(KEY_DOWNLOAD_VERSION, 0), Process.myPid(),
                preferences.getLong(KEY_DOWNLOAD_STARTED_AT, 0));
        if (part != null) status.setText("Downloading update: " + part.length() + " bytes received");
        handler.postDelayed(this::showProgress, PROGRESS_INTERVAL_MS);
    }

    private void install(File apk) throws IOException {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        // A full-install session receives the APK bytes; fsync flushes them before commit.
        int sessionId = installer.createSession(new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream input = new FileInputStream(apk);
                    OutputStream output = session.openWrite("dcode", 0, apk.length())) {
                input.transferTo(output);
                session.fsync(output);
            }
            // The sessionId serves as request code, so each session gets its own PendingIntent and
            // FLAG_UPDATE_CURRENT cannot replace another session's APK path.
            Intent result = new Intent(this, UpdateInstallReceiver.class)
                    .setAction(UpdateInstallReceiver.ACTION_INSTALL_STATUS)
                    .putExtra(UpdateInstallReceiver.EXTRA_APK_PATH, apk.getPath());
            // Mutable, so that the installer can fill in the status.
            PendingIntent statusBroadcast = PendingIntent.getBroadcast(this, sessionId, result,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(statusBroadcast.getIntentSender());
        }
    }

    private void showStatus(String text) {
        runOnUiThread(() -> status.setText(text));
    }

    /**
     * Forgets the saved update once the APK at installedApkPath has been installed; a newer
     * download saved since then stays.
     */
    static void clearCompletedUpdatePreferences(Context context, String installedApkPath) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (installedApkPath == null
                || !installedApkPath.equals(preferences.getString(KEY_UPDATE_APK_PATH, null))) {
            return;
        }
        // All four update keys are removed together, including the in-progress download record.
        preferences.edit().remove(KEY_UPDATE_APK_PATH).remove(KEY_UPDATE_APK_VERSION)
                .remove(KEY_DOWNLOAD_VERSION).remove(KEY_DOWNLOAD_STARTED_AT).apply();
    }
}
