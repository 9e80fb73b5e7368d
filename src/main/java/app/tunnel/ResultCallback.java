package app.tunnel;

import java.net.ConnectException;

import net.dalvanix.filter.MainActivity;

/**
 * id picks which activity result this handles, and therefore which type obj is cast to.
 */
public final class ResultCallback implements d.b_2 {
    public final int id;
    public final MainActivity activity;

    public ResultCallback(MainActivity mainActivity, int i) {
        this.id = i;
        this.activity = mainActivity;
    }

    @Override
    public final void a(Object obj) {
        MainActivity mainActivity = this.activity;
        switch (this.id) {
            case 0:
                J1.u_2 scanResult = (J1.u_2) obj;
                int i = MainActivity.DEFAULT_FLAG;
                String str = scanResult.a;
                // A cancelled scan or one with no content gives null and is ignored.
                if (str != null) {
                    mainActivity.handleLinkUrl(str);
                    return;
                }
                return;
            case 1:
                d.a_2 result = (d.a_2) obj;
                int i2 = MainActivity.DEFAULT_FLAG;
                c2.g_2.e(result, "it");
                // -1 is Android's RESULT_OK. Any other result only re-reads the VPN state.
                if (result.b == -1) {
                    k2.t_2.k(androidx.lifecycle.K_2.e(mainActivity), null, new VpnGrantedCoroutine(mainActivity, null), 3);
                    return;
                } else {
                    mainActivity.refreshVpnState();
                    return;
                }
            case 2:
                d.a_2 result2 = (d.a_2) obj;
                int i3 = MainActivity.DEFAULT_FLAG;
                c2.g_2.e(result2, "it");
                // The pending link is read and cleared before the result is checked, so it is used
                // at most once, even when consent is declined.
                String string = mainActivity.getAppInstance().getProfileStore().prefs.getString("pending_boot", null);
                EnrollLink link = string != null ? links.RequestContext.parse(string, MainActivity.getPortalHosts()) : null;
                mainActivity.getAppInstance().getProfileStore().prefs.edit().putString("pending_boot", null).apply();
                // A missing link is treated like declined consent.
                if (result2.b != -1 || link == null) {
                    mainActivity.showErrorDialog(new ConnectException("vpn consent declined"));
                    return;
                } else {
                    mainActivity.onPortalRedirect(link);
                    return;
                }
            default:
                d.a_2 result3 = (d.a_2) obj;
                int i4 = MainActivity.DEFAULT_FLAG;
                c2.g_2.e(result3, "it");
                // After the admin screen returns, the current admin state is reported whatever the
                // result code.
                DeviceAdminGuard stateStore = mainActivity.getStateStore();
                stateStore.reportAdminState(stateStore.isAdminActive2());
                mainActivity.updateUi();
                mainActivity.updateSetupSteps();
                return;
        }
    }
}
