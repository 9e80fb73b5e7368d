package net.dalvanix.filter;

import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.journeyapps.barcodescanner.ScanContract;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.dns.RequestHandler;
import app.tunnel.ActionClickListener;
import app.tunnel.ActivityHelper;
import app.tunnel.ButtonClickHandler;
import app.tunnel.DeviceAdminGuard;
import app.tunnel.DeviceModels;
import app.tunnel.DeviceStorage;
import app.tunnel.DeviceStatus;
import app.tunnel.DialogClickListener;
import app.tunnel.EnrollLinkClickListener;
import app.tunnel.DialogShowListener;
import app.tunnel.DisableMode;
import app.tunnel.DownloadHandler;
import app.tunnel.EnrollLink;
import app.tunnel.Enrollment;
import app.tunnel.CaTrustCheckJob;
import app.tunnel.FilterWebViewClient;
import app.tunnel.ListSyncCoroutine;
import app.tunnel.MainTaskSupplier;
import app.tunnel.PendingCode;
import app.tunnel.PendingCodesKt;
import app.tunnel.Profile;
import app.tunnel.CredentialTypeListener;
import app.tunnel.ProfileStore;
import app.tunnel.ResultCallback;
import app.tunnel.ServerConfigCoroutine;
import app.tunnel.SetupStep;
import app.tunnel.ProfileSyncCoroutine;
import app.tunnel.TunnelManager;
import app.tunnel.UiScreen;
import app.tunnel.UsageStore;
import app.tunnel.UsageTracker;
import app.tunnel.VpnGrantedCoroutine;
import net.dalvanix.filter.databinding.MainBinding;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.text.MatchResult;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import app.tunnel.EnrollLinkParser;
import net.dalvanix.filter.databinding.DialogPinBinding;

/**
 * The app's one screen. It shows one of the four parts of UiScreen: WIZARD (the device profile)
 * while there is no profile, SETUP while setup is not done, then PANEL or WEB (the portal). The
 * buttons, dialogs, the WebView and the activity results are handled by the listener classes in
 * app.tunnel, which this activity creates and hands itself to.
 */
public class MainActivity extends ComponentActivity {
    /**
     * Hosts whose join links are accepted. The filter.portal.hosts property (comma-separated)
     * replaces this default; runs and tests point it at their own portal.
     */
    public static final String DEFAULT_PORTAL_HOSTS = "portal.dalvanix.net";
    private static volatile List<String> portalHosts = splitHosts(DEFAULT_PORTAL_HOSTS);

    public MainBinding binding;
    public UiScreen screen = UiScreen.WIZARD;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The portal page was loaded into the WebView (false makes the next visit load it again). */
    public boolean accountLoaded;
    /** The last main-frame request was a POST (lastUrl): the page must not be reloaded. */
    public boolean reloadBlocked;
    public String lastUrl;
    /** The enrollment as it was when the PIN dialog sent its request. */
    public Enrollment linkPending;
    public boolean enrollDialogShown;
    /** The join link kept while the VPN consent for it is asked (saved as pending_boot). */
    public String pendingBoot;
    public boolean certPending;
    public boolean certDone;
    public boolean isReachable;
    public boolean isLoggedIn;
    public String canonicalOvrPart;
    /** The device status last loaded from the portal. */
    public DeviceStatus deviceStatus;
    /** What caTrustCheckJob loaded last: whether the stored portal certificate is trusted. */
    public Object caTrusted;
    public boolean unenrollRunning;

    /** The QR scanner. */
    public ActivityResultLauncher scanLauncher;
    /** VPN consent for turning the filter on. */
    public ActivityResultLauncher vpnLauncher;
    /** VPN consent asked before a join link (pending_boot) is used. */
    public ActivityResultLauncher vpnPermissionLauncher;
    public ActivityResultLauncher adminLauncher;

