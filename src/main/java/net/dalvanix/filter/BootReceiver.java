package net.dalvanix.filter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.constraints.ConstraintTask;

/**
 * Brings the tunnel up after a boot and starts the lock overlay's service (GuardService). The work runs on its own thread as ConstraintTask kind 8,
 * which finishes the broadcast's PendingResult when it is done.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        FilterApp app = (FilterApp) context.getApplicationContext();
        // The lock overlay runs again after a boot for an enrolled device.
        if (app.getEnrollmentStore().current() != null) {
            GuardService.start(context);
        }
        new Thread(new ConstraintTask(app, 8, goAsync())).start();
    }
}
