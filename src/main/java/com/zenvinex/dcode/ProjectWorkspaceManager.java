/*
 * Wraps the application ContentResolver to take, check and give up persisted grants on a document
 * tree URI. persistTreePermission demands both read and write flags before asking the resolver to
 * persist them, and turns a SecurityException into an IOException. hasReadWriteTreePermission and
 * releaseTreePermission each scan the resolver's persisted grants for an entry whose URI equals
 * the given one.
 */
package com.zenvinex.dcode;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;

import java.io.IOException;

/**
 * Centralizes persistence and revocation of the user's project tree grant.
 */
public final class ProjectWorkspaceManager {
    /**
     * Taken from the application context, so the manager keeps no reference to the caller's
     * context.
     */
    private final ContentResolver resolver;

    public ProjectWorkspaceManager(Context context) {
        resolver = context.getApplicationContext().getContentResolver();
    }

    public void persistTreePermission(Uri treeUri, int resultFlags) throws IOException {
        if (treeUri == null) throw new IOException("No tree URI was provided.");
        int required = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Both bits must be present; e.g. a result carrying only the read flag fails here.
        if ((resultFlags & required) != required) {
            throw new IOException("Tree must grant both read and write permission.");
        }
        try {
            resolver.takePersistableUriPermission(treeUri, required);
        } catch (SecurityException e) {
            throw new IOException("Could not persist read/write tree permission.", e);
        }
    }

    public boolean hasReadWriteTreePermission(Uri treeUri) {
        if (treeUri == null) return false;
        for (UriPermission permission : resolver.getPersistedUriPermissions()) {
            if (treeUri.equals(permission.getUri()) && permission.isReadPermission()
                    && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    public void releaseTreePermission(Uri treeUri) {
        if (treeUri == null) return;
        int flags = 0;
        for (UriPermission permission : resolver.getPersistedUriPermissions()) {
            if (!treeUri.equals(permission.getUri())) continue;
            if (permission.isReadPermission()) flags |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
            if (permission.isWritePermission()) flags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            // Only the first grant with a matching URI supplies the flags to release.
            break;
        }
        // No matching grant means there is nothing to release.
        if (flags == 0) return;
        try {
            resolver.releasePersistableUriPermission(treeUri, flags);
        } catch (SecurityException ignored) {
            // Failure to release the grant is ignored.
        }
    }
}
