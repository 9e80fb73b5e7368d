/*
 * Runs UI updates for MainActivity on whichever thread executes it; MainTaskSupplier id 4 posts it
 * with runOnUiThread. Id 0 only refreshes the UI. Any other id ends a sync: it re-enables the sync
 * button, refreshes the UI and reloads the portal.
 */
package app.tunnel;

import net.dalvanix.filter.MainActivity;
import net.dalvanix.filter.databinding.MainBinding;

public final class MainRunnable implements Runnable {
    public final int id;
    public final MainActivity activity;

    public MainRunnable(MainActivity mainActivity, int i) {
        this.id = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.id) {
            case 0:
                mainActivity.updateUi();
                return;
            default:
                MainBinding mainBinding = mainActivity.binding;
                if (mainBinding == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("b");
                    throw null;
                }
                mainBinding.syncButton.setEnabled(true);
                mainActivity.updateUi();
                mainActivity.refreshPortal();
                return;
        }
    }
}
