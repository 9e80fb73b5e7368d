/*
 * Enrolls the app with a PortalStub before each test, then drives the guard service, PolicySync,
 * UsageTracker and the lock overlay, and reads back what the portal recorded. The portal, its
 * single device record and the app are shared by the helpers and the tests. Device data is read
 * and changed while holding the portal's monitor. Work that finishes on other threads or on the
 * main looper is waited for with await, which pumps the looper between polls. The overlay's
 * buttons and code row are reached by child index, so the tests depend on the overlay's layout
 * order.
 */
package app.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import local.PortalStub;
import net.dalvanix.filter.FilterApp;
import net.dalvanix.filter.GuardService;
import net.dalvanix.filter.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;

/** Policy sync, usage report, lock overlay, offline codes and the portal calls, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GuardJobsTest {
    private PortalStub portal;
    private PortalStub.Device device;
    private FilterApp app;

    @Before
    public void enroll() throws Exception {
        // Grants the overlay permission so the guard can show its lock view; GuardRulesTest checks
        // the case without it.
        ShadowSettings.setCanDrawOverlays(true);
        portal = new PortalStub().start(0);
        String link = portal.mintLink("child");
        app = (FilterApp) RuntimeEnvironment.getApplication();
        // The enroll code is everything after "code=" in the minted link (the +5 skips those five
        // characters). For example, a link ending "?code=abc" gives "abc". Saving the enrollment
        // is what lets later portal calls authenticate.
        app.getEnrollmentStore().save(new EnrollClient().enroll(new EnrollLink(portal.baseUrl, link.substring(link.indexOf("code=") + 5)), null));
        // Takes the first device record; this only works because setup enrolls exactly one device.
        device = portal.devices.values().iterator().next();
    }

    @After
    public void stop() {
        portal.stop();
    }

    /**
     * Polls up to 150 times, 40 ms apart (about 6 s), idling the main looper each round so posted
     * UI work runs. A final idle and assert make a timeout fail the test instead of hanging it.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(40);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Merges the given keys into the device's settings and bumps its version, so the next sync
     * fetches them as a new policy.
     */
    private void rules(String json) throws Exception {
        synchronized (portal) {
            JSONObject extra = new JSONObject(json);
            for (java.util.Iterator<String> it = extra.keys(); it.hasNext(); ) {
                String key = it.next();
                device.settings.put(key, extra.get(key));
            }
            device.version++;
        }
    }

    private boolean reported() {
        synchronized (portal) {
            return device.usage.length() > 0;
        }
    }

    /** A launchable app a.game labelled Game. */
    private void installGame() {
        // Installs the package and also registers a launcher ResolveInfo, so queries for
        // MAIN/LAUNCHER activities list a.game as a launchable app.
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = "a.game";
        info.nonLocalizedLabel = "Game";
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "a.game";
        pkg.applicationInfo = info;
        Shadows.shadowOf(app.getPackageManager()).installPackage(pkg);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = "a.game";
        resolve.activityInfo.name = "a.game.Main";
        resolve.activityInfo.applicationInfo = info;
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
    }

    /** The guard started with the overlay permission, once its sync brought a blocking policy. */
    private GuardService overlay() throws Exception {
        // create() runs the service's onCreate. The loop then calls check() until lockScrollView
        // exists, which means the overlay is shown. Waiting for the usage report afterwards
        // ensures the sync that brought the policy has finished.
        GuardService service = Robolectric.buildService(GuardService.class).create().get();
        await(() -> {
            service.check();
            return service.lockScrollView != null;
        });
        await(this::reported);
        return service;
    }

    /**
     * Builds the expected AllowedIPs value: each range that IpAddressUtils.allowedRangesExcluding
     * returns, written as address/prefix and comma-separated, followed by the IPv6 catch-all ::/0.
     * This is the same shape as the literal in TunnelJobsTest.
     */
    private static String routes(String... excluded) {
        StringBuilder out = new StringBuilder();
        for (kotlin.Pair<String, Integer> range : IpAddressUtils.allowedRangesExcluding(Arrays.asList(excluded))) {
            out.append(range.getFirst()).append('/').append(range.getSecond()).append(", ");
        }
        return out.append("::/0").toString();
    }

    /**
     * The parent's offline code for a time step, worked out the same way the overlay checks it.
     */
    private static String code(Enrollment enrollment, long step) {
        return OtpVerifier.computeCode(step, enrollment.parentSecret, enrollment.deviceId, "off");
    }

    private static void enter(GuardService service, String code) {
        // Child 4 of the overlay is the code row: child 0 is the input field and child 1 is the
        // submit button.
        LinearLayout row = (LinearLayout) service.overlayLayout.getChildAt(4);
        ((EditText) row.getChildAt(0)).setText(code);
        row.getChildAt(1).performClick();
    }

    @Test
    public void guardStartsAtBootAndSyncsThePortalsPolicyIntoTheTunnelAndStore() throws Exception {
        // setPackage makes the broadcast explicit, so it reaches the app's own boot receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(GuardService.class.getName(), started.getComponent().getClassName());

        rules("{\"no_gateway\":\"block\",\"epdg\":[\"198.51.100.7\"],\"daily_minutes\":45}");
        // Creating the service starts a sync. The report arriving at the portal shows that the
        // sync has completed.
        Robolectric.buildService(GuardService.class).create();
        await(this::reported);
        DevicePolicy policy = new PolicyStore(app).loadPolicy();
        assertEquals(device.version, policy.version);
        assertEquals(Integer.valueOf(45), policy.dailyMinutes);
        assertEquals("block", app.getTunnelManager().getNoGatewayMode());
        assertEquals(Arrays.asList("198.51.100.7"), app.getTunnelManager().excludedEndpoints());
    }

    @Test
    public void aDroppedEndpointRestartsTheTunnelAnAddedOneDoesNot() throws Exception {
        // A null prepare result makes VpnService.prepare report consent as already given, so up()
        // can proceed.
        ShadowVpnService.setPrepareResult(null);
        TunnelManager manager = app.getTunnelManager();
        rules("{\"epdg\":[\"198.51.100.7\"]}");
        new PolicySync(app).sync();
        manager.up();
        long upAt = manager.getLastChangeAt();
        // Sleeping 5 ms ensures that any restart gives a different lastChangeAt.
        Thread.sleep(5);
        rules("{\"epdg\":[\"198.51.100.7\",\"198.51.100.8\"]}");
        new PolicySync(app).sync();
        // Adding an endpoint must neither restart the tunnel (the timestamp is unchanged after 300
        // ms) nor change the routes, which still exclude only .7.
        Thread.sleep(300);
        assertEquals(upAt, manager.getLastChangeAt());
        assertEquals(routes("198.51.100.7"), Watchdog.configValue(manager.getLastConfig(), "AllowedIPs"));
        // Replacing .7 with .8 drops an endpoint, so the tunnel restarts and now excludes only .8.
        rules("{\"epdg\":[\"198.51.100.8\"]}");
        new PolicySync(app).sync();
        await(() -> manager.getLastChangeAt() != upAt);
        assertEquals(routes("198.51.100.8"), Watchdog.configValue(manager.getLastConfig(), "AllowedIPs"));
    }

    @Test
    public void aRefusedFetchIsTriedThreeTimesAndChangesNothing() throws Exception {
        synchronized (portal) {
            // With no device record, the portal rejects the token with 401.
            portal.devices.clear();
        }
        long start = System.currentTimeMillis();
        try {
            new PolicySync(app).sync();
            fail();
        } catch (Exception e) {
            assertEquals(401, ((HttpStatusException) e).code);
        }
        // The three tries together take at least 8 seconds, which shows waits between them.
        assertTrue(System.currentTimeMillis() - start >= 8000L);
        assertNull(new PolicyStore(app).loadPolicy());
        // A failed sync leaves no stored policy and keeps the default no_gateway mode, "basic".
        assertEquals("basic", app.getTunnelManager().getNoGatewayMode());
    }

    @Test
    public void theDailyReportCarriesTheLaunchableAppsTheirUseAndTheCaps() throws Exception {
        installGame();
        // Mode 0 is AppOpsManager.MODE_ALLOWED, so UsageTracker may read usage events.
        Shadows.shadowOf(app.getSystemService(android.app.AppOpsManager.class))
                .setMode("android:get_usage_stats", android.os.Process.myUid(), app.getPackageName(), 0);
        UsageTracker tracker = new UsageTracker(app);
        long now = System.currentTimeMillis();
        // The window is the time since the start of the day, clamped to 2–60 s, so both events
        // fall within today. Example: 45 minutes into the day, the window is min(2 700 000, 60
        // 000) = 60 000 ms. The app resumes 60 s ago and pauses 30 s ago, which gives 30 seconds.
        long since = Math.max(2000L, Math.min(60_000L, now - tracker.startOfDayMillis()));
        long resumed = now - since;
        long paused = now - since / 2;
        UsageStatsManager usage = app.getSystemService(UsageStatsManager.class);
        Shadows.shadowOf(usage).addEvent("a.game", resumed, UsageEvents.Event.ACTIVITY_RESUMED);
        Shadows.shadowOf(usage).addEvent("a.game", paused, UsageEvents.Event.ACTIVITY_PAUSED);

        new PolicySync(app).sync();
        JSONObject report;
        synchronized (portal) {
            // The report is stored under today's date string as UsageTracker formats it.
            report = device.usage.getJSONObject(tracker.todayDate());
        }
        JSONArray apps = report.getJSONArray("apps");
        assertEquals(1, apps.length());
        assertEquals("Game", apps.getJSONObject(0).getString("label"));
        // Integer division, so part of a second is dropped.
        assertEquals((paused - resumed) / 1000, apps.getJSONObject(0).getLong("seconds"));
        assertTrue(report.getJSONObject("caps").getBoolean("usage_access"));
        assertTrue(report.has("screen_secs"));
    }

    @Test
    public void usageAndScreenCountFromTheDaysStartUntilPauseNextResumeOrScreenOff() {
        Context context = RuntimeEnvironment.getApplication();
        UsageTracker tracker = new UsageTracker(context);
        long now = System.currentTimeMillis();
        // Reference time is noon, so the day started twelve hours ago on the device clock.
        java.util.Calendar noon = java.util.Calendar.getInstance(tracker.timeZone);
        noon.set(java.util.Calendar.HOUR_OF_DAY, 12);
        noon.set(java.util.Calendar.MINUTE, 0);
        noon.set(java.util.Calendar.SECOND, 0);
        noon.set(java.util.Calendar.MILLISECOND, 0);
        // timeOffset makes the tracker treat the current moment as today's noon in its own time
        // zone, so its day starts exactly 12 h before the real clock's now.
        tracker.timeOffset = noon.getTimeInMillis() - now;
        long day = now - 12 * 3600_000L;
        assertEquals(day, tracker.startOfDayMillis());
        UsageStatsManager usage = context.getSystemService(UsageStatsManager.class);
        Shadows.shadowOf(usage).addEvent("a.night", day - 60_000L, UsageEvents.Event.SCREEN_INTERACTIVE);
        Shadows.shadowOf(usage).addEvent("a.night", day - 60_000L, UsageEvents.Event.ACTIVITY_RESUMED);
        // Traced against the rule in the test name: a.night runs from day start to +60 s = 60 s.
        // a.one runs from +100 s until a.two resumes at +130 s = 30 s, plus from now−20 s to now =
        // 20 s, for about 50 s. a.two runs from +130 s until screen off at +150 s = 20 s. The
        // screen is on from day start to +150 s = 150 s.
        Shadows.shadowOf(usage).addEvent("a.night", day + 60_000L, UsageEvents.Event.ACTIVITY_PAUSED);
        Shadows.shadowOf(usage).addEvent("a.one", day + 100_000L, UsageEvents.Event.ACTIVITY_RESUMED);
        Shadows.shadowOf(usage).addEvent("a.two", day + 130_000L, UsageEvents.Event.ACTIVITY_RESUMED);
        Shadows.shadowOf(usage).addEvent("a.one", day + 140_000L, UsageEvents.Event.ACTIVITY_PAUSED);
        Shadows.shadowOf(usage).addEvent("a.two", day + 150_000L, UsageEvents.Event.SCREEN_NON_INTERACTIVE);
        Shadows.shadowOf(usage).addEvent("a.one", now - 20_000L, UsageEvents.Event.ACTIVITY_RESUMED);
        Map<String, Integer> seconds = tracker.usageSecondsToday();
        // In front and on at the day's start: counted from there.
        assertEquals(Integer.valueOf(60), seconds.get("a.night"));
        assertEquals(150, tracker.screenSecondsToday());
        assertEquals(Integer.valueOf(20), seconds.get("a.two"));
        // A range of 50–51 allows for the clock passing a second boundary while the test runs.
        assertTrue(seconds.get("a.one") >= 50 && seconds.get("a.one") <= 51);
        assertEquals("a.one", tracker.foregroundPackage());
    }

    @Test
    public void lockOverlayAsksTheParentForTimeAndAParentsCodeUnlocks() throws Exception {
        // lock_until is in epoch seconds, one hour ahead.
        rules("{\"lock_until\":" + (System.currentTimeMillis() / 1000 + 3600) + "}");
        GuardService service = overlay();

        // Child 2 of the overlay is the ask-for-time button and child 3 is the ask-for-app button.
        Button askTime = (Button) service.overlayLayout.getChildAt(2);
        askTime.performClick();
        // activeActionKey is set once the portal has accepted the request.
        await(() -> service.activeActionKey != null);
        assertEquals(app.getString(R.string.guard_request_sent), askTime.getText().toString());
        synchronized (portal) {
            assertEquals(1, portal.requests.size());
            assertEquals("time", portal.requests.get(0).getString("kind"));
            assertEquals(30, portal.requests.get(0).getInt("minutes"));
        }

        // The action button reveals the code row, which is otherwise hidden.
        service.actionButton.performClick();
        LinearLayout row = (LinearLayout) service.overlayLayout.getChildAt(4);
        assertEquals(android.view.View.VISIBLE, row.getVisibility());
        enter(service, code(app.getEnrollmentStore().current(), OtpVerifier.timeStep(System.currentTimeMillis())));
        await(() -> service.lockScrollView == null);
        // An accepted code stores released_at, and the later check() keeps the overlay away.
        assertTrue(new PolicyStore(app).prefs.getLong("released_at", 0L) > 0L);
        service.check();
        assertNull(service.lockScrollView);
    }

    @Test
    public void aBlockedAppInFrontCanBeAskedForAndAFailedRequestCanBeRetried() throws Exception {
        installGame();
        Shadows.shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent("a.game", System.currentTimeMillis() - 1000L, UsageEvents.Event.ACTIVITY_RESUMED);
        rules("{\"apps\":[{\"package\":\"a.game\",\"label\":\"Game\",\"rule\":\"block\",\"daily_minutes\":null,\"approved\":true}]}");
        GuardService service = overlay();
        assertEquals(app.getString(R.string.guard_msg_rule), service.messageView.getText().toString());
        Button askApp = (Button) service.overlayLayout.getChildAt(3);
        askApp.performClick();
        await(() -> service.activeActionKey != null);
        synchronized (portal) {
            JSONObject request = portal.requests.get(0);
            assertEquals("app", request.getString("kind"));
            assertEquals("a.game", request.getString("target"));
            assertEquals("Game", request.getString("label"));
            // Clearing the device makes the next request fail. The button is re-enabled with the
            // failure text, while activeActionKey keeps the earlier app request.
            portal.devices.clear();
        }
        Button askTime = (Button) service.overlayLayout.getChildAt(2);
        askTime.performClick();
        await(askTime::isEnabled);
        assertEquals(app.getString(R.string.guard_request_failed), askTime.getText().toString());
        assertEquals("app:a.game", service.activeActionKey);
    }

    @Test
    public void overlayCodesWorkOnceAndFiveMissesLockThem() throws Exception {
        Enrollment enrollment = app.getEnrollmentStore().current();
        rules("{\"lock_until\":" + (System.currentTimeMillis() / 1000 + 3600) + "}");
        GuardService service = overlay();
        long step = OtpVerifier.timeStep(System.currentTimeMillis());
        String used = code(enrollment, step);
        enter(service, used);
        await(() -> service.lockScrollView == null);

        // Removing released_at brings the lock back, so the same overlay can be tested again.
        new PolicyStore(app).prefs.edit().remove("released_at").commit();
        service.check();
        LinearLayout row = (LinearLayout) service.overlayLayout.getChildAt(4);
        TextView status = (TextView) row.getChildAt(2);
        for (int i = 0; i < 5; i++) {
            // The first miss replays the code that was already used and the other four are wrong.
            // Each miss must leave the overlay in place.
            enter(service, i == 0 ? used : "12345");
            await(() -> row.getChildAt(1).isEnabled());
            assertNotNull(service.lockScrollView);
        }
        // After five misses, even the valid next-step code is refused with the locked message, and
        // the lock time stored in UsageStore is in the future.
        enter(service, code(enrollment, step + 1));
        await(() -> row.getChildAt(1).isEnabled());
        assertEquals(app.getString(R.string.unlock_locked), status.getText().toString());
        assertTrue(new UsageStore(app).loadState().lockedUntilMs > System.currentTimeMillis());
    }

    @Test
    public void requestsCarryTheClientIdAndTokenAndEventsReachThePortal() throws Exception {
        PortalRequests.logEvent(app, "tunnel_stuck");
        // logEvent completes asynchronously, so the test waits for the event to reach the portal.
        await(() -> {
            synchronized (portal) {
                return device.events.length() > 0;
            }
        });
        synchronized (portal) {
            assertEquals("tunnel_stuck", device.events.getJSONObject(0).getString("event"));
            assertEquals(ClientIdHolder.clientId.getValue(), device.clientId);
            assertEquals("113;0.3.8;35", device.clientId);
            portal.devices.clear();
        }
        try {
            // Once the device is gone, a status fetch with the stored token fails with 401.
            new ApiClient(app.getEnrollmentStore().current()).fetchStatus(false);
            fail();
        } catch (HttpStatusException e) {
            assertEquals(401, e.code);
        }
    }
}
