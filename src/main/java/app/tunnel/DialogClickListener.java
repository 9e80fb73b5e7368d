package app.tunnel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import net.dalvanix.filter.MainActivity;

/**
 * The type of target depends on id: MainActivity for ids 0–4, J1.i for any other. A mismatched
 * pair throws ClassCastException.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int id;
    public final Object target;

    public DialogClickListener(int i, Object obj) {
        this.id = i;
        this.target = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Object obj = this.target;
        switch (this.id) {
            case 0:
                ((MainActivity) obj).requestVpnPermission();
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) obj;
                mainActivity.adminLauncher.launch(mainActivity.getAdminGuard().createAddAdminIntent());
                return;
            case 2:
                MainActivity mainActivity2 = (MainActivity) obj;
                // Admin is removed before the uninstall screen opens. If no activity handles
                // DELETE, admin stays removed and nothing else happens.
                mainActivity2.getAdminGuard().removeAdmin();
                try {
                    mainActivity2.startActivity(new Intent("android.intent.action.DELETE", Uri.parse("package:" + mainActivity2.getPackageName())));
                    return;
                } catch (ActivityNotFoundException unused) {
                    return;
                }
            case 3:
                Context context = (MainActivity) obj;
                // open the first settings screen that exists on this device
                for (String str : (List<String>) kotlin.collections.CollectionsKt.listOf(new String[]{"android.settings.VPN_SETTINGS", "android.settings.WIRELESS_SETTINGS"})) {
                    try {
                        context.startActivity(new Intent(str));
                        return;
                    } catch (ActivityNotFoundException unused) {
                    }
                }
                // Reached only when neither settings screen exists.
                return;
            case 4:
                ((MainActivity) obj).openSecuritySettings();
                return;
            default:
                ((com.journeyapps.barcodescanner.CaptureManager) obj).a.finish();
                return;
        }
    }
}
