package console;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.dalvanix.filter.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: the real FilterApp and MainActivity, with the
 * phone around them. It prints what the user sees, writes screen.png, then takes a user's steps
 * from standard input (see README). The phone keeps running between steps: its clock moves with
 * real time (the app's classes are instrumented, so their System.currentTimeMillis reads it), the
 * main looper runs, and each service the app starts is created at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {TunDevice.class, VpnSockets.class}, instrumentedPackages = {
        "net.dalvanix.", "app."})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppConsole {
    private static final List<String> WITH_ARGUMENT = Arrays.asList(
            "tap", "type", "link", "broadcast", "scan", "open", "wait", "network", "screen", "web", "download");

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result result = JUnitCore.runClasses(AppConsole.class);
        result.getFailures().forEach(f -> System.out.println("! " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A step that finds nothing to act on: printed as a plain line. */
    private static final class NotThere extends RuntimeException {
        NotThere(String message) {
            super(message);
        }
    }

    private Application app;
    private ActivityController<MainActivity> controller;
    private android.widget.Toast lastToast;
    /** The running services by class name: one instance each, as on a phone. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** The screen the app opened that waits for the user (a consent, a settings page ...), or null. */
    private ShadowActivity.IntentForResult waiting;
    /** The package in front: the app's own, another app the user opened, or null on the home screen. */
    private String front;
    /** The real time up to which the phone's clock has moved. */
    private long realAt;
    private boolean screenOn = true;
    /** The package that was in front when the screen went off. */
    private String beforeOff;

    @Test
    public void session() throws Exception {
        app = RuntimeEnvironment.getApplication();
        realAt = System.currentTimeMillis();
        SystemClock.setCurrentTimeMillis(realAt);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // As a phone tells a callback registered while a network is up: the app learns it is online.
        network("online");
        usage("android", UsageEvents.Event.SCREEN_INTERACTIVE);
        front = app.getPackageName();
        usage(front, UsageEvents.Event.ACTIVITY_RESUMED);
        settle();
        show();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.out.println("! " + e);
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                tick();
                continue;
            }
            String[] w = line.trim().split(" ", 2);
            try {
                if (w.length < 2 && WITH_ARGUMENT.contains(w[0])) {
                    throw new NotThere(w[0] + " needs an argument");
                }
                switch (w[0]) {
                    case "tap": view(w[1]).performClick(); break;
                    case "type": type(w[1].split(" ")); break;
                    case "link": toFront(app.getPackageName()); controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(w[1]))); break;
                    case "broadcast": app.sendBroadcast(new Intent(w[1])); break;
                    case "back": back(); break;
                    case "allow": answer(Activity.RESULT_OK, null); break;
                    case "deny": answer(Activity.RESULT_CANCELED, null); break;
                    case "scan": answer(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", w[1])); break;
                    case "ok": dialog().getButton(Dialog.BUTTON_POSITIVE).performClick(); break;
                    case "cancel": dialog().getButton(Dialog.BUTTON_NEGATIVE).performClick(); break;
                    case "open": open(w[1].split(" ", 2)); break;
                    case "home": toFront(null); break;
                    case "wait": pass(Long.parseLong(w[1])); break;
                    case "network": network(w[1]); break;
                    case "screen": screen(w[1]); break;
                    case "web": web(w[1].split(" ")); break;
                    case "weberror": webError(); break;
                    case "download": shadowOf(webView()).getDownloadListener()
                            .onDownloadStart(w[1], "AppConsole", "", "application/octet-stream", 0L); break;
                    case "quit": return;
                    case "show": case "": break;
                    default: System.out.println("? tap NAME | type NAME TEXT | link URL | broadcast ACTION | allow | deny | scan TEXT"
                            + " | back | ok | cancel | open PKG [LABEL] | home | wait N | network online|captive|offline"
                            + " | screen on|off | web URL [POST] | weberror | download URL | show | quit");
                }
            } catch (NotThere e) {
                System.out.println("! " + e.getMessage());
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
            tick();
        }
    }

    /**
     * The phone runs on: its clock catches up with real time, the due tasks run, and the services
     * started and the screens opened since are taken up.
     */
    private void tick() throws Exception {
        long real = System.currentTimeMillis();
        ShadowLooper.idleMainLooper(Math.max(0L, real - realAt), TimeUnit.MILLISECONDS);
        realAt = real;
        services();
        opened();
    }

    /** N seconds pass on the phone's clock, a second at a time, letting the app's threads run in between. */
    private void pass(long seconds) throws Exception {
        for (long s = 0; s < seconds; s++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            services();
            Thread.sleep(1);
        }
    }

    /**
     * As the system does: a service is created at its first start, later starts reach the same
     * instance, and a stop destroys it.
     */
    private void services() throws ClassNotFoundException {
        org.robolectric.shadows.ShadowApplication system = shadowOf(app);
        for (Intent intent; (intent = system.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        for (Intent intent; (intent = system.getNextStartedService()) != null; ) {
            if (intent.getComponent() != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    services.put(name, service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** A screen the app opened covers it (the activity pauses) until the user answers it. */
    private void opened() {
        for (ShadowActivity.IntentForResult next; (next = shadowOf(controller.get()).getNextStartedActivityForResult()) != null; ) {
            if (waiting == null && app.getPackageName().equals(front)) {
                controller.pause();
            }
            waiting = next;
        }
    }

    /**
     * Answers the screen that waits for the user (a consent, a settings page, the scanner, another
     * app's screen), as the user would there, and returns to the app: a screen opened for a result
     * gives it, and the activity resumes. Allowing VPN consent, the device admin or the overlay
     * permission grants it from then on, as the system does.
     */
    private void answer(int resultCode, Intent data) {
        if (waiting == null) {
            throw new NotThere("no screen is open to answer");
        }
        Intent opened = waiting.intent;
        String action = String.valueOf(opened.getAction());
        if (resultCode == Activity.RESULT_OK && opened.filterEquals(VpnService.prepare(app))) {
            ShadowVpnService.setPrepareResult(null);
        } else if (resultCode == Activity.RESULT_OK && action.equals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)) {
            shadowOf(app.getSystemService(DevicePolicyManager.class))
                    .setActiveAdmin((ComponentName) opened.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        } else if (resultCode == Activity.RESULT_OK && action.equals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
            ShadowSettings.setCanDrawOverlays(true);
        }
        boolean forResult = waiting.requestCode >= 0;
        waiting = null;
        if (forResult) {
            shadowOf(controller.get()).receiveResult(opened, resultCode, data);
        }
        if (app.getPackageName().equals(front)) {
            controller.resume();
        }
    }

    /** The back key: leaves an opened screen or another app, or goes to the app's screen. */
    private void back() {
        if (waiting != null) {
            answer(Activity.RESULT_CANCELED, null);
        } else if (app.getPackageName().equals(front)) {
            controller.get().onBackPressed();
        } else {
            toFront(null);
        }
    }

    /** The user opens the app PKG (installed as a launchable app LABEL when it is missing). */
    private void open(String[] args) throws Exception {
        String pkg = args[0];
        PackageManager pm = app.getPackageManager();
        if (pm.getLaunchIntentForPackage(pkg) == null) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.nonLocalizedLabel = args.length > 1 ? args[1] : pkg;
            shadowOf(pm).installPackage(info);
            ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
            shadowOf(pm).addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(main, launcher);
        }
        toFront(pkg);
    }

    /** Brings PKG to the front (null: the home screen), with the usage events the system records. */
    private void toFront(String pkg) {
        if (Objects.equals(pkg, front)) {
            return;
        }
        String own = app.getPackageName();
        if (front != null) {
            usage(front, UsageEvents.Event.ACTIVITY_PAUSED);
        }
        if (own.equals(front) && waiting == null) {
            controller.pause();
        }
        front = pkg;
        if (pkg != null) {
            usage(pkg, UsageEvents.Event.ACTIVITY_RESUMED);
        }
        if (own.equals(pkg) && waiting == null) {
            controller.resume();
        }
    }

    /** Records a usage event now, on the phone's clock (SystemClock's; the app's System.currentTimeMillis reads it). */
    private void usage(String pkg, int type) {
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(pkg, SystemClock.uptimeMillis(), type);
    }

    /** The phone's network changes: the system tells the registered callbacks and sends the connectivity broadcast. */
    private void network(String state) {
        if (!Arrays.asList("online", "captive", "offline").contains(state)) {
            throw new NotThere("network online|captive|offline");
        }
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager system = shadowOf(cm);
        Network network = ShadowNetwork.newInstance(1);
        boolean up = !state.equals("offline");
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(state.equals("captive")
                ? NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL : NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        system.clearAllNetworks();
        // A disconnected info would put network 1 back: offline leaves no network and no active one.
        system.setActiveNetworkInfo(up ? info : null);
        if (up) {
            system.addNetwork(network, info);
            system.setNetworkCapabilities(network, capabilities);
        }
        for (ConnectivityManager.NetworkCallback callback : system.getNetworkCallbacks()) {
            if (up) {
                callback.onAvailable(network);
                callback.onCapabilitiesChanged(network, capabilities);
            } else {
                callback.onLost(network);
            }
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The user's power key: the screen goes off or on, and the app in front pauses or resumes, with
     * the usage events and the broadcast the system sends.
     */
    private void screen(String state) {
        if (!Arrays.asList("on", "off").contains(state)) {
            throw new NotThere("screen on|off");
        }
        if (screenOn == state.equals("on")) {
            throw new NotThere("the screen is already " + state);
        }
        screenOn = state.equals("on");
        if (screenOn) {
            usage("android", UsageEvents.Event.SCREEN_INTERACTIVE);
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            toFront(beforeOff);
        } else {
            beforeOff = front;
            toFront(null);
            usage("android", UsageEvents.Event.SCREEN_NON_INTERACTIVE);
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        }
    }

    /**
     * The user taps a link in the page (GET) or submits a form there (POST). As the WebView does,
     * it asks the client before it follows a link (never for a POST); what the client lets through
     * loads in the WebView.
     */
    private void web(String[] args) {
        WebView web = webView();
        WebViewClient client = webClient(web);
        String method = args.length > 1 ? args[1].toUpperCase() : "GET";
        WebResourceRequest request = request(args[0], method);
        if (method.equals("POST") || !client.shouldOverrideUrlLoading(web, request)) {
            client.shouldInterceptRequest(web, request);
            web.loadUrl(args[0]);
            client.onPageStarted(web, args[0], null);
            client.onPageFinished(web, args[0]);
        }
    }

    /** The page shown fails to load. */
    private void webError() {
        WebView web = webView();
        webClient(web).onReceivedError(web, request(String.valueOf(web.getUrl()), "GET"), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        });
    }

    private WebView webView() {
        View web = shown(v -> v instanceof WebView);
        if (web == null) {
            throw new NotThere("no web page is on the screen");
        }
        return (WebView) web;
    }

    private static WebViewClient webClient(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    /** A main-frame request for the URL, as the WebView hands it to its client. */
    private static WebResourceRequest request(String url, String method) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return method;
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    /** Types the rest of the words into the field named by the first ones (its id name, text or hint). */
    private void type(String[] words) {
        for (int n = words.length; n > 0; n--) {
            View field = find(String.join(" ", Arrays.copyOf(words, n)));
            if (field instanceof EditText) {
                ((EditText) field).setText(String.join(" ", Arrays.copyOfRange(words, n, words.length)));
                return;
            }
        }
        throw new NotThere("no field " + words[0] + " on the screen");
    }

    private View view(String name) {
        View v = find(name);
        if (v == null) {
            throw new NotThere("nothing called " + name + " on the screen");
        }
        return v;
    }

    /** A view the user sees, by its id name, else by its shown text or hint; or null. */
    private View find(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        View v = shown(x -> id != 0 && x.getId() == id);
        return v != null ? v : shown(x -> x instanceof TextView && (name.equalsIgnoreCase(String.valueOf(((TextView) x).getText()))
                || name.equalsIgnoreCase(String.valueOf(((TextView) x).getHint()))));
    }

    /**
     * The first shown view that matches in what the user sees, top first: the windows over other
     * apps, then the open dialog or else the screen of the app, when it is in front.
     */
    private View shown(Predicate<View> match) {
        List<View> windows = overlays();
        Dialog d = ShadowDialog.getLatestDialog();
        if (app.getPackageName().equals(front) && waiting == null) {
            windows.add(d != null && d.isShowing() ? d.getWindow().getDecorView() : controller.get().getWindow().getDecorView());
        }
        for (View window : windows) {
            View v = shown(window, match);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static View shown(View v, Predicate<View> match) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing() || !app.getPackageName().equals(front) || waiting != null) {
            throw new NotThere("no dialog is open");
        }
        return (AlertDialog) d;
    }

    private void show() throws Exception {
        Activity a = controller.get();
        View root = a.getWindow().getDecorView();
        if (app.getPackageName().equals(front)) {
            System.out.println("---- screen ----");
            print(a, root);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                System.out.println("---- dialog ----");
                print(a, d.getWindow().getDecorView());
            }
        } else {
            System.out.println("---- " + (!screenOn ? "the screen is off" : "in front: " + (front != null ? front : "the home screen")) + " ----");
        }
        if (waiting != null) {
            System.out.println("opened, waiting for the user (allow / deny / back / scan TEXT): " + waiting.intent);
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
    private static List<View> overlays() {
        android.view.WindowManager wm = RuntimeEnvironment.getApplication().getSystemService(android.view.WindowManager.class);
        List<View> views = new ArrayList<>();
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
            CharSequence hint = v instanceof EditText && ((TextView) v).getText().length() == 0 ? ((TextView) v).getHint() : null;
            System.out.println(kind + " " + id + ": " + ((TextView) v).getText() + (hint != null ? "(" + hint + ")" : "")
                    + (v.isEnabled() ? "" : " (disabled)") + (error != null ? "  !" + error : ""));
        } else if (v instanceof WebView) {
            System.out.println("[web] " + ((WebView) v).getUrl());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(a, ((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
