/*
 * Exercises the update flow end to end against python3's http.server, started on the port named in
 * update_feed_url. A check for updates downloads the feed's APK into the cache, prunes older
 * dcode-beta files, opens a PackageInstaller session, and later install status broadcasts drive
 * toasts and cleanup. serve has to run before the activity checks, and stopServer ends the process
 * after each test so that the next test can bind the same port. The last two tests call
 * UpdateApkCache and UpdateProgressFile directly to fix which cached files pruning, deleting and
 * partial lookup may touch.
 */
package com.zenvinex.dcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** An update from MainActivity's button through the update-server stand-in, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null in tests that never call serve; stopServer checks for that.
     */
    private Process server;

    /** Serves folder on the port that update_feed_url names, as the README's command does. */
    private void serve(File folder) throws Exception {
        // The port is read from the app's own feed URL, so the server and the app agree on it.
        int port = new URL(app.getString(R.string.update_feed_url)).getPort();
        server = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(port), "--bind", "127.0.0.1",
                "--directory", folder.getPath()).redirectErrorStream(true).redirectOutput(new File(temp.getRoot(), "log")).start();
        // Opening a socket succeeds only once the server listens; it retries every 100 ms and
        // rethrows after 102 failed tries, about 10 seconds.
        for (int tries = 0; ; tries++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) { return; }
            catch (java.io.IOException e) { if (tries > 100) throw e; Thread.sleep(100); }
        }
    }

    @After
    public void stopServer() throws InterruptedException {
        // waitFor makes sure the process is gone, and its port free, before the next test serves.
        if (server != null) { server.destroy(); server.waitFor(); }
    }

    /**
     * Waits up to Screen.await's 30 seconds for a visible text with that prefix and returns the
     * whole text.
     */
    private static String check(MainActivity activity, String prefix) throws InterruptedException {
        Screen.click(activity, "Check for update");
        return Screen.awaitText(activity, prefix);
    }

    /**
     * FLAG_NO_CREATE returns the PendingIntent the app already made for this component, action and
     * request code sessionId, or null if it made none; send merges fillIn's status extras into it,
     * as the installer would.
     */
    private void install(int sessionId, Intent fillIn) throws Exception {
        Intent status = new Intent(app, UpdateInstallReceiver.class).setAction(UpdateInstallReceiver.ACTION_INSTALL_STATUS);
        PendingIntent.getBroadcast(app, sessionId, status, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                .send(app, 0, fillIn);
        Screen.idle();
    }

    @Test
    public void downloadsPrunesInstallsAndClearsItsState() throws Exception {
        File cache = app.getCacheDir();
        // An older cached APK that the new download must prune.
        File older = new File(cache, "dcode-beta-1.apk");
        Files.write(older.toPath(), new byte[]{1});
        serve(new File("stubs/update-server"));
        MainActivity activity = Screen.start();
        // Returns once the download is done and the install has begun; the checks below expect
        // dcode-beta-2.apk with the served APK's length.
        check(activity, "Installing Dcode 2…");
        File apk = new File(cache, "dcode-beta-2.apk");
        assertEquals(new File("stubs/update-server/dcode-beta.apk").length(), apk.length());
        assertFalse(older.exists());
        // Exactly one dcode-beta file is left, so neither the old APK nor a partial download
        // survives.
        assertEquals(1, cache.list((dir, name) -> name.startsWith("dcode-beta")).length);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        int session = installer.getAllSessions().get(0).getSessionId();
        Screen.idle();
        // The app has already shown the not-installed toast, yet its "dcode" preferences still
        // hold state that only success clears.
        assertEquals("Dcode update was not installed.", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSharedPreferences("dcode", 0).getAll().isEmpty());

        Intent confirm = new Intent(Settings.ACTION_SETTINGS);
        // PENDING_USER_ACTION must make the receiver start the intent in EXTRA_INTENT; a settings
        // intent is used because it is easy to recognise.
        install(session, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // On failure the toast appends the status message after a colon and the APK stays on disk.
        install(session, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Storage full"));
        assertEquals("Dcode update was not installed: Storage full", ShadowToast.getTextOfLatestToast());
        assertTrue(apk.exists());
        // Only success deletes the APK and empties the preferences.
        install(session, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("Dcode update installed.", ShadowToast.getTextOfLatestToast());
        assertFalse(apk.exists());
        assertTrue(app.getSharedPreferences("dcode", 0).getAll().isEmpty());
    }

    @Test
    public void anUpToDateFeedOrAMissingApkDownloadsNothing() throws Exception {
        File feed = temp.newFolder("feed");
        // A feed at versionCode 1 must read as up to date and download nothing.
        Files.writeString(new File(feed, "feed.json").toPath(), "{\"versionCode\": 1, \"url\": \"old.apk\"}");
        serve(feed);
        MainActivity activity = Screen.start();
        check(activity, "Dcode is up to date.");
        // http.server reads files on each request, so the rewritten feed takes effect; its APK is
        // absent, so the download fails and leaves no dcode-beta file behind.
        Files.writeString(new File(feed, "feed.json").toPath(), "{\"versionCode\": 3, \"url\": \"missing.apk\"}");
        check(activity, "Update failed: ");
        assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("dcode-beta")).length);
    }

    @Test
    public void pruningNeverDeletesLinksOtherNamesSubfoldersOrOnABadKeepPath() throws Exception {
        File cache = temp.newFolder("cache");
        File keep = new File(cache, "dcode-beta-2.apk");
        for (String name : new String[]{"dcode-beta-1.apk", "dcode-beta-2.apk", "dcode-beta-3.apk.part", "other.apk",
                "sub/dcode-beta-4.apk"}) {
            new File(cache, name).getParentFile().mkdirs();
            Files.write(new File(cache, name).toPath(), new byte[]{1});
        }
        // A file named like an update APK but outside the cache, reached through the link made
        // below.
        File outside = temp.newFile("dcode-beta-6.apk");
        File link = new File(cache, "dcode-beta-5.apk");
        Files.createSymbolicLink(link.toPath(), outside.toPath());

        // A keep path outside the cache, a link, or a name without the dcode-beta prefix makes
        // pruning delete nothing.
        assertEquals(0, UpdateApkCache.pruneUpdateApks(cache, outside.getPath()));
        assertEquals(0, UpdateApkCache.pruneUpdateApks(cache, link.getPath()));
        assertEquals(0, UpdateApkCache.pruneUpdateApks(cache, new File(cache, "other.apk").getPath()));
        // With a valid keep path only dcode-beta-1.apk goes: the .part file, the link, other.apk
        // and the subfolder's file all survive.
        assertEquals(1, UpdateApkCache.pruneUpdateApks(cache, keep.getPath()));
        assertEquals(names("dcode-beta-2.apk", "dcode-beta-3.apk.part", "dcode-beta-5.apk", "other.apk", "sub"),
                names(cache.list()));
        assertTrue(outside.exists());
        // Deleting refuses a link and a file in a subfolder, and accepts only a plain file
        // directly in the cache.
        assertFalse(UpdateApkCache.deleteInstalledApk(cache, link.getPath()));
        assertFalse(UpdateApkCache.deleteInstalledApk(cache, new File(cache, "sub/dcode-beta-4.apk").getPath()));
        assertTrue(UpdateApkCache.deleteInstalledApk(cache, keep.getPath()));
    }

    private static java.util.Set<String> names(String... names) {
        // A sorted set, so the comparison ignores the order in which the folder is listed.
        return new java.util.TreeSet<>(java.util.List.of(names));
    }

    @Test
    public void theNewestCurrentPartialWins() throws Exception {
        File cache = temp.newFolder("partials");
        String[][] files = {{"dcode-beta-12-77-a.apk.part", "1000"}, {"dcode-beta-12-77-b.apk.part", "3000"},
                {"dcode-beta-12-77-c.apk.part", "3000"}, {"dcode-beta-123-77-d.apk.part", "5000"},
                {"dcode-beta-12-78-e.apk.part", "5000"}, {"dcode-beta-12-77-f.apk", "5000"}};
        for (String[] file : files) {
            File part = new File(cache, file[0]);
            Files.write(part.toPath(), new byte[]{1});
            part.setLastModified(Long.parseLong(file[1]));
        }
        // Of the .part files matching 12 and 77, a at 1000 is older than 2000, and c is chosen
        // over b, which has the same time; d shows that 123 is not read as 12, e that 78 is not
        // 77, and f that a finished .apk is no partial.
        assertEquals("dcode-beta-12-77-c.apk.part", UpdateProgressFile.findCurrentPartial(cache, 12, 77, 2000).getName());
        // At 4000 only d, e and f are new enough, and none of them matches, so nothing is found.
        assertNull(UpdateProgressFile.findCurrentPartial(cache, 12, 77, 4000));
        assertNull(UpdateProgressFile.findCurrentPartial(cache, 0, 77, 0));
    }
}