    private final Lazy adminGuard = LazyKt.lazy(new MainTaskSupplier(this, 0));
    private final Lazy userStore = LazyKt.lazy(new MainTaskSupplier(this, 1));
    private final Lazy scheduler = LazyKt.lazy(new MainTaskSupplier(this, 2));
    private final Lazy usageTracker = LazyKt.lazy(new MainTaskSupplier(this, 3));
    /** Tunnel state changes refresh the screen (RequestHandler kind 2). */
    private final RequestHandler tunnelListener = new RequestHandler(2, this);
    private AlertDialog shownDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scanLauncher = registerForActivityResult(new ScanContract(), new ResultCallback(this, 0));
        vpnLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultCallback(this, 1));
        vpnPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultCallback(this, 2));
        adminLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultCallback(this, 3));
        readPortalHosts();

        binding = MainBinding.inflate(getLayoutInflater());
        setContentView(binding.root);
        MainBinding b = binding;
        b.portalButton.setOnClickListener(new ActionClickListener(this, 0));
        b.connectButton.setOnClickListener(new ActionClickListener(this, 1));
        b.syncButton.setOnClickListener(new ActionClickListener(this, 2));
        b.statusButton.setOnClickListener(new ActionClickListener(this, 3));
        b.webReloadButton.setOnClickListener(new ActionClickListener(this, 4));
        b.webPanelButton.setOnClickListener(new ActionClickListener(this, 5));
        b.certButton.setOnClickListener(new ActionClickListener(this, 6));
        b.forgetButton.setOnClickListener(new ActionClickListener(this, 7));
        b.scanButton.setOnClickListener(new ActionClickListener(this, 8));
        b.restartSetupButton.setOnClickListener(new ActionClickListener(this, 9));
        b.stepButton.setOnClickListener(new ActionClickListener(this, 10));
        b.skipButton.setOnClickListener(new ActionClickListener(this, 11));
        b.protectButton.setOnClickListener(new ActionClickListener(this, 12));
        Map<String, Integer> kinds = new LinkedHashMap<>();
        kinds.put("phone", R.id.kind_phone);
        kinds.put("tablet", R.id.kind_tablet);
        kinds.put("other", R.id.kind_other);
        b.saveButton.setOnClickListener(new ButtonClickHandler(this, kinds, deviceModel(), 1));
        b.linkButton.setOnClickListener(v -> {
            String text = String.valueOf(b.portalTokenInput.getText()).trim();
            if (!text.isEmpty()) {
                handleLinkUrl(text);
            }
        });

        WebSettings settings = b.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        b.webView.setWebViewClient(new FilterWebViewClient(this));
        b.webView.setDownloadListener(new DownloadHandler(this));

        getAppInstance().getTunnelManager().getStateListeners().add(tunnelListener);
        if (getEnrollment() != null) {
            GuardService.start(this);
        }
        showScreen(startScreen());
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (screen != UiScreen.WIZARD) {
            new MainTaskSupplier(this, 5).invoke();
        }
        updateUi();
    }

    @Override
    protected void onDestroy() {
        getAppInstance().getTunnelManager().getStateListeners().remove(tunnelListener);
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (screen == UiScreen.WEB && binding.webView.canGoBack()) {
            binding.webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    // ---- the app and its parts ----

    public final FilterApp getAppInstance() {
        return (FilterApp) getApplication();
    }

    /** The stores that forgetting the device clears (session, settings, usage). */
    public final DeviceStorage getStorage() {
        return new DeviceStorage(getAppInstance());
    }

    public final DeviceAdminGuard getAdminGuard() {
        return (DeviceAdminGuard) adminGuard.getValue();
    }

    public final UsageStore getUserStore() {
        return (UsageStore) userStore.getValue();
    }

    public final ActivityHelper getScheduler() {
        return (ActivityHelper) scheduler.getValue();
    }

    public final UsageTracker getUsageTracker() {
        return (UsageTracker) usageTracker.getValue();
    }

    /** The stored enrollment, or null while the device has not joined a portal. */
    public final Enrollment getEnrollment() {
        return Enrollment.stored(this);
    }

    // ---- screens ----

    private UiScreen startScreen() {
        ProfileStore profiles = getAppInstance().getProfileStore();
        if (profiles.getProfile() == null) {
            return UiScreen.WIZARD;
        }
        if (!profiles.prefs.getBoolean("setup_done", false)) {
            return UiScreen.SETUP;
        }
        return getEnrollment() != null && getAppInstance().getTunnelManager().isProtected() ? UiScreen.WEB : UiScreen.PANEL;
    }

    public final void showScreen(UiScreen next) {
        // the portal needs an enrollment; without one the panel is shown
        if (next == UiScreen.WEB && getEnrollment() == null) {
            next = UiScreen.PANEL;
        }
        screen = next;
        MainBinding b = binding;
        b.wizardScreen.setVisibility(next == UiScreen.WIZARD ? View.VISIBLE : View.GONE);
        b.setupScreen.setVisibility(next == UiScreen.SETUP ? View.VISIBLE : View.GONE);
        b.panelScreen.setVisibility(next == UiScreen.PANEL ? View.VISIBLE : View.GONE);
        b.webScreen.setVisibility(next == UiScreen.WEB ? View.VISIBLE : View.GONE);
        switch (next) {
            case WIZARD:
                fillProfileForm();
                break;
            case SETUP:
                loadCaCertificate();
                updateSetupSteps();
                break;
            case WEB:
                if (!accountLoaded) {
                    loadPortalPage();
                }
                break;
            default:
                break;
        }
        updateUi();
    }

    private void fillProfileForm() {
        Profile profile = getAppInstance().getProfileStore().getProfile();
        if (profile == null) {
            return;
        }
        binding.nameInput.setText(profile.name);
        int kindId = "tablet".equals(profile.kind) ? R.id.kind_tablet : "other".equals(profile.kind) ? R.id.kind_other : R.id.kind_phone;
        binding.kindGroup.check(kindId);
        binding.allowUninstallCheck.setChecked(profile.allowUninstall);
    }

    /** Brings the buttons and the state line in line with the enrollment and the tunnel. */
    public final void updateUi() {
        MainBinding b = binding;
        if (b == null) {
            return;
        }
        Enrollment enrollment = getEnrollment();
        boolean enrolled = enrollment != null;
        boolean running = getAppInstance().getTunnelManager().isProtected();
        b.stateText.setText(!enrolled ? R.string.state_not_enrolled : running ? R.string.state_protected : R.string.state_unprotected);
        b.connectButton.setText(running ? R.string.filter_off : R.string.filter_on);
        int enrolledOnly = enrolled ? View.VISIBLE : View.GONE;
        b.connectButton.setVisibility(enrolledOnly);
        b.syncButton.setVisibility(enrolledOnly);
        b.statusButton.setVisibility(enrolledOnly);
        b.portalButton.setVisibility(enrolledOnly);
        b.certButton.setVisibility(enrolledOnly);
        b.forgetButton.setVisibility(enrolledOnly);
        b.scanButton.setVisibility(enrolled ? View.GONE : View.VISIBLE);
        boolean unprotected = !getAdminGuard().isAdminActive() && !getAppInstance().getProfileStore().isUninstallAllowed();
        b.protectButton.setVisibility(unprotected ? View.VISIBLE : View.GONE);
        if (screen == UiScreen.SETUP) {
            updateSetupSteps();
        }
    }

    public final void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public final void showErrorDialog(Throwable error) {
        String message = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
        show(new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.error_title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create());
    }

    private void show(AlertDialog dialog) {
        shownDialog = dialog;
        dialog.show();
    }

    private boolean dialogShowing() {
        return shownDialog != null && shownDialog.isShowing();
    }

    // ---- setup steps ----

    /** The first step that is neither done nor skipped, or null when setup has nothing left. */
    public final SetupStep findPendingStep() {
        Set<String> skipped = getAppInstance().getProfileStore().getSkipped();
        for (SetupStep step : SetupStep.values()) {
            if (!isStepDone(step) && !skipped.contains(step.name())) {
                return step;
            }
        }
        return null;
    }

    private boolean isStepDone(SetupStep step) {
        switch (step) {
            case DEVICE_ADMIN:
                return getAdminGuard().isAdminActive();
            case USAGE_ACCESS:
                return getUsageTracker().hasUsageAccess();
            case OVERLAY:
                return Settings.canDrawOverlays(this);
            case ENROLL:
                return getEnrollment() != null;
            case VPN:
                return VpnService.prepare(this) == null;
            case CERTIFICATE:
                return certDone || Boolean.TRUE.equals(caTrusted);
            default:
                return getAppInstance().getProfileStore().prefs.getBoolean("always_visited", false)
                        || getAppInstance().getTunnelManager().isAlwaysOn();
        }
    }

    /** Lists the steps with their state and names the pending one on the step button. */
    public final void updateSetupSteps() {
        MainBinding b = binding;
        Set<String> skipped = getAppInstance().getProfileStore().getSkipped();
        StringBuilder text = new StringBuilder();
        for (SetupStep step : SetupStep.values()) {
            int state = isStepDone(step) ? R.string.setup_step_done
                    : skipped.contains(step.name()) ? R.string.setup_step_skipped : R.string.setup_step_pending;
            text.append(getString(step.labelRes)).append(": ").append(getString(state)).append('\n');
        }
        b.setupStepsText.setText(text.toString().trim());
        SetupStep pending = findPendingStep();
        b.stepButton.setText(pending == null ? getString(R.string.setup_finish)
                : getString(R.string.setup_do_step, getString(pending.labelRes)));
        b.skipButton.setVisibility(pending == null ? View.GONE : View.VISIBLE);
    }

    public final void openSecuritySettings() {
        try {
            startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        } catch (android.content.ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /**
     * Has CaTrustCheckJob check in the background whether the stored portal certificate (ca_der)
     * is among the trusted CA certificates (caTrusted, then the setup steps follow). On the setup
     * screen, one downloaded here but not installed (the user came back from the settings without
     * installing it) is offered for install once more.
     */
    public final void loadCaCertificate() {
        String der = getAppInstance().getEnrollmentStore().prefs.getString("ca_der", null);
        if (der == null) {
            return;
        }
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new CaTrustCheckJob(this, Base64.getDecoder().decode(der)));
        if (certPending && !certDone && !Boolean.TRUE.equals(caTrusted) && screen == UiScreen.SETUP && !dialogShowing()) {
            certPending = false;
            show(new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.cert_install_title)
                    .setMessage(R.string.cert_pending_message)
                    .setPositiveButton(R.string.open_settings, new DialogClickListener(4, this))
                    .setNegativeButton(R.string.later, null)
                    .create());
        }
    }

    // ---- portal ----

    /** The portal's base URL of the stored enrollment, "" while there is none. */
    public final String getPortalUrl() {
        Enrollment enrollment = getEnrollment();
        return enrollment != null ? enrollment.portal : "";
    }

    /** Whether the address is on the enrolled portal (same host and port). */
    public final boolean isPortalUri(Uri uri) {
        String portal = getPortalUrl();
        if (portal.isEmpty() || uri.getHost() == null) {
            return false;
        }
        Uri base = Uri.parse(portal);
        return uri.getHost().equalsIgnoreCase(base.getHost()) && port(uri) == port(base);
    }

    private static int port(Uri uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equals(uri.getScheme()) ? 443 : "http".equals(uri.getScheme()) ? 80 : -1;
    }

    public static List<String> getPortalHosts() {
        return portalHosts;
    }

    private void readPortalHosts() {
        portalHosts = splitHosts(System.getProperty("filter.portal.hosts", DEFAULT_PORTAL_HOSTS));
    }

    private static List<String> splitHosts(String text) {
        List<String> hosts = new ArrayList<>();
        for (String host : text.split(",")) {
            if (!host.trim().isEmpty()) {
                hosts.add(host.trim());
            }
        }
        return hosts;
    }

    private void loadPortalPage() {
        String portal = getPortalUrl();
        if (portal.isEmpty()) {
            return;
        }
        accountLoaded = true;
        binding.webView.loadUrl(portal + "/");
    }

    /** Shows the portal with a fresh load. */
    public final void openPortal() {
        accountLoaded = false;
        showScreen(UiScreen.WEB);
    }

    /**
     * Loads the device status from the portal (ServerConfigCoroutine: the status line and the
     * settings it carries), and reloads the portal page, or loads it when it is not loaded; a page
     * reached by POST stays.
     */
    public final void refreshPortal() {
        if (binding == null || getEnrollment() == null) {
            return;
        }
        launch(this, new ServerConfigCoroutine(this, getEnrollment()));
        if (!accountLoaded) {
            loadPortalPage();
        } else if (!reloadBlocked) {
            binding.webView.reload();
        }
    }

    // ---- links and enrollment ----

    private void handleIntent(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data != null && "filterapp".equals(data.getScheme())) {
            intent.setData(null);
            handleLinkUrl(data.toString());
        }
    }

    /**
     * A join link from the scanner, the portal, a typed link or another app. Without a device
     * profile it is kept as pending_link and used once the profile is saved; otherwise the user
     * confirms it (EnrollLinkClickListener kind 1: VPN consent first, then the enrollment).
     */
    public final void handleLinkUrl(String url) {
        EnrollLink link = EnrollLinkParser.parse(url, getPortalHosts());
        if (link == null) {
            showToast(getString(R.string.link_invalid));
            return;
        }
        ProfileStore profiles = getAppInstance().getProfileStore();
        if (profiles.getProfile() == null) {
            profiles.prefs.edit().putString("pending_link", url).apply();
            showToast(getString(R.string.link_saved_for_profile));
            showScreen(UiScreen.WIZARD);
            return;
        }
        pendingBoot = url;
        show(new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.enroll_confirm_title)
                .setMessage(getString(R.string.enroll_confirm_message, Uri.parse(link.portal).getHost()))
                .setPositiveButton(R.string.enroll_confirm_join, new EnrollLinkClickListener(this, link, 1))
                .setNegativeButton(R.string.cancel, null)
                .create());
    }

    /** The VPN consent for a join link was given, or is not needed: the device enrolls with it. */
    public final void enrollWithLink(EnrollLink link) {
        new EnrollLinkClickListener(this, link, 0).onClick(null, 0);
    }

    /**
     * Stores the enrollment the portal gave (EnrollJob; the profile went with the request, so
     * it counts as sent) and starts the guard. The screen is brought up to date by
     * enrollCoroutine once the job returns.
     */
    public static void saveEnrollment(MainActivity activity, Enrollment enrollment, Profile profile) {
        activity.getAppInstance().getEnrollmentStore().save(enrollment);
        activity.getAppInstance().getProfileStore().prefs.edit().putBoolean("synced", profile != null).apply();
        activity.runOnUiThread(() -> {
            activity.pendingBoot = null;
            activity.accountLoaded = false;
            GuardService.start(activity);
        });
    }

    /** Sends the device profile to the portal unless it was sent since it last changed. */
    public final void syncProfileIfNeeded() {
        Enrollment enrollment = getEnrollment();
        ProfileStore profiles = getAppInstance().getProfileStore();
        Profile profile = profiles.getProfile();
        if (enrollment == null || profile == null || profiles.prefs.getBoolean("synced", false)) {
            return;
        }
        launch(this, new ProfileSyncCoroutine(enrollment, profile, this));
    }

    /** Runs a coroutine in the activity's lifecycle scope. */
    public static Job launch(MainActivity activity, Function2 block) {
        return BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, block);
    }

    // ---- the filter (VPN) ----

    /** Asks for the VPN consent when it is missing; with it, the filter goes on. */
    public final void requestVpnPermission() {
        Intent consent = VpnService.prepare(this);
        if (consent == null) {
            launch(this, new VpnGrantedCoroutine(this, null));
        } else {
            vpnLauncher.launch(consent);
        }
    }

    /**
     * Re-reads the tunnel state. An enrolled device whose filter is off and lacks the VPN consent
     * is asked to turn it on; a running filter without always-on VPN points to the VPN settings.
     */
    public final void refreshVpnState() {
        updateUi();
        if (getEnrollment() == null || dialogShowing() || isFinishing()) {
            return;
        }
        TunnelManager tunnel = getAppInstance().getTunnelManager();
        if (!tunnel.isProtected()) {
            if (VpnService.prepare(this) != null) {
                show(new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.vpn_off_title)
                        .setMessage(R.string.vpn_off_message)
                        .setPositiveButton(R.string.vpn_turn_on, new DialogClickListener(0, this))
                        .setNegativeButton(R.string.later, null)
                        .create());
            }
        } else if (!tunnel.isAlwaysOn() && !getAppInstance().getProfileStore().prefs.getBoolean("always_visited", false)) {
            getAppInstance().getProfileStore().prefs.edit().putBoolean("always_visited", true).apply();
            show(new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.always_on_title)
                    .setMessage(R.string.always_on_message)
                    .setPositiveButton(R.string.open_settings, new DialogClickListener(3, this))
                    .setNegativeButton(R.string.later, null)
                    .create());
        }
    }

    // ---- dialogs ----

    /** Asks to turn on the device admin that protects the filter from removal. */
    public final void showProtectDialog(boolean cancelable) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.protect_title);
        builder.setMessage(R.string.protect_message);
        builder.setPositiveButton(R.string.vpn_turn_on, new DialogClickListener(1, this));
        if (cancelable) {
            builder.setNegativeButton(R.string.later, null);
        }
        AlertDialog dialog = builder.create();
        dialog.setCancelable(cancelable);
        show(dialog);
    }

    /**
     * The PIN dialog: pause or turn off (DISABLE) or forget (FORGET) with the parent's password or
     * code. Its positive button gets ClickHandler through DialogShowListener, so a wrong code keeps
     * the dialog open.
     */
    public final void showActionDialog(DisableMode mode) {
        DialogPinBinding pin = DialogPinBinding.inflate(getLayoutInflater());
        pin.durationGroup.setVisibility(mode == DisableMode.DISABLE ? View.VISIBLE : View.GONE);
        pin.credentialGroup.setOnCheckedChangeListener(new CredentialTypeListener(pin, this, mode));
        updateCredentialForm(pin, this, mode);
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(mode.labelRes)
                .setMessage(mode.descRes)
                .setView(pin.root)
                .setPositiveButton(mode.labelRes, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogShowListener(dialog, pin, this, mode, getEnrollment()));
        show(dialog);
    }

    /** Whether the PIN dialog takes a code from the parent's app rather than the password. */
    public static boolean isCodeMode(DialogPinBinding pin) {
        return pin.credentialGroup.getCheckedRadioButtonId() == R.id.credential_code;
    }

    /** Sets the PIN field and its hint for a password or a code. */
    public static void updateCredentialForm(DialogPinBinding pin, MainActivity activity, DisableMode mode) {
        boolean code = isCodeMode(pin);
        pin.editPin.setInputType(code ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pin.editPin.setText("");
        pin.pinLayout.setError(null);
        pin.hintText.setText(code ? mode.hintRes : R.string.pin_hint_password);
    }

    /** Sends the parent's codes that were accepted offline (pending_disable, pending_unenroll). */
    public final void processPendingRequests() {
        if (unenrollRunning) {
            return;
        }
        UsageStore store = getUserStore();
        for (DisableMode mode : DisableMode.values()) {
            List<PendingCode> items = PendingCode.fromJson(store.prefs.getString(PendingCodesKt.pendingListKey(mode), null));
            if (!items.isEmpty()) {
                // one list a run; ListSyncCoroutine clears the flag when it is done
                unenrollRunning = true;
                launch(this, new ListSyncCoroutine(this, items, mode));
                return;
            }
        }
    }

    // ---- the device model for the profile ----

    private static String deviceModel() {
        String model = Build.MODEL != null ? Build.MODEL : "";
        MatchResult match = DeviceModels.modelPattern.find(model, 0);
        if (match != null) {
            Object name = ((Map<?, ?>) DeviceModels.modelNames).get(match.getGroupValues().get(1));
            if (name != null) {
                return (String) name;
            }
        }
        return model;
    }
}
