package net.dalvanix.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;
import java.util.List;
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

import app.tunnel.ActionRunner;
import app.tunnel.DisableMode;
import app.tunnel.EnrollClient;
import app.tunnel.EnrollLink;
import app.tunnel.Enrollment;
import app.tunnel.FilterState;
import app.tunnel.OkState;
import app.tunnel.OtpVerifier;
import app.tunnel.PendingCode;
import app.tunnel.Profile;
import app.tunnel.RejectedState;
import app.tunnel.UiScreen;
import local.PortalStub;
import app.tunnel.EnrollLinkParser;

/** Joining by link, turning the filter on, pausing or turning it off with the parent, forgetting. */
@RunWith(RobolectricTestRunner.class)
public class EnrollAndPinTest {
    /**
     * Tests that take the portal offline with stop restart it on the enrollment's own port, so the
     * stored portal URL still reaches it.
     */
    private PortalStub portal;

    @Before
    public void setUp() throws Exception {
        portal = new PortalStub().start(0);
        portal.parentPassword = "parent-pw";
        // Makes loopback an allowed portal host; without it, links minted by the stub would not
        // parse.
        System.setProperty("filter.portal.hosts", "127.0.0.1");
        // commit writes synchronously, so an activity created later already sees done and
        // setup_done. The name Tab is what the portal later records for the device.
        prefs("profile").edit().putBoolean("done", true)
                .putString("name", "Tab").putString("kind", "tablet").putBoolean("setup_done", true).commit();
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    private static FilterApp app() {
        return (FilterApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Polls at most 100 times, sleeping 50 ms each round (about 5 seconds), and idles the main
     * looper each time so posted callbacks run. A final idle and assert makes a timeout fail the
     * test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** The device joined the stub portal, as the enroll job leaves it. */
    private Enrollment enrolled() throws Exception {
        // enroll returns the finished Enrollment directly. Saving it to the store lets an activity
        // started afterwards open already enrolled.
        Profile profile = app().getProfileStore().getProfile();
        Enrollment enrollment = new EnrollClient().enroll(EnrollLinkParser.parse(portal.mintLink("child"), Arrays.asList("127.0.0.1")), profile);
        app().getEnrollmentStore().save(enrollment);
        return enrollment;
    }

    private static AlertDialog latestDialog() {
        // Idles first, so a dialog posted to the main looper has been shown before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With code true the one-time code radio is selected. Otherwise the dialog's default
     * credential kind is kept, which the password cases rely on.
     */
    private static void enterPin(AlertDialog dialog, boolean code, String text) {
        if (code) {
            ((RadioGroup) dialog.findViewById(R.id.credential_group)).check(R.id.credential_code);
        }
        ((TextView) dialog.findViewById(R.id.edit_pin)).setText(text);
        // Unlike confirm, no idle follows, so callers use await for the outcome.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String fieldError(AlertDialog dialog) {
        CharSequence error = ((TextInputLayout) dialog.findViewById(R.id.pin_layout)).getError();
        // Null when the field shows no error, so results compare directly with assertEquals.
        return error == null ? null : error.toString();
    }

    @Test
    public void aScannedLinkJoinsAfterConfirmationAndVpnConsent() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.binding.scanButton.performClick();
        // The scanner request is captured and answered with the link in the SCAN_RESULT extra.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        String link = portal.mintLink("child");
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", link));
        confirm(latestDialog());
        // Without consent yet, the link waits as pending_boot while the consent screen is open.
        assertEquals(link, prefs("profile").getString("pending_boot", null));
        // The next result request is the VPN consent screen; answering RESULT_OK lets the join go
        // on.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        // Waits both for a stored enrollment and for the enroll dialog to have closed.
        await(() -> activity.getEnrollment() != null && !activity.enrollDialogShown);
        assertNull(prefs("profile").getString("pending_boot", null));
        // The portal's record for the returned device token carries the profile's name and the
        // same id the enrollment holds.
        PortalStub.Device device = portal.devices.get(activity.getEnrollment().deviceToken);
        assertEquals("Tab", device.name);
        assertEquals(device.id, activity.getEnrollment().deviceId);
        assertTrue(activity.getEnrollment().wgConfig.contains("PrivateKey = "));
        assertEquals(activity.getString(R.string.enroll_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vpnConsentTurnsTheFilterOnWithTheEnrollmentsConfig() throws Exception {
        // Enrolled before the activity starts, so its first status load sees an enrollment with
        // the filter off.
        Enrollment enrollment = enrolled();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The status load finds the filter off without consent and offers to turn it on.
        await(() -> ShadowDialog.getLatestDialog() != null);
        confirm(latestDialog());
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A null prepare result means VpnService consent is already held, so turning on needs no
        // further screen.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        // want_up is the tunnel manager's stored wish to be up. The connect button then shows
        // filter_off, the action offered while the filter runs.
        await(() -> app().getTunnelManager().prefs().getBoolean("want_up", false));
        await(() -> activity.getString(R.string.filter_off).equals(activity.binding.connectButton.getText().toString()));
        assertEquals(com.wireguard.android.backend.Tunnel.State.UP, app().getTunnelManager().state());
        // Index 1, the line after the Interface header, is expected to hold PrivateKey. The config
        // last applied to the tunnel must carry that same key.
        String privateKey = enrollment.wgConfig.split("\n")[1];
        assertTrue(privateKey.startsWith("PrivateKey = "));
        assertTrue(app().getTunnelManager().getLastConfig().contains(privateKey));
    }

    @Test
    public void joinLinksNeedAnAllowedHttpPortalAndACode() {
        List<String> hosts = Arrays.asList("portal.test");
        EnrollLink link = EnrollLinkParser.parse(" filterapp://enroll?portal=https://portal.test:8443//&code=%20ab%20 ", hosts);
        assertEquals("https://portal.test:8443", link.portal);
        assertEquals("ab", link.code);
        // Each of these gives null: a host outside the list, a non-HTTP scheme, a code that is
        // blank after decoding, and a path other than enroll.
        assertNull(EnrollLinkParser.parse("filterapp://enroll?portal=https://other.test&code=ab", hosts));
        assertNull(EnrollLinkParser.parse("filterapp://enroll?portal=ftp://portal.test&code=ab", hosts));
        assertNull(EnrollLinkParser.parse("filterapp://enroll?portal=https://portal.test&code=%20", hosts));
        assertNull(EnrollLinkParser.parse("filterapp://app/cert?portal=https://portal.test&code=ab", hosts));
    }

    @Test
    public void declinedConsentOrAUsedCodeShowsTheErrorAndJoinsNothing() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String link = portal.mintLink("child");
        // handleLinkUrl takes the link as an incoming link would arrive, skipping the scanner.
        activity.handleLinkUrl(link);
        confirm(latestDialog());
        // Cancelling the consent request ends the join: the error dialog shows and no pending link
        // is kept.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("vpn consent declined", shadowOf((android.app.AlertDialog) latestDialog()).getMessage().toString());
        assertNull(prefs("profile").getString("pending_boot", null));
        // The code is used up elsewhere; joining with it again is refused and can be retried.
        EnrollLink parsed = EnrollLinkParser.parse(link, MainActivity.getPortalHosts());
        // Joining once outside the activity uses the code up on the portal. The activity's attempt
        // then fails with a message containing 410 and stores no enrollment.
        new EnrollClient().enroll(parsed, null);
        activity.enrollWithLink(parsed);
        await(() -> !activity.enrollDialogShown);
        assertTrue(shadowOf((android.app.AlertDialog) latestDialog()).getMessage().toString().contains("410"));
        assertNull(activity.getEnrollment());
    }

    @Test
    public void theParentsPasswordPausesTheFilterForTheChosenTime() throws Exception {
        enrolled();
        ShadowVpnService.setPrepareResult(null);
        // With consent held, up starts the tunnel before the activity opens, so the connect button
        // opens the pause dialog.
        app().getTunnelManager().up();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.binding.connectButton.performClick();
        AlertDialog dialog = latestDialog();
        ((RadioGroup) dialog.findViewById(R.id.duration_group)).check(R.id.pause_60);
        enterPin(dialog, false, "parent-pw");
        await(() -> !dialog.isShowing());
        PortalStub.Device device = portal.devices.values().iterator().next();
        long until = device.settings.getLong("free_until");
        // free_until is in epoch seconds. pause_60 should set it about 3600 s past now, with 60 s
        // allowed for the round trip.
        assertTrue(Math.abs(until - System.currentTimeMillis() / 1000L - 3600L) < 60L);
        // Formatting the toast with an empty argument gives its fixed prefix, so startsWith checks
        // the message without the time.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.toast_paused_until, "")));
        // The pause is recorded on the portal while the tunnel stays protected.
        assertTrue(app().getTunnelManager().isProtected());
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndKeepsTheDialog() throws Exception {
        enrolled();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Opens the credential dialog for turning off directly, without the connect button.
        activity.showActionDialog(DisableMode.DISABLE);
        AlertDialog dialog = latestDialog();
        enterPin(dialog, false, "nope");
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button is expected to be disabled while the password is checked; its coming
        // back enabled marks the answer.
        await(() -> positive.isEnabled());
        assertEquals(activity.getString(R.string.pin_password_wrong), fieldError(dialog));
        assertTrue(dialog.isShowing());
        // The portal level is still standard, so nothing was turned off.
        assertEquals("standard", portal.devices.values().iterator().next().settings.getString("level"));
    }

    @Test
    public void anOfflineCodeTurnsTheFilterOffAndIsSentLater() throws Exception {
        Enrollment enrollment = enrolled();
        ShadowVpnService.setPrepareResult(null);
        app().getTunnelManager().up();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Stopping the portal before the dialog forces the offline path.
        portal.stop();
        activity.showActionDialog(DisableMode.DISABLE);
        AlertDialog dialog = latestDialog();
        ((RadioGroup) dialog.findViewById(R.id.duration_group)).check(R.id.pause_off);
        // Builds the expected code from the current time step, the enrollment's secret, the device
        // id and the action off.
        String code = OtpVerifier.computeCode(OtpVerifier.timeStep(System.currentTimeMillis()), enrollment.secret, enrollment.deviceId, "off");
        enterPin(dialog, true, code);
        await(() -> !dialog.isShowing());
        assertEquals(activity.getString(R.string.toast_mute_offline), ShadowToast.getTextOfLatestToast());
        assertFalse(app().getTunnelManager().isProtected());
        assertNotNull(activity.getEnrollment());
        // The code accepted offline waits in pending_disable until the portal can be reached.
        List<PendingCode> queued = PendingCode.fromJson(activity.getUserStore().prefs.getString("pending_disable", null));
        assertEquals(code, queued.get(0).code);
        // The portal is back: the next status load sends the queued code.
        portal.start(java.net.URI.create(enrollment.portal).getPort());
        activity.refreshPortal();
        // The queue empties only once the portal has taken the code, which sets the device's level
        // to off.
        await(() -> activity.getUserStore().prefs.getString("pending_disable", null) == null);
        assertEquals("off", portal.devices.values().iterator().next().settings.getString("level"));
    }

    @Test
    public void codesAreCheckedForReplayFirstAndOfflineOnlyWhenTurningOff() throws Exception {
        Enrollment enrollment = enrolled();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        portal.stop();
        String code = OtpVerifier.computeCode(OtpVerifier.timeStep(System.currentTimeMillis()), enrollment.secret, enrollment.deviceId, "off");
        // Any six-digit value unlike the valid code; choosing between two values avoids matching
        // it by chance.
        String wrong = "123456".equals(code) ? "654321" : "123456";
        // Offline, a password is refused with pin_code_needed, a wrong code with pin_code_invalid,
        // and the right code is accepted.
        assertEquals(new RejectedState(R.string.pin_code_needed), runPin(activity, DisableMode.DISABLE, false, "parent-pw", 0));
        assertEquals(new RejectedState(R.string.pin_code_invalid), runPin(activity, DisableMode.DISABLE, true, wrong, 0));
        assertTrue(runPin(activity, DisableMode.DISABLE, true, code, 0) instanceof OkState);
        // The step is now used: the same code is refused here, before the portal (which would take it) is asked.
        portal.start(java.net.URI.create(enrollment.portal).getPort());
        assertEquals(new RejectedState(R.string.pin_code_wrong), runPin(activity, DisableMode.DISABLE, true, code, 0));
        // The refusal is local: the level stays standard and the queue still holds only the one
        // code from the accepted offline run.
        assertEquals("standard", portal.devices.values().iterator().next().settings.getString("level"));
        assertEquals(1, PendingCode.fromJson(activity.getUserStore().prefs.getString("pending_disable", null)).size());
    }

    /**
     * Calls ActionRunner's suspend body with invokeSuspend on the test thread, bypassing the
     * dialog. Each credential's outcome is read back as a FilterState.
     */
    private static FilterState runPin(MainActivity activity, DisableMode mode, boolean isCode, String credential, int minutes) {
        return (FilterState) new ActionRunner(activity, null, mode, isCode, credential, minutes, null).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Test
    public void forgettingWithThePasswordUnenrollsAndReturnsToTheWizard() throws Exception {
        enrolled();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Forgetting asks for the parent password. Once it is accepted, the device leaves the
        // portal, the enrollment and profile are cleared and the wizard returns.
        activity.binding.forgetButton.performClick();
        AlertDialog dialog = latestDialog();
        enterPin(dialog, false, "parent-pw");
        await(() -> activity.screen == UiScreen.WIZARD);
        assertTrue(portal.devices.isEmpty());
        assertNull(activity.getEnrollment());
        assertNull(app().getProfileStore().getProfile());
        assertEquals(activity.getString(R.string.forgot_done), ShadowToast.getTextOfLatestToast());
    }
}
