/*
 * Exercises the panel of an enrolled device against a PortalStub on loopback. It covers sync and
 * reconnect, status loading, the in-app portal WebView and its link routing, certificate download,
 * setup steps, uninstall protection and an unreachable portal. The enroll fixture writes a
 * finished profile, starts the activity through a kept controller, joins through EnrollClient,
 * stores the result with saveEnrollment and keeps the portal's device record. WebView routing is
 * tested by calling the shadow's WebViewClient directly with requests from request. Started
 * intents are read from the activity shadow.
 */
package net.dalvanix.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import app.tunnel.EnrollClient;
import app.tunnel.Enrollment;
import app.tunnel.OtpVerifier;
import app.tunnel.Profile;
import app.tunnel.SetupStep;
import app.tunnel.UiScreen;
import app.tunnel.Watchdog;
import local.PortalStub;

/** The panel's jobs on an enrolled device, with the portal stand-in answering on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PanelJobsTest {
    private PortalStub portal;
    /**
     * The one device the fixture enrolled; its fields show what the app sent to the portal.
     */
    private PortalStub.Device device;
    /**
     * Kept so a test can drive lifecycle steps such as pause and resume on the same activity.
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MainActivity activity;

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    @Before
    public void enroll() throws Exception {
        portal = new PortalStub().start(0);
        System.setProperty("filter.portal.hosts", "127.0.0.1");
        prefs("profile").edit().putBoolean("done", true).putString("name", "Tab")
                .putString("kind", "tablet").putBoolean("setup_done", true).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Profile profile = activity.getAppInstance().getProfileStore().getProfile();
        Enrollment enrollment = new EnrollClient().enroll(app.tunnel.EnrollLinkParser.parse(portal.mintLink("child"), MainActivity.getPortalHosts()), profile);
        // The enrollment is saved while the activity is already running. The idle lets work it
        // posts finish before a test begins.
        MainActivity.saveEnrollment(activity, enrollment, profile);
        device = portal.devices.values().iterator().next();
        idle();
    }

    @After
    public void stop() {
        portal.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock going along with the real one, until done (at most ms). */
    private static void await(long ms, BooleanSupplier done) throws InterruptedException {
        // Each round advances the looper's clock 20 ms and also sleeps 20 ms, so delayed posts and
        // background threads both move forward.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Clicks a button of the latest dialog, then runs what the click posted.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private app.tunnel.TunnelManager tunnel() {
        return activity.getAppInstance().getTunnelManager();
    }

    private WebView web() {
        return activity.binding.webView;
    }

    private WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls yield successive
     * intents.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void syncNowReconnectsReEnablesTheButtonAndRefreshesTheStatus() throws Exception {
        // Consent is held, so connect brings the tunnel up without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        activity.binding.connectButton.performClick();
        await(5_000, () -> tunnel().isProtected());
        // Read now so its lastReconnectAt can be checked after the sync.
        Watchdog watchdog = (Watchdog) activity.getAppInstance().watchdog.getValue();
        // Cleared first, so a non-empty status afterwards proves the sync refreshed it.
        activity.binding.statusText.setText("");
        activity.binding.syncButton.performClick();
        // The button is disabled at once on click and enabled again when the job ends.
        assertFalse(activity.binding.syncButton.isEnabled());
        await(5_000, () -> activity.binding.syncButton.isEnabled() && activity.binding.statusText.length() > 0);
        assertTrue(watchdog.lastReconnectAt > 0L);
        assertTrue(tunnel().isProtected());
        assertTrue(activity.binding.statusText.getText().toString().contains("standard"));
    }

    @Test
    public void loadStatusStoresWhatThePortalSays() throws Exception {
        // Seeds the portal values that a status load should bring back: LAN endpoint, no-gateway
        // mode, blocked count and a pause one hour ahead.
        device.settings.put("lan_endpoint", "192.0.2.7:51820").put("no_gateway", "block").put("blocked_today", 4)
                .put("free_until", System.currentTimeMillis() / 1000L + 3600L);
        long step = OtpVerifier.timeStep(System.currentTimeMillis());
        // One step back for lastUsedStep and 2 for recoveryNext, both expected to reappear in the
        // local BackoffState.
        device.lastUsedStep = step - 1;
        device.recoveryNext = 2;
        Enrollment e = activity.getEnrollment();
        // Saves the enrollment again with an empty parent secret and clears the stored copy. The
        // wait below can then see the status load fetch the secret from the portal.
        MainActivity.saveEnrollment(activity, new Enrollment(e.portal, e.deviceToken, e.deviceName, e.deviceId, e.userId, "", e.wgConfig), null);
        prefs("enrollment").edit().putString("parent_secret", "").commit();
        activity.binding.statusButton.performClick();
        assertFalse(activity.binding.statusButton.isEnabled());
        await(5_000, () -> portal.parentSecret.equals(prefs("enrollment").getString("parent_secret", "")));
        await(5_000, () -> activity.binding.statusButton.isEnabled());
        assertEquals("192.0.2.7:51820", tunnel().getLanEndpoint());
        assertEquals("block", tunnel().getNoGatewayMode());
        String status = activity.binding.statusText.getText().toString();
        // The status line gives level and filter kind, then the blocked count, then a Paused until
        // line because free_until lies in the future.
        assertTrue(status, status.startsWith("Level: standard (filtering by address). Blocked today: 4\nPaused until "));
        app.tunnel.BackoffState counters = activity.getUserStore().loadState();
        // floor is raised to at least the current step, while lastUsed and recoveryValue copy the
        // portal's values.
        assertTrue(counters.floor >= step);
        assertEquals(step - 1, counters.lastUsed);
        assertEquals(2L, counters.recoveryValue);
    }

    @Test
    public void thePortalScreenKeepsPortalPagesAndHandsOnTheRest() throws Exception {
        activity.binding.portalButton.performClick();
        assertEquals(UiScreen.WEB, activity.screen);
        assertEquals(portal.baseUrl + "/", shadowOf(web()).getLastLoadedUrl());
        // false keeps a same-origin page in the WebView. Other URLs return true and start another
        // activity whose data is that URL.
        assertFalse(client().shouldOverrideUrlLoading(web(), request(portal.baseUrl + "/rules", "GET")));
        assertTrue(client().shouldOverrideUrlLoading(web(), request("https://example.org/help", "GET")));
        assertEquals(Uri.parse("https://example.org/help"), nextStarted().getData());
        // a page reached by POST is not reloaded; the reload button still reloads it
        client().shouldInterceptRequest(web(), request(portal.baseUrl + "/login", "POST"));
        // Baseline count, so the next checks measure only what refreshPortal and the reload button
        // add.
        int reloads = shadowOf(web()).getReloadInvocations();
        activity.refreshPortal();
        assertEquals(reloads, shadowOf(web()).getReloadInvocations());
        activity.binding.webReloadButton.performClick();
        assertEquals(reloads + 1, shadowOf(web()).getReloadInvocations());
        assertTrue(client().shouldOverrideUrlLoading(web(), request("filterapp://app/lock", "GET")));
        assertEquals(activity.getString(R.string.protect_title), shadowOf(dialog()).getTitle().toString());
        assertTrue(client().shouldOverrideUrlLoading(web(), request("filterapp://app/cert", "GET")));
        await(5_000, () -> prefs("enrollment").getString("ca_der", null) != null);
        assertTrue(client().shouldOverrideUrlLoading(web(), request("filterapp://app/settings", "GET")));
        assertEquals(UiScreen.PANEL, activity.screen);
        activity.binding.webPanelButton.performClick();
        // From the panel, the web reload button brings the screen back to WEB.
        activity.binding.webReloadButton.performClick();
        assertEquals(UiScreen.WEB, activity.screen);
        // a failed load goes back to the panel and loads the portal again on the re-check
        client().onReceivedError(web(), request(portal.baseUrl + "/", "GET"), new WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "unreachable"; }
        });
        assertEquals(UiScreen.PANEL, activity.screen);
        assertEquals(activity.getString(R.string.portal_unreachable), activity.binding.statusText.getText().toString());
        // The longer limit gives the re-check time to run and set accountLoaded.
        await(12_000, () -> activity.accountLoaded);
    }

    @Test
    public void theCertificateIsDownloadedStoredAndOfferedForInstall() throws Exception {
        activity.binding.certButton.performClick();
        await(5_000, () -> ShadowDialog.getLatestDialog() != null);
        String der = prefs("enrollment").getString("ca_der", null);
        assertNotNull(der);
        // The stored Base64 must decode to the full 364 bytes expected from the portal.
        assertEquals(364, java.util.Base64.getDecoder().decode(der).length);
        assertEquals(activity.getString(R.string.cert_install_title), shadowOf(dialog()).getTitle().toString());
        // A copy named filter-ca.crt is also written to the public Download folder.
        assertTrue(new java.io.File(android.os.Environment.getExternalStoragePublicDirectory("Download"), "filter-ca.crt").isFile());
        press(DialogInterface.BUTTON_POSITIVE);
        // Accepting the install dialog opens the security settings.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void setupStepsAreDoneSkippedRestartedAndFinished() throws Exception {
        // Restarting setup shows SETUP with DEVICE_ADMIN pending first.
        activity.binding.restartSetupButton.performClick();
        assertEquals(UiScreen.SETUP, activity.screen);
        assertEquals(SetupStep.DEVICE_ADMIN, activity.findPendingStep());
        activity.binding.stepButton.performClick();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, nextStarted().getAction());
        // Skip moves to the next step without doing the current one.
        activity.binding.skipButton.performClick();
        assertEquals(SetupStep.OVERLAY, activity.findPendingStep());
        activity.binding.stepButton.performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());
        // Skips every remaining step; the loop ends when findPendingStep returns null.
        while (activity.findPendingStep() != null) {
            activity.binding.skipButton.performClick();
        }
        // With nothing pending, the step button finishes setup: setup_done is stored and the WEB
        // screen opens.
        activity.binding.stepButton.performClick();
        assertTrue(prefs("profile").getBoolean("setup_done", false));
        assertEquals(UiScreen.WEB, activity.screen);
        activity.binding.restartSetupButton.performClick();
        // Restarting sets setup_done back to false and the steps back to the start.
        assertEquals(SetupStep.DEVICE_ADMIN, activity.findPendingStep());
        assertFalse(prefs("profile").getBoolean("setup_done", true));
    }

    @Test
    public void uninstallProtectionAddsTheAdminReportsItAndRemovesItForUninstall() throws Exception {
        activity.binding.protectButton.performClick();
        // Accepting the protection dialog requests device admin through a result.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, add.getAction());
        ComponentName admin = new ComponentName(activity, FilterAdminReceiver.class);
        DevicePolicyManager dpm = activity.getSystemService(DevicePolicyManager.class);
        // The admin is made active in the DevicePolicyManager shadow before the result returns.
        // The app then sees it granted and reports admin true to the portal.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(activity).receiveResult(add, android.app.Activity.RESULT_OK, null);
        await(5_000, () -> Boolean.TRUE.equals(device.admin));
        // uninstall is not allowed: only a notice
        assertTrue(client().shouldOverrideUrlLoading(web(), request("filterapp://app/uninstall", "GET")));
        assertEquals(activity.getString(R.string.uninstall_blocked), shadowOf(dialog()).getMessage().toString());
        assertTrue(dpm.isAdminActive(admin));
        // With server_allow_uninstall true, the uninstall link shows a confirm dialog. Accepting
        // it removes the admin and starts ACTION_DELETE.
        prefs("profile").edit().putBoolean("server_allow_uninstall", true).commit();
        client().shouldOverrideUrlLoading(web(), request("filterapp://app/uninstall", "GET"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dpm.isAdminActive(admin));
        assertEquals(Intent.ACTION_DELETE, nextStarted().getAction());
    }

    /**
     * Saves the enrollment again with every field kept except the portal URL, so later requests go
     * to the given address.
     */
    private void moveEnrollmentTo(String portalUrl) {
        Enrollment e = activity.getEnrollment();
        MainActivity.saveEnrollment(activity, new Enrollment(portalUrl, e.deviceToken, e.deviceName, e.deviceId, e.userId, e.parentSecret, e.wgConfig), null);
        idle();
    }

    @Test
    public void anUnreachablePortalLeavesTheStoredSettingsAndTellsTheUser() throws Exception {
        tunnel().setNoGateway("block");
        // Points the enrollment at a loopback port where nothing is expected to answer.
        moveEnrollmentTo("http://127.0.0.1:1");
        activity.binding.statusButton.performClick();
        // The status load ends with parent_unavailable shown and the button enabled again. The
        // no-gateway mode set before it stays as it was.
        await(5_000, () -> activity.binding.statusButton.isEnabled()
                && activity.getString(R.string.parent_unavailable).equals(activity.binding.statusText.getText().toString()));
        assertEquals(activity.getString(R.string.loading_status), ShadowToast.getTextOfLatestToast());
        assertEquals("block", tunnel().getNoGatewayMode());
        activity.binding.certButton.performClick();
        // A failed certificate download toasts the portal URL and stores no ca_der.
        await(5_000, () -> ShadowToast.getTextOfLatestToast().equals(activity.getString(R.string.cert_download_failed, "http://127.0.0.1:1")));
        assertNull(prefs("enrollment").getString("ca_der", null));
    }

    @Test
    public void portalLinksNeedTheSameHostAndPortAndThePostGuardEndsOnAnotherPage() {
        activity.binding.portalButton.performClick();
        // The same host with the port one higher counts as another origin and is handed out.
        String otherPort = "http://127.0.0.1:" + (portal.http.getAddress().getPort() + 1) + "/";
        assertTrue(client().shouldOverrideUrlLoading(web(), request(otherPort, "GET")));
        assertEquals(Uri.parse(otherPort), nextStarted().getData());
        // A download from another origin is handed out as a view of its URL as well.
        shadowOf(web()).getDownloadListener().onDownloadStart(otherPort + "ca.cer", "", "", "application/x-x509-ca-cert", 364L);
        assertEquals(Uri.parse(otherPort + "ca.cer"), nextStarted().getData());
        client().shouldInterceptRequest(web(), request(portal.baseUrl + "/login", "POST"));
        // After a POST, a page start for the same path plus only a fragment keeps reloads blocked.
        client().onPageStarted(web(), portal.baseUrl + "/login#note", null);
        assertTrue(activity.reloadBlocked);
        // Starting a different page lifts the guard and clears lastUrl.
        client().onPageStarted(web(), portal.baseUrl + "/", null);
        assertFalse(activity.reloadBlocked);
        assertNull(activity.lastUrl);
    }

    @Test
    public void theCertificateAndAlwaysOnStepsOpenTheirSettings() throws Exception {
        // With the VPN consent given, a status fetch landing late asks nothing that could take the certificate's place.
        ShadowVpnService.setPrepareResult(null);
        activity.binding.restartSetupButton.performClick();
        // Marking the first three steps skipped makes CERTIFICATE the pending step.
        prefs("profile").edit().putStringSet("skipped", new java.util.HashSet<>(java.util.Arrays.asList("DEVICE_ADMIN", "OVERLAY", "VPN"))).commit();
        assertEquals(SetupStep.CERTIFICATE, activity.findPendingStep());
        activity.binding.stepButton.performClick();
        // The step downloads the certificate before opening security settings; peek waits without
        // consuming the intent.
        await(5_000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, nextStarted().getAction());
        assertNotNull(prefs("enrollment").getString("ca_der", null));
        // No dialog has been shown up to this point.
        assertNull(ShadowDialog.getLatestDialog());
        // back without installing it: the certificate is offered once more
        controller.pause().resume();
        assertEquals(activity.getString(R.string.cert_pending_message), shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, nextStarted().getAction());
        // Skipping the certificate leaves the always-on step, whose button opens VPN settings;
        // after it nothing is pending.
        activity.binding.skipButton.performClick();
        activity.binding.stepButton.performClick();
        assertEquals(Settings.ACTION_VPN_SETTINGS, nextStarted().getAction());
        assertNull(activity.findPendingStep());
    }

    /**
     * A main-frame request with a user gesture and no headers, carrying only the URL and method
     * the client checks.
     */
    private static WebResourceRequest request(String url, String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
