/*
 * A no-argument function whose result depends on its id: ids 0–3 build a new helper object for the
 * activity on each invocation, while the other ids do UI work and return Unit. Id 4 belongs to the
 * sync tap in ActionClickListener and moves MainRunnable id 1 onto the UI thread.
 */
package app.tunnel;

import com.wireguard.android.backend.Tunnel;

import net.dalvanix.filter.MainActivity;

public final class MainTaskSupplier implements kotlin.jvm.functions.Function0 {
    public final int id;
    public final MainActivity activity;

    public MainTaskSupplier(MainActivity mainActivity, int i) {
        this.id = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        MainActivity mainActivity = this.activity;
        switch (this.id) {
            case 0:
                return new DeviceAdminGuard(mainActivity);
            case 1:
                return new UsageStore(mainActivity);
            case 2:
                return new ActivityHelper(mainActivity);
            case 3:
                return new UsageTracker(mainActivity);
            case 4:
                mainActivity.runOnUiThread(new MainRunnable(mainActivity, 1));
                return unit;
            case 5:
                mainActivity.refreshPortal();
                // On the setup screen this reloads the CA certificate and the step list.
                // Otherwise, a tunnel that is up resets accountLoaded and switches to the web
                // screen, and a tunnel in any other state leaves the screen alone.
                if (mainActivity.screen == UiScreen.SETUP) {
                    mainActivity.loadCaCertificate();
                    mainActivity.updateSetupSteps();
                } else if (mainActivity.getAppInstance().getTunnelManager().getState() == Tunnel.State.UP) {
                    mainActivity.accountLoaded = false;
                    mainActivity.showScreen(UiScreen.WEB);
                }
                return unit;
            default:
                mainActivity.refreshPortal();
                return unit;
        }
    }
}
