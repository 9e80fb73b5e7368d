package app.tunnel;

import android.widget.Button;

import net.dalvanix.filter.GuardService;
import net.dalvanix.filter.R;

/**
 * Shows on the lock overlay's request button whether a request reached the portal (TaskRunnable
 * mode 1 posts it to the main thread). A sent request becomes the active action, so the same
 * request is not sent again until GuardServiceTask kind 1 clears it; a failed one can be retried.
 */
public final class ButtonStateUpdater implements Runnable {
    public final GuardService service;
    public final boolean ok;
    public final String actionKey;
    public final Button button;

    public ButtonStateUpdater(GuardService service, boolean ok, String actionKey, Button button) {
        this.service = service;
        this.ok = ok;
        this.actionKey = actionKey;
        this.button = button;
    }

    @Override
    public final void run() {
        service.pendingActionKey = null;
        if (ok) {
            service.activeActionKey = actionKey;
            button.setText(R.string.guard_request_sent);
            service.mainHandler.postDelayed(new GuardServiceTask(service, 1), GuardService.ACTIVE_ACTION_MS);
        } else {
            button.setEnabled(true);
            button.setText(R.string.guard_request_failed);
        }
    }
}
