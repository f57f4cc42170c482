/*
 * Runs MainActivity under Robolectric against the folder from Screen.projectFolder and checks the
 * browser through visible texts and dialogs. It covers persisting and releasing the tree grant,
 * refusing bad trees, listing order and navigation, creating, editing, renaming and deleting
 * entries, refusing some file types, and opening by relative path. Helpers write and read files
 * directly in the folder, so each test can compare the disk with the screen.
 */
package com.zenvinex.dcode;

import static com.zenvinex.dcode.Screen.click;
import static com.zenvinex.dcode.Screen.dialog;
import static com.zenvinex.dcode.Screen.find;
import static com.zenvinex.dcode.Screen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.UriPermission;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The project folder and its browser, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProjectTest {
    private final File folder = Screen.projectFolder();
    private MainActivity activity;

    private View screen() { return activity.getWindow().getDecorView(); }

    private void open() {
        activity = Screen.openProject();
    }

    private void write(String name, byte[] bytes) throws IOException {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
    }

    /** Answers the newest dialog's text field and presses its positive button. */
    private void answer(String text) {
        // Screen.idle after the click lets posted work and any new dialog appear before the test
        // looks at them.
        AlertDialog dialog = dialog();
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }

    private void entryAction(String name, int item) {
        // The row's action button is found by its "Actions for <name>" content description. In the
        // tests below, item 1 renames and item 2 deletes.
        Screen.views(screen()).stream().filter(view -> ("Actions for " + name).contentEquals(
                String.valueOf(view.getContentDescription()))).findFirst().get().performClick();
        Screen.idle();
        shadowOf(dialog()).clickOnItem(item);
        Screen.idle();
    }

    private String message() {
        // Refusals are reported as the newest dialog's message.
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void chosenFolderIsPersistedReopenedAndReleasedOnClose() {
        open();
        // Opening leaves exactly one persisted grant, holding both read and write.
        List<UriPermission> grants = activity.getContentResolver().getPersistedUriPermissions();
        assertEquals(1, grants.size());
        assertTrue(grants.get(0).isReadPermission() && grants.get(0).isWritePermission());
        assertTrue(texts(screen()).contains("Close project"));

        // A fresh activity reopens the saved folder and shows its absolute path. After Close
        // project, both the grant and the saved choice are gone, so yet another start shows the
        // chooser.
        MainActivity again = Screen.start();
        assertTrue(texts(again.getWindow().getDecorView()).contains(folder.getAbsolutePath()));
        click(again, "Close project");
        assertTrue(again.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertTrue(texts(again.getWindow().getDecorView()).contains("Choose project folder"));
        assertTrue(texts(Screen.start().getWindow().getDecorView()).contains("Choose project folder"));
    }

    @Test
    public void readOnlyGrantAndOtherVolumesAreRefused() {
        // Read without write is refused with the workspace's message, and no grant is kept.
        activity = Screen.choose(Screen.TREE, Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        assertTrue(texts(screen()).contains("Tree must grant both read and write permission."));
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());

        // The tree id does not start with "primary:", so folderOf refuses it before anything is
        // persisted.
        activity = Screen.choose("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3AProject",
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        assertTrue(texts(screen()).contains("Choose a folder on the device's primary shared storage."));
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertTrue(texts(Screen.start().getWindow().getDecorView()).contains("Choose project folder"));
    }

    @Test
    public void browsesFoldersFirstWithBreadcrumbsBackAndRefresh() throws Exception {
        write("A.txt", new byte[0]);
        write("b_dir/deep/inner.txt", new byte[0]);
        new File(folder, "a_dir").mkdir();
        Files.createSymbolicLink(new File(folder, "link").toPath(), new File(folder, "A.txt").toPath());
        open();
        List<String> shown = texts(screen());
        // Folders come first with the "▸  " prefix, so a_dir and b_dir precede A.txt. The symbolic
        // link is not listed.
        assertTrue(shown.indexOf("▸  a_dir") < shown.indexOf("▸  b_dir"));
        assertTrue(shown.indexOf("▸  b_dir") < shown.indexOf("A.txt"));
        assertFalse(shown.contains("link"));

        click(activity, "▸  b_dir");
        click(activity, "▸  deep");
        assertTrue(texts(screen()).contains("inner.txt"));
        // The breadcrumbs are the first child of the HorizontalScrollView and run from "Project"
        // down to the current folder.
        LinearLayout crumbs = (LinearLayout) find(screen(), HorizontalScrollView.class, null).getChildAt(0);
        assertEquals(List.of("Project", "b_dir", "deep"), texts(crumbs));
        // Back goes up one level to b_dir, and the Project crumb returns to the root. A file
        // written after that appears only after Refresh.
        click(activity, "Back");
        assertTrue(texts(screen()).contains("▸  deep"));
        click(activity, "Project");
        write("new.md", new byte[0]);
        click(activity, "Refresh");
        assertTrue(texts(screen()).contains("new.md"));
    }

    @Test
    public void createsFilesAndFoldersRefusingBadNames() throws Exception {
        open();
        click(activity, "New folder");
        answer("src");
        assertTrue(new File(folder, "src").isDirectory());
        click(activity, "New file");
        // A name reaching outside the folder is refused with a message.
        answer("../escape.txt");
        assertEquals("Enter a simple, valid file name.", message());
        click(activity, "New file");
        answer("notes.txt");
        assertTrue(new File(folder, "notes.txt").isFile());
        // A new file opens at once in an editor titled with its name and saved with a Save button.
        assertEquals("notes.txt", shadowOf(dialog()).getTitle().toString());
        assertTrue(dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("Save"));
    }

    @Test
    public void editsAndSavesTextButNeverOverwritesAnOutsideChange() throws Exception {
        write("hello.txt", "hello".getBytes(StandardCharsets.UTF_8));
        open();
        click(activity, "hello.txt");
        answer("bye");
        assertEquals("bye", read("hello.txt"));
        assertFalse(dialog().isShowing());

        click(activity, "hello.txt");
        // The file changes on disk after the editor opened. Saving is then refused, the disk keeps
        // "changed", and the editor stays open behind the message.
        write("hello.txt", "changed".getBytes(StandardCharsets.UTF_8));
        AlertDialog editor = dialog();
        answer("mine");
        assertEquals("changed", read("hello.txt"));
        assertTrue(editor.isShowing());
        assertTrue(message().startsWith("File changed on disk since it was opened."));
        // The editor stays open after its neutral button too, so the typed text is not lost.
        editor.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screen.idle();
        assertTrue(editor.isShowing());
    }

    @Test
    public void binaryLargeAndInvalidUtf8FilesShowDetails() throws Exception {
        // The first file holds a NUL byte, the second is one byte over 1 MiB, and in the third
        // 0xE9 followed by '!' is not a valid UTF-8 sequence.
        write("image.bin", new byte[]{'P', 0, 'G'});
        write("big.txt", new byte[(1 << 20) + 1]);
        write("latin.txt", new byte[]{'c', (byte) 0xE9, '!'});
        open();
        click(activity, "image.bin");
        assertTrue(message().startsWith("Non-text file"));
        click(activity, "big.txt");
        assertTrue(message().startsWith("File exceeds 1 MiB"));
        click(activity, "latin.txt");
        assertTrue(message().startsWith("File is not valid UTF-8 text"));
    }

    @Test
    public void renamesAndDeletesButRefusesANonEmptyFolder() throws Exception {
        write("old.txt", new byte[0]);
        write("full/kept.txt", new byte[0]);
        open();
        entryAction("old.txt", 1);
        answer("new.txt");
        assertTrue(new File(folder, "new.txt").isFile());
        assertFalse(new File(folder, "old.txt").exists());

        // Delete asks for confirmation, given here with the positive button.
        entryAction("new.txt", 2);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertFalse(new File(folder, "new.txt").exists());

        // A folder that still holds a file is refused and kept with its contents.
        entryAction("full", 2);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertTrue(new File(folder, "full/kept.txt").exists());
        assertTrue(message().startsWith("Folder is not empty"));
    }

    @Test
    public void opensASearchResultByRelativePathButRefusesDotDot() throws Exception {
        write("src/Main.java", "class Main {}".getBytes(StandardCharsets.UTF_8));
        open();
        ProjectFileBrowserView browser = find(screen(), ProjectFileBrowserView.class, null);
        // Opening by relative path shows the editor and also moves the browser into src, shown as
        // its canonical path.
        browser.openRelativeFile("src/Main.java");
        Screen.idle();
        assertEquals("Main.java", shadowOf(dialog()).getTitle().toString());
        assertTrue(texts(screen()).contains(new File(folder, "src").getCanonicalPath()));
        try {
            // A path with a .. component is refused even when it resolves back inside the project.
            browser.openRelativeFile("src/../src/Main.java");
            fail("a path with .. opened");
        } catch (IOException expected) {
            assertEquals("Path escapes the project folder.", expected.getMessage());
        }
    }
}
