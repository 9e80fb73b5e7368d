/*
 * Receives the results of activities launched by MainActivity, with the id choosing how the result
 * object is cast and handled: 0 is a QR scan, 1 the VPN permission prompt, 2 VPN consent for a
 * pending enrollment link, and any other id the device admin prompt. A result of the wrong type
 * for the id throws ClassCastException.
 */
package app.tunnel;

import java.net.ConnectException;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.lifecycle.LifecycleOwnerKt;
import com.journeyapps.barcodescanner.ScanIntentResult;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import net.dalvanix.filter.MainActivity;

public final class ResultCallback implements androidx.activity.result.ActivityResultCallback {
    public final int id;
    public final MainActivity activity;

    public ResultCallback(MainActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        switch (this.id) {
            case 0:
                ScanIntentResult scanResult = (ScanIntentResult) obj;
                String contents = scanResult.getContents();
                // A cancelled scan has no contents and is ignored; any scanned text is passed to
                // handleLinkUrl as it is.
                if (contents != null) {
                    activity.handleLinkUrl(contents);
                    return;
                }
                return;
            case 1:
                ActivityResult result = (ActivityResult) obj;
                Intrinsics.checkNotNullParameter(result, "it");
                // Any other result only re-reads the VPN state.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new VpnGrantedCoroutine(activity, null));
                    return;
                } else {
                    activity.refreshVpnState();
                    return;
                }
            case 2:
                ActivityResult consentResult = (ActivityResult) obj;
                Intrinsics.checkNotNullParameter(consentResult, "it");
                // The pending link is read and then cleared before the result is checked, so a
                // declined consent also discards it and a later result cannot reuse it.
                String pendingLink = activity.getAppInstance().getProfileStore().prefs.getString("pending_boot", null);
                EnrollLink link = pendingLink != null ? EnrollLinkParser.parse(pendingLink, MainActivity.getPortalHosts()) : null;
                activity.getAppInstance().getProfileStore().prefs.edit().putString("pending_boot", null).apply();
                // A declined prompt, a missing stored link and a link that does not parse against
                // the portal hosts all end in the same error dialog.
                if (consentResult.getResultCode() != Activity.RESULT_OK || link == null) {
                    activity.showErrorDialog(new ConnectException("vpn consent declined"));
                    return;
                } else {
                    activity.enrollWithLink(link);
                    return;
                }
            default:
                ActivityResult adminResult = (ActivityResult) obj;
                Intrinsics.checkNotNullParameter(adminResult, "it");
                // Whatever the prompt returned, the current admin state is read back and reported,
                // then the UI and the setup steps are redrawn.
                DeviceAdminGuard adminGuard = activity.getAdminGuard();
                adminGuard.reportAdminState(adminGuard.isAdminActive());
                activity.updateUi();
                activity.updateSetupSteps();
                return;
        }
    }
}
