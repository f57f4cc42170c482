/*
 * Picks the partial update download that belongs to one version code and one process and was last
 * changed at or after the download start. It scans the cache folder once and keeps the newest
 * match. Bad input or an unreadable folder returns null.
 */
package com.zenvinex.dcode;

import java.io.File;

/** Finds the newest partial update download for a version and process. */
public final class UpdateProgressFile {
    private static final String PART_SUFFIX = ".apk.part";

    private UpdateProgressFile() {}

    public static File findCurrentPartial(
            File cacheDir,
            int versionCode,
            int processId,
            long downloadStartedAtMillis) {
        if (cacheDir == null
                || !cacheDir.isDirectory()
                || versionCode <= 0
                || processId <= 0) {
            return null;
        }
        // For example, versionCode 42 with processId 1234 matches names such as
        // dcode-beta-42-1234-<anything>.apk.part.
        String prefix = "dcode-beta-" + versionCode + "-" + processId + "-";
        File[] candidates = cacheDir.listFiles();
        if (candidates == null) return null;
        File latest = null;
        for (File candidate : candidates) {
            String name = candidate.getName();
            if (!candidate.isFile()
                    || !name.startsWith(prefix)
                    || !name.endsWith(PART_SUFFIX)
                    || candidate.lastModified() < downloadStartedAtMillis) {
                continue;
            }
            // When two files share a modification time, the one whose name sorts later wins, so
            // the choice does not depend on listing order.
            if (latest == null
                    || candidate.lastModified() > latest.lastModified()
                    || (candidate.lastModified() == latest.lastModified()
                            && name.compareTo(latest.getName()) > 0)) {
                latest = candidate;
            }
        }
        return latest;
    }
}
