/*
 * Reacts to the install status broadcast for an update. It shows Android's confirmation screen
 * when the user must approve, and on success it deletes the installed APK from the cache and
 * clears the update preferences through MainActivity. Any other status shows a failure toast with
 * Android's message, if one was given.
 */
package com.zenvinex.dcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/** Handles PackageInstaller status broadcasts for Dcode updates. */
public final class UpdateInstallReceiver extends BroadcastReceiver {
    public static final String ACTION_INSTALL_STATUS =
            "com.zenvinex.dcode.UPDATE_INSTALL_STATUS";
    public static final String EXTRA_APK_PATH =
            "com.zenvinex.dcode.UPDATE_APK_PATH";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with other actions are ignored.
        if (intent == null || !ACTION_INSTALL_STATUS.equals(intent.getAction())) return;
        // A missing status is read as STATUS_FAILURE, so a broken broadcast ends in the failure
        // toast.
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                // NEW_TASK is required because a receiver's Context is not an Activity.
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirmation);
            } else {
                Toast.makeText(context,
                        "Android did not provide an install confirmation screen.",
                        Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            // The APK path comes from the broadcast itself. deleteInstalledApk quietly does
            // nothing if it is null or fails its cache checks.
            String installedApkPath = intent.getStringExtra(EXTRA_APK_PATH);
            UpdateApkCache.deleteInstalledApk(context.getCacheDir(), installedApkPath);
            MainActivity.clearCompletedUpdatePreferences(context, installedApkPath);
            Toast.makeText(context, "Dcode update installed.", Toast.LENGTH_LONG).show();
            return;
        }
        // Covers every status other than pending and success.
        String detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Toast.makeText(context, "Dcode update was not installed"
                        + (detail == null ? "." : ": " + detail), Toast.LENGTH_LONG).show();
    }
}
