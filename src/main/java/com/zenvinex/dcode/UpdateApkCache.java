/*
 * Deletes downloaded update APKs from a cache folder after checking each path. A file qualifies
 * only if its name has the form dcode-beta-<digits>.apk, it is a regular file and not a symlink,
 * and its canonical parent is exactly the canonical cache folder. pruneUpdateApks keeps one
 * checked file and deletes the rest, while deleteInstalledApk removes a single checked file.
 */
package com.zenvinex.dcode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Pattern;

/** Removes Dcode installer APKs from the app-private update cache. */
public final class UpdateApkCache {
    private static final Pattern UPDATE_APK_NAME =
            Pattern.compile("dcode-beta-[0-9]+\\.apk");

    private UpdateApkCache() {}

    /**
     * Deletes every cached Dcode APK except {@code keepPath}.
     *
     * <p>Only non-symlink files whose canonical path is directly inside {@code cacheDir} and whose
     * names match the update APK pattern are eligible.
     */
    public static int pruneUpdateApks(File cacheDir, String keepPath) {
        File canonicalCache = canonicalCacheDirectory(cacheDir);
        if (canonicalCache == null || keepPath == null || keepPath.isEmpty()) {
            return 0;
        }
        // If the file to keep fails the checks, nothing is deleted. This keeps a bad keepPath from
        // causing every cached APK to be removed.
        File keep = validatedCachedApk(canonicalCache, new File(keepPath));
        if (keep == null) return 0;

        File[] candidates = canonicalCache.listFiles();
        if (candidates == null) return 0;
        int deleted = 0;
        for (File candidate : candidates) {
            // This quick name check skips unrelated files before the more costly canonical-path
            // check.
            if (!isUpdateApkName(candidate.getName())) continue;
            File apk = validatedCachedApk(canonicalCache, candidate);
            // Both sides are canonical Files, so a different spelling of the same path still
            // matches keep. The count includes only deletions that succeeded.
            if (apk != null && !apk.equals(keep) && apk.delete()) deleted++;
        }
        return deleted;
    }

    /** Deletes one validated cached Dcode installer APK. */
    public static boolean deleteInstalledApk(File cacheDir, String apkPath) {
        File canonicalCache = canonicalCacheDirectory(cacheDir);
        if (canonicalCache == null || apkPath == null || apkPath.isEmpty()) return false;
        File apk = validatedCachedApk(canonicalCache, new File(apkPath));
        return apk != null && apk.delete();
    }

    private static File canonicalCacheDirectory(File cacheDir) {
        if (cacheDir == null) return null;
        try {
            File canonical = cacheDir.getCanonicalFile();
            return canonical.isDirectory() ? canonical : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static File validatedCachedApk(File canonicalCache, File candidate) {
        // Symlinks are rejected before canonicalizing, because getCanonicalFile would follow them
        // to their target.
        if (Files.isSymbolicLink(candidate.toPath())) return null;
        try {
            File canonical = candidate.getCanonicalFile();
            // Both the given name and the resolved name must match. For example, dcode-beta-42.apk
            // passes, but dcode-beta-42.apk.part or a file in a subfolder does not.
            if (!canonicalCache.equals(canonical.getParentFile())
                    || !isUpdateApkName(candidate.getName())
                    || !isUpdateApkName(canonical.getName())
                    || !canonical.isFile()) {
                return null;
            }
            return canonical;
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean isUpdateApkName(String name) {
        return name != null && UPDATE_APK_NAME.matcher(name).matches();
    }
}
