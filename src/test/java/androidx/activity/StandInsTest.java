package androidx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.CoroutineScopeKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The AAR stand-ins in stubs/: the result launcher, lifecycleScope, the scanner contract, the dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandInsTest {
    public static class Host extends ComponentActivity {
        final List<String> scanned = new ArrayList<>();
        ActivityResultLauncher<ScanOptions> scan;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            scan = registerForActivityResult(new ScanContract(), (ScanIntentResult r) -> scanned.add(r.getContents()));
        }
    }

    @Test
    public void scanResultReachesTheCallbackAndScopeEndsWithTheActivity() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        host.scan.launch(new ScanOptions().setDesiredBarcodeFormats(List.of(ScanOptions.QR_CODE)));
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "filterapp://enroll?x=1"));
        host.scan.launch(new ScanOptions());
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(java.util.Arrays.asList("filterapp://enroll?x=1", null), host.scanned);

        assertTrue(CoroutineScopeKt.isActive(LifecycleOwnerKt.getLifecycleScope(host)));
        controller.pause().stop().destroy();
        assertFalse(CoroutineScopeKt.isActive(LifecycleOwnerKt.getLifecycleScope(host)));
    }

    @Test
    public void dialogBuilderShowsAPlatformDialog() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        List<Integer> clicks = new ArrayList<>();
        AlertDialog dialog = new MaterialAlertDialogBuilder(host)
                .setTitle("title")
                .setMessage("message")
                .setPositiveButton("yes", (DialogInterface d, int which) -> clicks.add(which))
                .setNegativeButton("no", null)
                .create();
        dialog.setCancelable(false);
        dialog.show();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), clicks);
        assertFalse(dialog.isShowing());
    }
}
