/*
 * Runs the chosen action when a dialog button is pressed, picked by the id given at construction;
 * the dialog and the button index are ignored. Ids 0–4 act on MainActivity: requesting VPN
 * permission, adding device admin, uninstalling the app, opening VPN settings or opening security
 * settings. Any other id calls finish through its CaptureManager target.
 */
package app.tunnel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import net.dalvanix.filter.MainActivity;

/**
 * target is a MainActivity for ids 0–4 and a CaptureManager for any other. A mismatched
 * pair throws ClassCastException.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int id;
    public final Object target;

    public DialogClickListener(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.id) {
            case 0:
                ((MainActivity) target).requestVpnPermission();
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) target;
                mainActivity.adminLauncher.launch(mainActivity.getAdminGuard().createAddAdminIntent());
                return;
            case 2:
                MainActivity mainActivity2 = (MainActivity) target;
                // Admin is removed before the uninstall screen opens, because Android will not
                // uninstall an active device admin app. If no activity handles the delete intent,
                // the tap ends with admin already removed.
                mainActivity2.getAdminGuard().removeAdmin();
                try {
                    mainActivity2.startActivity(new Intent("android.intent.action.DELETE", Uri.parse("package:" + mainActivity2.getPackageName())));
                    return;
                } catch (ActivityNotFoundException unused) {
                    return;
                }
            case 3:
                Context context = (MainActivity) target;
                // open the first settings screen that exists on this device
                for (String action : kotlin.collections.CollectionsKt.listOf(new String[]{"android.settings.VPN_SETTINGS", "android.settings.WIRELESS_SETTINGS"})) {
                    try {
                        context.startActivity(new Intent(action));
                        return;
                    } catch (ActivityNotFoundException unused) {
                    }
                }
                return;
            case 4:
                ((MainActivity) target).openSecuritySettings();
                return;
            default:
                ((com.journeyapps.barcodescanner.CaptureManager) target).a.finish();
                return;
        }
    }
}
