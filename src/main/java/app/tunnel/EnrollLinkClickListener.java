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
    public final int kind;
    public final MainActivity activity;
    public final EnrollLink link;
    public EnrollLinkClickListener(MainActivity activity, EnrollLink link, int kind) { this.kind = kind; this.activity = activity; this.link = link; }
    /**
     * This switches on the constructor's kind, not the click argument. Case 0 starts enrollment
     * once, guarded by enrollDialogShown. Otherwise, when VpnService.prepare returns null the device
     * enrolls at once. If not, pendingBoot is saved before the permission request is launched.
     */
    @Override public final void onClick(DialogInterface d, int which) { switch (this.kind) { case 0: if (!activity.enrollDialogShown) { activity.enrollDialogShown = true; Profile profile = activity.getAppInstance().getProfileStore().getProfile(); BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new EnrollCoroutine(null, activity, link, profile)); } break; default: Intent intent = VpnService.prepare(activity); if (intent == null) { activity.enrollWithLink(link); } else { ProfileStore store = activity.getAppInstance().getProfileStore(); store.prefs.edit().putString("pending_boot", activity.pendingBoot).apply(); activity.vpnPermissionLauncher.launch(intent); } } }
}
