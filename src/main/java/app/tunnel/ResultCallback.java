package app.tunnel;

import java.net.ConnectException;

import androidx.activity.result.ActivityResult;
import androidx.lifecycle.LifecycleOwnerKt;
import com.journeyapps.barcodescanner.ScanIntentResult;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import net.dalvanix.filter.MainActivity;

/**
 * id picks which activity result this handles, and therefore which type obj is cast to.
 */
public final class ResultCallback implements androidx.activity.result.ActivityResultCallback {
    public final int id;
    public final MainActivity activity;

    public ResultCallback(MainActivity mainActivity, int i) {
        this.id = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        MainActivity mainActivity = this.activity;
        switch (this.id) {
            case 0:
                ScanIntentResult scanResult = (ScanIntentResult) obj;
                String str = scanResult.getContents();
                // A cancelled scan or one with no content gives null and is ignored.
                if (str != null) {
                    mainActivity.handleLinkUrl(str);
                    return;
                }
                return;
            case 1:
                ActivityResult result = (ActivityResult) obj;
                Intrinsics.checkNotNullParameter(result, "it");
                // -1 is Android's RESULT_OK. Any other result only re-reads the VPN state.
                if (result.getResultCode() == -1) {
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new VpnGrantedCoroutine(mainActivity, null));
                    return;
                } else {
                    mainActivity.refreshVpnState();
                    return;
                }
            case 2:
                ActivityResult result2 = (ActivityResult) obj;
                Intrinsics.checkNotNullParameter(result2, "it");
                // The pending link is read and cleared before the result is checked, so it is used
                // at most once, even when consent is declined.
                String string = mainActivity.getAppInstance().getProfileStore().prefs.getString("pending_boot", null);
                EnrollLink link = string != null ? EnrollLinkParser.parse(string, MainActivity.getPortalHosts()) : null;
                mainActivity.getAppInstance().getProfileStore().prefs.edit().putString("pending_boot", null).apply();
                // A missing link is treated like declined consent.
                if (result2.getResultCode() != -1 || link == null) {
                    mainActivity.showErrorDialog(new ConnectException("vpn consent declined"));
                    return;
                } else {
                    mainActivity.enrollWithLink(link);
                    return;
                }
            default:
                ActivityResult result3 = (ActivityResult) obj;
                Intrinsics.checkNotNullParameter(result3, "it");
                // After the admin screen returns, the current admin state is reported whatever the
                // result code.
                DeviceAdminGuard stateStore = mainActivity.getAdminGuard();
                stateStore.reportAdminState(stateStore.isAdminActive());
                mainActivity.updateUi();
                mainActivity.updateSetupSteps();
                return;
        }
    }
}
