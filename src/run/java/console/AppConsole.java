package console;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import net.dalvanix.filter.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here: the real FilterApp and MainActivity. It prints
 * what the screen shows, writes screen.png, then takes a user's steps from standard input:
 * tap ID, type ID TEXT, link URL, broadcast ACTION, allow, deny, scan TEXT, back, show, ok,
 * cancel, quit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = TunDevice.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppConsole {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result result = JUnitCore.runClasses(AppConsole.class);
        result.getFailures().forEach(f -> System.out.println("! " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private ActivityController<MainActivity> controller;
    private android.widget.Toast lastToast;

    @Test
    public void session() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" ", 3);
            try {
                switch (w[0]) {
                    case "tap": view(w[1]).performClick(); break;
                    case "type": ((EditText) view(w[1])).setText(w.length > 2 ? w[2] : ""); break;
                    case "link": controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(w[1]))); break;
                    case "broadcast": RuntimeEnvironment.getApplication().sendBroadcast(new Intent(w[1])); break;
                    case "back": controller.get().onBackPressed(); break;
                    case "allow": answer(Activity.RESULT_OK, null); break;
                    case "deny": answer(Activity.RESULT_CANCELED, null); break;
                    case "scan": answer(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", w[1])); break;
                    case "ok": dialogButton(Dialog.BUTTON_POSITIVE); break;
                    case "cancel": dialogButton(Dialog.BUTTON_NEGATIVE); break;
                    case "quit": return;
                    case "show": case "": break;
                    default: System.out.println("? tap ID | type ID TEXT | link URL | broadcast ACTION | allow | deny | scan TEXT | back | ok | cancel | show | quit");
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            settle();
            show();
        }
    }

    private void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            startServices();
        }
    }

    /** As the system does, creates and starts each service that the app asked for. */
    private void startServices() throws ClassNotFoundException {
        ShadowApplication app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (intent.getComponent() != null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        }
    }

    /**
     * Answers the screen that the app opened for a result (a consent, a settings page, the
     * scanner), as the user would there. Allowing the VPN consent grants it from then on.
     */
    private void answer(int resultCode, Intent data) {
        Activity a = controller.get();
        org.robolectric.shadows.ShadowActivity.IntentForResult opened =
                org.robolectric.Shadows.shadowOf(a).getNextStartedActivityForResult();
        Intent consent = android.net.VpnService.prepare(a);
        if (resultCode == Activity.RESULT_OK && consent != null && consent.filterEquals(opened.intent)) {
            org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        }
        org.robolectric.Shadows.shadowOf(a).receiveResult(opened.intent, resultCode, data);
    }

    private View view(String idName) {
        Activity a = controller.get();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.findViewById(id) : null;
        for (View overlay : overlays()) {
            v = v != null ? v : overlay.findViewById(id);
        }
        return v != null ? v : a.findViewById(id);
    }

    private void dialogButton(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) d).getButton(which).performClick();
    }

    private void show() throws Exception {
        Activity a = controller.get();
        View root = a.getWindow().getDecorView();
        System.out.println("---- screen ----");
        print(a, root);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("---- dialog ----");
            print(a, d.getWindow().getDecorView());
        }
        Intent opened = org.robolectric.Shadows.shadowOf(a).peekNextStartedActivityForResult() != null
                ? org.robolectric.Shadows.shadowOf(a).peekNextStartedActivityForResult().intent : null;
        if (opened != null) {
            System.out.println("opened for a result (allow / deny / scan TEXT): " + opened);
        }
        for (View overlay : overlays()) {
            System.out.println("---- over other apps ----");
            print(a, overlay);
        }
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- (screen.png written) ----");
    }

    /** The windows that the app put over other apps (the lock overlay). */
    private static java.util.List<View> overlays() {
        android.view.WindowManager wm = RuntimeEnvironment.getApplication().getSystemService(android.view.WindowManager.class);
        java.util.List<View> views = new java.util.ArrayList<>();
        for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) {
            if (v.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                    && ((android.view.WindowManager.LayoutParams) v.getLayoutParams()).type
                    == android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                views.add(v);
            }
        }
        return views;
    }

    private void print(Activity a, View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            String id = v.getId() > 0 ? a.getResources().getResourceEntryName(v.getId()) : "";
            String kind = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x]" : "[ ]")
                    : v instanceof Button ? "[button]" : v instanceof EditText ? "[field]" : "";
            CharSequence error = ((TextView) v).getError();
            System.out.println(kind + " " + id + ": " + ((TextView) v).getText() + (v.isEnabled() ? "" : " (disabled)")
                    + (error != null ? "  !" + error : ""));
        } else if (v instanceof android.webkit.WebView) {
            System.out.println("[web] " + ((android.webkit.WebView) v).getUrl());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(a, ((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
