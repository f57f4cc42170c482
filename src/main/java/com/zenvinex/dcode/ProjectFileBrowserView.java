/*
 * Shows a folder listing confined to one project directory and lets the user move through it by
 * breadcrumbs, row taps and a Back button. Dialogs let the user create, rename, delete and edit
 * entries. The mutable field current holds the folder being shown; every navigation action sets it
 * and calls refresh, which rebuilds the breadcrumb bar, the sorted listing and the status line.
 * Paths from the user or the disk pass through safe before use, which keeps them under the
 * canonical root and rejects symbolic links. Text files of at most 1 MiB with no zero byte that
 * decode as strict UTF-8 open in an editor. Saving checks the disk bytes against those read at
 * open, writes a temp file and renames it over the original.
 */
package com.zenvinex.dcode;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.system.Os;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class ProjectFileBrowserView extends LinearLayout {
    /**
     * Cap of 1 << 20 = 1,048,576 bytes, applied to the size check in inspect, to every read in
     * readBounded and to the encoded size of saved text.
     */
    private static final int MAX_TEXT_BYTES = 1 << 20;
    /**
     * Canonical project directory fixed at construction; safe compares every resolved path against
     * it as a prefix.
     */
    private final File root;
    /**
     * Folder currently listed; refresh re-validates it on every call and steps up to its parent if
     * it is no longer a directory.
     */
    private File current;
    private final LinearLayout breadcrumb;
    private final LinearLayout listing;
    private final TextView status;

    public ProjectFileBrowserView(Context context, File projectRoot) throws IOException {
        super(context);
        if (projectRoot == null) throw new IllegalArgumentException("Project root is required");
        // Canonicalizing here resolves links and relative segments in the root itself, so the
        // startsWith checks in safe compare against a real, comparable path.
        root = projectRoot.getCanonicalFile();
        if (!root.isDirectory()) throw new IllegalArgumentException("Project root must be an existing directory");
        current = root;
        setOrientation(VERTICAL);
        setPadding(dp(8), dp(6), dp(8), dp(6));

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(VERTICAL);
        // Two rows of two equally weighted buttons; both creation prompts share one method and
        // differ only by the directory flag.
        addActionRow(actions, "Back", this::goBack, "New file", () -> promptCreate(false));
        addActionRow(actions, "New folder", () -> promptCreate(true), "Refresh", this::refresh);
        addView(actions, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        breadcrumb = new LinearLayout(context);
        breadcrumb.setOrientation(HORIZONTAL);
        HorizontalScrollView crumbScroller = new HorizontalScrollView(context);
        crumbScroller.setHorizontalScrollBarEnabled(true);
        crumbScroller.addView(breadcrumb);
        addView(crumbScroller, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));

        status = new TextView(context);
        status.setTextSize(13);
        addView(status, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scroller = new ScrollView(context);
        listing = new LinearLayout(context);
        listing.setOrientation(VERTICAL);
        scroller.addView(listing);
        // Zero height with weight 1 gives the listing all the vertical space left after the action
        // rows, breadcrumbs and status line.
        addView(scroller, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // Runs only after breadcrumb, listing and status are assigned, because refresh writes to
        // all three.
        refresh();
    }

    public void refresh() {
        try {
            // Re-validating catches a folder that was removed or turned into a link since it was
            // set; a rejection lands in the catch and only shows an error.
            current = safe(current);
            // If current is now a file or missing, fall back to its parent, or to root when it has
            // none.
            if (!current.isDirectory()) current = current.getParentFile() == null ? root : current.getParentFile();
            renderBreadcrumbs();
            listing.removeAllViews();
            File[] children = current.listFiles();
            // listFiles returns null when the folder cannot be read or is no longer a directory.
            if (children == null) throw new IOException("Unable to list this folder");
            // Folders sort first because false orders before true, then names compare ignoring
            // case; e.g. a.txt, src/, Build.gradle becomes src/, a.txt, Build.gradle.
            Arrays.sort(children, Comparator.comparing((File f) -> !f.isDirectory())
                    .thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER));
            for (File raw : children) {
                File child;
                // Entries that fail the safe check, such as symbolic links, are left out of the
                // listing instead of aborting the whole refresh.
                try { child = safe(raw); } catch (IOException ignored) { continue; }
                addEntry(child);
            }
            // Status shows the folder path only on success; showError overwrites it with the
            // failure message.
            status.setText(current.getAbsolutePath());
        } catch (Exception e) { showError("Refresh failed", e); }
    }

    /**
     * Resolves a path relative to root, moves the listing to the file's folder and then opens it
     * as a tap would; empty, escaping, linked or non-regular targets throw IOException to the
     * caller.
     */
    public void openRelativeFile(String relativePath) throws IOException {
        if (relativePath == null || relativePath.trim().isEmpty()) {
            throw new IOException("Search result path is empty.");
        }
        File target = safe(new File(root, relativePath));
        if (!target.isFile()) throw new IOException("Search result is no longer a regular file.");
        current = target.getParentFile() == null ? root : target.getParentFile();
        refresh();
        inspect(target);
    }

    private void addEntry(File file) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);

        TextView name = new TextView(getContext());
        // Folder rows get an arrow prefix; the click on the name opens folders in place and sends
        // files to inspect.
        name.setText((file.isDirectory() ? "▸  " : "") + file.getName());
        name.setTextSize(16);
        name.setGravity(Gravity.CENTER_VERTICAL);
        name.setPadding(dp(8), 0, dp(4), 0);
        name.setMinHeight(dp(52));
        row.addView(name, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        name.setOnClickListener(v -> {
            if (file.isDirectory()) { current = file; refresh(); }
            else inspect(file);
        });

        Button menu = button("⋮");
        menu.setContentDescription("Actions for " + file.getName());
        menu.setOnClickListener(v -> showFileActions(file));
        row.addView(menu, new LayoutParams(dp(52), dp(52)));
        listing.addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView meta = new TextView(getContext());
        // Size and extension hint only; whether inspect offers editing depends on the file's
        // content, not on this label.
        meta.setText(file.isDirectory() ? "Folder"
                : file.length() + " bytes  ·  " + (isTextName(file.getName()) ? "text candidate"
                : "file details available"));
        meta.setTextSize(12);
        meta.setPadding(dp(16), 0, dp(8), dp(6));
        listing.addView(meta);
    }

    /**
     * Rebuilds the crumb bar as Project plus one button per segment of current relative to root;
     * e.g. current root/app/src gives Project, app, src, where src targets root/app/src.
     */
    private void renderBreadcrumbs() throws IOException {
        breadcrumb.removeAllViews();
        Button rootButton = button("Project");
        rootButton.setSingleLine(true);
        rootButton.setMaxWidth(dp(176));
        rootButton.setOnClickListener(v -> { current = root; refresh(); });
        breadcrumb.addView(rootButton);

        File cursor = root;
        // At root the relative path is empty, and "".split would yield one empty segment, so an
        // empty array is used instead.
        for (String part : relativePath(current).isEmpty() ? new String[0] : relativePath(current).split("/")) {
            cursor = new File(cursor, part).getCanonicalFile();
            // Effectively final copy so each crumb's listener keeps its own folder rather than the
            // last value of cursor.
            File target = cursor;
            Button crumb = button(part);
            crumb.setSingleLine(true);
            crumb.setMaxWidth(dp(176));
            crumb.setOnClickListener(v -> { current = target; refresh(); });
            breadcrumb.addView(crumb);
        }
    }

    /**
     * Does nothing at root; otherwise the parent stays inside root because current is always a
     * canonical descendant of it.
     */
    private void goBack() { if (!current.equals(root)) { current = current.getParentFile(); refresh(); } }

    private void showFileActions(File file) {
        String[] actions = file.isDirectory()
                ? new String[]{"Open", "Rename", "Delete"}
                : new String[]{"Open / inspect", "Rename", "Delete"};
        new AlertDialog.Builder(getContext()).setTitle(file.getName()).setItems(actions, (d, which) -> {
            // The index matches the order of actions: 0 opens or inspects, 1 renames, anything
            // else deletes.
            if (which == 0) { if (file.isDirectory()) { current = file; refresh(); } else inspect(file); }
            else if (which == 1) promptRename(file);
            else confirmDelete(file);
        }).show();
    }

    private void inspect(File file) {
        try {
            // Re-validated because the entry may have been replaced or removed since the listing
            // was built.
            file = safe(file);
            if (!file.isFile()) throw new IOException("Not a regular file");
            long size = file.length();
            // Early size check avoids reading a large file; readBounded still enforces the cap if
            // the file grows between the two steps.
            if (size > MAX_TEXT_BYTES) {
                showDetails(file, "File exceeds 1 MiB; text preview/editing is unavailable.\nSize: " + size + " bytes");
                return;
            }
            byte[] bytes = readBounded(file);
            // Any zero byte anywhere classifies the file as non-text and it gets the details
            // dialog instead of the editor.
            if (containsBinary(bytes)) {
                showDetails(file, "Non-text file\nSize: " + size + " bytes\nLast modified: " + file.lastModified());
                return;
            }
            String text;
            try {
                // REPORT makes invalid sequences throw instead of becoming replacement characters,
                // so the editor never shows text that would save back to different bytes.
                text = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException e) {
                showDetails(file, "File is not valid UTF-8 text; editing is disabled to avoid changing its bytes.\nSize: "
                        + size + " bytes");
                return;
            }
            // The raw bytes travel with the editor so saveText can tell whether the file changed
            // on disk meanwhile.
            showEditor(file, text, bytes);
        } catch (Exception e) { showError("Unable to open file", e); }
    }

    private void showEditor(File file, String initialText, byte[] originalBytes) {
        EditText editor = new EditText(getContext());
        editor.setText(initialText);
        editor.setGravity(Gravity.TOP | Gravity.START);
        editor.setTypeface(Typeface.MONOSPACE);
        editor.setTextSize(14);
        editor.setMinLines(10);
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        ScrollView scroller = new ScrollView(getContext());
        scroller.addView(editor);
        // Buttons are created with null listeners; Save and Details get custom listeners below so
        // they do not close the dialog.
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(file.getName()).setView(scroller)
                .setPositiveButton("Save", null)
                .setNeutralButton("Details", null)
                .setNegativeButton("Close", null).create();
        // Replace the default click handler so the dialog stays open when saving fails.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    // Dismiss only on success; on failure saveText has already shown the error and
                    // the edits stay in the dialog.
                    if (saveText(file, editor.getText().toString(), originalBytes)) dialog.dismiss();
                }));
        // AlertDialog buttons only exist once show has run, which is why the Details listener is
        // attached after this call.
        dialog.show();
        // Details opens over the editor; the default handler would dismiss it and lose the edits.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setOnClickListener(v -> showDetails(file, file.length() + " bytes\nLast modified: " + file.lastModified()));
    }

    /**
     * Returns true after the file is replaced and the listing refreshed, false after showing an
     * error; the original file is kept whenever a check fails.
     */
    private boolean saveText(File file, String text, byte[] originalBytes) {
        File temp = null;
        try {
            file = safe(file);
            // Compares the disk contents with the bytes read at open; any difference aborts before
            // anything is written.
            byte[] currentBytes = readBounded(file);
            if (!Arrays.equals(currentBytes, originalBytes)) {
                throw new IOException("File changed on disk since it was opened. Your edits were not saved; close and reopen the file to review the latest version.");
            }
            // Masking with 07777 keeps only permission bits, which are copied to the temp file so
            // the replacement keeps the original mode.
            int mode = Os.stat(file.getPath()).st_mode & 07777;
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            // Checked on encoded size; e.g. 600,000 two-byte characters encode to 1,200,000 bytes
            // and are rejected.
            if (bytes.length > MAX_TEXT_BYTES) throw new IOException("Text files are limited to 1 MiB.");
            // Temp file sits in the same folder so the rename stays within one filesystem.
            temp = File.createTempFile(".dcode-", ".tmp", file.getParentFile());
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(bytes);
                // sync forces the new bytes to storage before the rename makes them the real file.
                output.getFD().sync();
            }
            Os.chmod(temp.getPath(), mode);
            // Second comparison shrinks the window between the first check and the replacement.
            if (!Arrays.equals(readBounded(file), originalBytes)) {
                throw new IOException("File changed on disk since it was opened. Your edits were not saved; close and reopen the file to review the latest version.");
            }
            // If a direct rename over the file fails, the original is moved aside to a backup name
            // and the rename is retried.
            if (!temp.renameTo(file)) {
                File backup = new File(file.getParentFile(), file.getName() + ".dcode-backup");
                // An existing backup name aborts the save so no unrelated file is overwritten.
                if (backup.exists() || !file.renameTo(backup)) throw new IOException("Could not safely replace the file.");
                if (!temp.renameTo(file)) { backup.renameTo(file); throw new IOException("Save failed; original file restored where possible."); }
                // The backup is only cleanup once the new file is in place, so a failed delete is
                // deferred rather than reported.
                if (!backup.delete()) backup.deleteOnExit();
            }
            refresh();
            return true;
        } catch (Exception e) { showError("Save failed", e); return false; }
        finally { if (temp != null && temp.exists()) temp.delete(); }
    }

    /**
     * Shows a name prompt and creates an empty file or folder in current; a new file opens
     * straight in the editor, since an empty file decodes to empty text.
     */
    private void promptCreate(boolean directory) {
        EditText name = singleLineInput(directory ? "Folder name" : "File name");
        new AlertDialog.Builder(getContext()).setTitle(directory ? "Create folder" : "Create file").setView(name)
                .setPositiveButton("Create", (d, w) -> {
                    try {
                        // safeChild rejects empty names, dot names, separators and NUL before
                        // resolving inside current.
                        File target = safeChild(current, name.getText().toString());
                        if (target.exists()) throw new IOException("An item with that name already exists.");
                        // createNewFile also returns false if the name appeared after the exists
                        // check, which is reported as a failure.
                        boolean created = directory ? target.mkdir() : target.createNewFile();
                        if (!created) throw new IOException("Could not create item.");
                        refresh();
                        if (!directory) inspect(target);
                    } catch (Exception e) { showError("Create failed", e); }
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Prompt is prefilled with the current name and the new name must stay in the same folder.
     */
    private void promptRename(File file) {
        EditText name = singleLineInput(file.getName());
        new AlertDialog.Builder(getContext()).setTitle("Rename").setView(name)
                .setPositiveButton("Rename", (d, w) -> {
                    try {
                        File target = safeChild(file.getParentFile(), name.getText().toString());
                        // Submitting the unchanged name is a silent no-op rather than an "already
                        // exists" error.
                        if (target.equals(file)) return;
                        if (target.exists()) throw new IOException("An item with that name already exists.");
                        if (!file.renameTo(target)) throw new IOException("Rename failed.");
                        refresh();
                    } catch (Exception e) { showError("Rename failed", e); }
                }).setNegativeButton("Cancel", null).show();
    }

    private void confirmDelete(File file) {
        new AlertDialog.Builder(getContext()).setTitle("Delete " + file.getName() + "?")
                .setMessage("This permanently deletes this item. Folders must be empty; deletion is not recursive.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (d, w) -> {
                    try {
                        File target = safe(file);
                        // Only empty folders can be deleted; a folder whose list call returns null
                        // falls through to delete.
                        if (target.isDirectory() && target.list() != null && target.list().length > 0) {
                            throw new IOException("Folder is not empty; recursive deletion is not supported.");
                        }
                        if (!target.delete()) throw new IOException("Delete failed.");
                        refresh();
                    } catch (Exception e) { showError("Delete failed", e); }
                }).show();
    }

    /**
     * Message dialog used for files that cannot be edited, offering rename and delete alongside
     * OK.
     */
    private void showDetails(File file, String details) {
        new AlertDialog.Builder(getContext()).setTitle(file.getName()).setMessage(details).setPositiveButton("OK", null)
                .setNeutralButton("Rename", (d, w) -> promptRename(file))
                .setNegativeButton("Delete", (d, w) -> confirmDelete(file)).show();
    }

    private EditText singleLineInput(String value) {
        EditText input = new EditText(getContext());
        input.setSingleLine(true);
        input.setText(value);
        input.setPadding(dp(16), dp(10), dp(16), dp(10));
        return input;
    }

    /**
     * Accepts only a single path component; e.g. "a/b", "..", and "x\\y" all throw before any file
     * is touched.
     */
    private File safeChild(File parent, String name) throws IOException {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.contains("/") || name.contains("\\") || name.indexOf('\0') >= 0) {
            throw new IOException("Enter a simple, valid file name.");
        }
        return safe(new File(parent, name));
    }

    // Resolves a path inside the project root, rejecting "..", symbolic links and anything outside the root.
    private File safe(File candidate) throws IOException {
        Path rootPath = root.toPath();
        Path absolute = candidate.getAbsoluteFile().toPath();
        for (Path element : absolute) {
            // Raw ".." components are refused outright, so root/app/../x fails here even though it
            // would normalize inside root.
            if ("..".equals(element.toString())) throw new IOException("Path escapes the project folder.");
        }
        Path normalized = absolute.normalize();
        if (!normalized.startsWith(rootPath)) throw new IOException("Path escapes the project folder.");
        Path walking = rootPath;
        // Walks from root one component at a time toward the target, so a link at any level below
        // root, including the final entry, is caught.
        for (Path element : rootPath.relativize(normalized)) {
            walking = walking.resolve(element);
            if (Files.isSymbolicLink(walking)) throw new IOException("Symbolic links are not supported.");
        }
        // Canonicalizing and re-checking the prefix is the last guard on the resolved result.
        File canonical = normalized.toFile().getCanonicalFile();
        if (!canonical.toPath().startsWith(rootPath)) throw new IOException("Path escapes the project folder.");
        return canonical;
    }

    /**
     * Returns the path below root with forward slashes; e.g. root /data/p and file /data/p/app/src
     * give "app/src", the +1 skipping the separator.
     */
    private String relativePath(File file) throws IOException {
        file = safe(file);
        if (file.equals(root)) return "";
        return file.getPath().substring(root.getPath().length() + 1).replace(File.separatorChar, '/');
    }

    /**
     * Reads the whole file in 8 KiB chunks and throws as soon as the total would pass the cap, so
     * large files are never fully buffered.
     */
    private static byte[] readBounded(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before writing; e.g. 1,045,000 bytes already read plus an 8,192-byte
                // chunk exceeds 1,048,576 and throws.
                if (output.size() + read > MAX_TEXT_BYTES) throw new IOException("File exceeds 1 MiB.");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static boolean containsBinary(byte[] bytes) {
        for (byte value : bytes) if (value == 0) return true;
        return false;
    }

    /**
     * Lower-cases with Locale.ROOT so the suffix match does not depend on the device language; it
     * only affects the row label.
     */
    private static boolean isTextName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".txt") || lower.endsWith(".md") || lower.endsWith(".json")
                || lower.endsWith(".java") || lower.endsWith(".xml") || lower.endsWith(".html")
                || lower.endsWith(".css") || lower.endsWith(".js") || lower.endsWith(".py")
                || lower.endsWith(".yml") || lower.endsWith(".yaml");
    }

    /**
     * Shared button style: both the TextView and View minimum sizes are set to 52dp, and text
     * wraps to two lines before ellipsizing.
     */
    private Button button(String text) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setContentDescription(text);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setMaxLines(2);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setPadding(dp(8), dp(8), dp(8), dp(8));
        button.setMinHeight(dp(52));
        button.setMinimumHeight(dp(52));
        button.setMinWidth(dp(52));
        button.setMinimumWidth(dp(52));
        return button;
    }

    /**
     * Weight 1 with zero width makes the buttons in a row split its width equally.
     */
    private void addAction(LinearLayout parent, String text, Runnable action) {
        Button button = button(text);
        button.setOnClickListener(v -> action.run());
        parent.addView(button, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    private void addActionRow(LinearLayout parent, String first, Runnable firstAction,
                              String second, Runnable secondAction) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        addAction(row, first, firstAction);
        addAction(row, second, secondAction);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(4);
        parent.addView(row, params);
    }

    /**
     * Converts dp to pixels with rounding; e.g. density 2.75 turns 52 into 143 + 0.5, which
     * truncates to 143.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Falls back to the exception's class name when it has no message, and reports in both the
     * status line and a dialog.
     */
    private void showError(String action, Exception e) {
        String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        status.setText(action + ": " + message);
        new AlertDialog.Builder(getContext()).setTitle(action).setMessage(message).setPositiveButton("OK", null).show();
    }
}
