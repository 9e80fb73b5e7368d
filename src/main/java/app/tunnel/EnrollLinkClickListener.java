package app.tunnel;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;

import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import net.dalvanix.filter.MainActivity;

public final class EnrollLinkClickListener implements DialogInterface.OnClickListener {
    public final int which;
    public final MainActivity activity;
    public final EnrollLink profileTarget;
    public EnrollLinkClickListener(MainActivity activity, EnrollLink profileTarget, int which) { this.which = which; this.activity = activity; this.profileTarget = profileTarget; }
    /**
     * This switches on the constructor's which, not the click argument. Case 0 starts enrollment
     * once, guarded by enrollDialogShown. Otherwise, when VpnService.prepare returns null the VPN
     * starts at once. If not, pendingBoot is saved before the permission request is launched.
     */
    @Override public final void onClick(DialogInterface d, int which) { EnrollLink target = this.profileTarget; MainActivity activity = this.activity; switch (this.which) { case 0: if (!activity.enrollDialogShown) { activity.enrollDialogShown = true; Profile p = activity.getAppInstance().getProfileStore().getProfile(); BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new EnrollCoroutine(null, activity, target, p)); } break; default: Intent intent = VpnService.prepare(activity); if (intent == null) { activity.startVpn(target); } else { ProfileStore store = activity.getAppInstance().getProfileStore(); store.prefs.edit().putString("pending_boot", activity.pendingBoot).apply(); activity.vpnPermissionLauncher.launch(intent); } } }
}
