/*
 * Turns the status broadcast from a PackageInstaller session into either the system confirmation
 * screen or a state and message passed to AppUpdater.report.
 */
package al.buop.cam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Receives the result of a PackageInstaller session and reports it through {@link AppUpdater}.
 */
public final class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A missing status extra defaults to STATUS_FAILURE, so it reaches the generic failure
        // branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The install needs user confirmation: launch the system confirm dialog.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // A receiver context has no activity task, hence NEW_TASK; any launch failure,
            // including a null confirm intent, becomes an error report.
            try { ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            catch (Exception ignore) { AppUpdater.report("error", "The installer could not be opened."); }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            AppUpdater.report("idle", "Updated.");
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            AppUpdater.report("error", "Installation cancelled.");
        } else {
            AppUpdater.report("error", "Installation failed (" + status + ").");
        }
    }
}
