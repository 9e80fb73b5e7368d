/*
 * Turns taps on the main screen's controls into actions, with one listener per control and the
 * branch chosen by the id given at construction. Ids 0 through 12 each pick a branch, and any
 * other id behaves like 1. The branches read and change state held by MainActivity (its binding,
 * current screen, launchers and pending setup step) and by the app's profile store, tunnel manager
 * and watchdog. Slow work does not run in the tap itself: sync is posted to the watchdog's
 * handler, and status loading and certificate install run as coroutines in the activity's
 * lifecycle scope.
 */
package app.tunnel;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import androidx.activity.result.ActivityResultLauncher;
import androidx.lifecycle.LifecycleOwnerKt;
import app.constraints.ConstraintTask;
import com.journeyapps.barcodescanner.ScanOptions;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import net.dalvanix.filter.MainActivity;
import net.dalvanix.filter.databinding.MainBinding;
import net.dalvanix.filter.R;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick and stays fixed for the life of the listener.
     */
    public final int id;
    public final MainActivity activity;

    public ActionClickListener(MainActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        UiScreen afterSetup = UiScreen.PANEL;
        MainActivity mainActivity = this.activity;
        switch (this.id) {
            case 0:
                mainActivity.showScreen(UiScreen.WEB);
                return;
            case 1:
                // Acts as a toggle: while the tunnel reports protected, the disable dialog asks
                // first; otherwise the VPN permission request starts turning protection on.
                if (mainActivity.getAppInstance().getTunnelManager().isProtected()) {
                    mainActivity.showActionDialog(DisableMode.DISABLE);
                } else {
                    mainActivity.requestVpnPermission();
                }
                return;
            case 2:
                MainBinding mainBinding = mainActivity.binding;
                // binding stays unset until the activity assigns it, so reaching this earlier
                // throws rather than failing on null.
                if (mainBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("b");
                    throw null;
                }
                // The button stays disabled until MainRunnable with id 1 runs. The posted task
                // wraps MainTaskSupplier id 4, which, once invoked, puts that runnable on the UI
                // thread, and the runnable re-enables the button, updates the UI and refreshes the
                // portal.
                mainBinding.syncButton.setEnabled(false);
                String message = mainActivity.getString(R.string.toast_syncing);
                Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                mainActivity.showToast(message);
                Watchdog watchdog = (Watchdog) mainActivity.getAppInstance().watchdog.getValue();
                MainTaskSupplier task = new MainTaskSupplier(mainActivity, 4);
                watchdog.handler.post(new ConstraintTask(watchdog, 13, task));
                return;
            case 3:
                // Without a stored enrollment the tap is ignored and the button keeps its state.
                Enrollment enrollment = Enrollment.stored(mainActivity);
                if (enrollment == null) {
                    return;
                }
                MainBinding mainBinding2 = mainActivity.binding;
                if (mainBinding2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("b");
                    throw null;
                }
                // The button is disabled before the coroutine starts, so further taps cannot
                // launch overlapping loads; the coroutine is tied to the activity's lifecycle
                // scope.
                mainBinding2.statusButton.setEnabled(false);
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LoadStatusCoroutine(null, mainActivity, enrollment));
                return;
            case 4:
                // While the web screen is already showing, this reloads the page; from any other
                // screen it switches to the web screen.
                if (mainActivity.screen == UiScreen.WEB) {
                    MainBinding mainBinding3 = mainActivity.binding;
                    if (mainBinding3 != null) {
                        mainBinding3.webView.reload();
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("b");
                        throw null;
                    }
                }
                mainActivity.showScreen(UiScreen.WEB);
                return;
            case 5:
                mainActivity.showScreen(UiScreen.PANEL);
                return;
            case 6:
                String portalUrl = mainActivity.getPortalUrl();
                // The same coroutine runs from the setup branch below, with true in place of
                // false.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CertInstallCoroutine(mainActivity, false, portalUrl, null));
                return;
            case 7:
                // Forgetting the device is offered only when an enrollment is stored; otherwise
                // the tap does nothing.
                if (Enrollment.stored(mainActivity) != null) {
                    mainActivity.showActionDialog(DisableMode.FORGET);
                    return;
                }
                return;
            case 8:
                ActivityResultLauncher scanLauncher = mainActivity.scanLauncher;
                // Limits the scanner to QR codes, shows the prompt string, turns the beep off and
                // leaves orientation unlocked; the scan result returns through whatever callback
                // scanLauncher was registered with.
                ScanOptions scanOptions = new ScanOptions();
                scanOptions.setDesiredBarcodeFormats(Arrays.asList("QR_CODE"));
                String prompt = mainActivity.getString(R.string.scan_prompt);
                HashMap hashMap = (HashMap) scanOptions.getMoreExtras();
                if (prompt != null) {
                    hashMap.put("PROMPT_MESSAGE", prompt);
                }
                hashMap.put("BEEP_ENABLED", Boolean.FALSE);
                hashMap.put("SCAN_ORIENTATION_LOCKED", Boolean.FALSE);
                scanLauncher.launch(scanOptions);
                return;
            case 9:
                ProfileStore profileStore = mainActivity.getAppInstance().getProfileStore();
                // Restarts setup: the skipped-step set is emptied and setup_done is cleared before
                // the setup screen is shown, so no step stays skipped and setup no longer counts
                // as done.
                Set emptySet = kotlin.collections.SetsKt.emptySet();
                profileStore.prefs.edit().putStringSet("skipped", emptySet).apply();
                mainActivity.getAppInstance().getProfileStore().prefs.edit().putBoolean("setup_done", false).apply();
                mainActivity.showScreen(UiScreen.SETUP);
                return;
            case 10:
                // A null pending step maps to -1; otherwise the step's ordinal is looked up in
                // SwitchMaps, and a step that the table maps to 0 or to anything outside 1–7
                // throws NoWhenBranchMatchedException.
                SetupStep pendingStep = mainActivity.findPendingStep();
                switch (pendingStep == null ? -1 : SwitchMaps.$SwitchMap$app$tunnel$SetupStep[pendingStep.ordinal()]) {
                    case -1:
                        // With nothing left pending, setup is marked done and accountLoaded is
                        // reset before the screen change; the target is WEB when an enrollment is
                        // stored and PANEL otherwise.
                        mainActivity.getAppInstance().getProfileStore().prefs.edit().putBoolean("setup_done", true).apply();
                        mainActivity.accountLoaded = false;
                        if (Enrollment.stored(mainActivity) != null) {
                            afterSetup = UiScreen.WEB;
                        }
                        mainActivity.showScreen(afterSetup);
                        return;
                    case 0:
                    default:
                        throw new kotlin.NoWhenBranchMatchedException();
                    case 1:
                        Intent intent = mainActivity.getAdminGuard().createAddAdminIntent();
                        mainActivity.adminLauncher.launch(intent);
                        return;
                    case 2:
                        // Opens the system usage-access settings; a device without that screen
                        // falls back to the security settings.
                        try {
                            mainActivity.startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
                            return;
                        } catch (ActivityNotFoundException unused) {
                            mainActivity.openSecuritySettings();
                            return;
                        }
                    case 3:
                        try {
                            // The package: URI opens the overlay permission page for this app
                            // itself; a missing screen again falls back to the security settings.
                            mainActivity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + mainActivity.getPackageName())));
                            return;
                        } catch (ActivityNotFoundException unused2) {
                            mainActivity.openSecuritySettings();
                            return;
                        }
                    case 4:
                        // Builds the same QR scan as id 8.
                        ActivityResultLauncher scanLauncher2 = mainActivity.scanLauncher;
                        ScanOptions scanOptions2 = new ScanOptions();
                        scanOptions2.setDesiredBarcodeFormats(Arrays.asList("QR_CODE"));
                        String prompt2 = mainActivity.getString(R.string.scan_prompt);
                        HashMap hashMap2 = (HashMap) scanOptions2.getMoreExtras();
                        if (prompt2 != null) {
                            hashMap2.put("PROMPT_MESSAGE", prompt2);
                        }
                        hashMap2.put("BEEP_ENABLED", Boolean.FALSE);
                        hashMap2.put("SCAN_ORIENTATION_LOCKED", Boolean.FALSE);
                        scanLauncher2.launch(scanOptions2);
                        return;
                    case 5:
                        mainActivity.requestVpnPermission();
                        return;
                    case 6:
                        String portalUrl2 = mainActivity.getPortalUrl();
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CertInstallCoroutine(mainActivity, true, portalUrl2, null));
                        return;
                    case 7:
                        // The flag is saved before any settings screen opens, so it stays set even
                        // when neither action resolves and the loop ends without opening anything.
                        mainActivity.getAppInstance().getProfileStore().prefs.edit().putBoolean("always_visited", true).apply();
                        // open the first settings screen that exists on this device
                        for (String action : kotlin.collections.CollectionsKt.listOf(new String[]{"android.settings.VPN_SETTINGS", "android.settings.WIRELESS_SETTINGS"})) {
                            try {
                                mainActivity.startActivity(new Intent(action));
                                return;
                            } catch (ActivityNotFoundException unused3) {
                            }
                        }
                        return;
                }
            case 11:
                // Skipping adds the current pending step's enum name to the stored skipped set;
                // when nothing is pending, only the step list is refreshed.
                SetupStep stepToSkip = mainActivity.findPendingStep();
                if (stepToSkip != null) {
                    ProfileStore profileStore2 = mainActivity.getAppInstance().getProfileStore();
                    Set skipped = mainActivity.getAppInstance().getProfileStore().getSkipped();
                    String name = stepToSkip.name();
                    // Builds a new set from the stored names plus this one, sized by mapCapacity
                    // for size + 1; adding a name that is already present leaves the set
                    // unchanged, and LinkedHashSet keeps insertion order.
                    Set updated = new LinkedHashSet(kotlin.collections.MapsKt.mapCapacity(skipped.size() + 1));
                    updated.addAll(skipped);
                    updated.add(name);
                    profileStore2.prefs.edit().putStringSet("skipped", updated).apply();
                }
                mainActivity.updateSetupSteps();
                return;
            case 12:
                DeviceAdminGuard adminGuard = mainActivity.getAdminGuard();
                // The protect dialog appears only when device admin is inactive and uninstalling
                // is not allowed; either condition alone ends the tap silently.
                if (adminGuard.isAdminActive() || mainActivity.getAppInstance().getProfileStore().isUninstallAllowed()) {
                    return;
                }
                mainActivity.showProtectDialog(true);
                return;
            default:
                // Any id outside 0–12 repeats the protect toggle of id 1.
                if (mainActivity.getAppInstance().getTunnelManager().isProtected()) {
                    mainActivity.showActionDialog(DisableMode.DISABLE);
                    return;
                } else {
                    mainActivity.requestVpnPermission();
                    return;
                }
        }
    }
}
