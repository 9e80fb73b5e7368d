/*
 * Unit tests of FilterDecision.decide and Bedtime using policies built in memory, plus two
 * Robolectric checks. The first is that storing a fetched policy through RequestHandler reads back
 * equal and clears an old release mark. The second is that no overlay appears without the
 * draw-over-apps permission. policy() supplies a complete base JSON whose keys a test can
 * override, and at() gives exact minute instants on one fixed Wednesday in TimeFormat's zone. In
 * every decide call shown, the third argument is false unless a release is being tested.
 */
package app.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSettings;

import app.dns.RequestHandler;
import net.dalvanix.filter.GuardService;

/** The lock overlay's rules: the decision's branches, bedtime, the stored policy and the overlay's permission. */
@RunWith(RobolectricTestRunner.class)
public class GuardRulesTest {
    /**
     * Shared empty inputs. No test modifies them.
     */
    private static final Map<String, Integer> NO_USAGE = new HashMap<>();
    private static final List<AppInfo> NO_APPS = new ArrayList<>();

    private static DevicePolicy policy(String json) throws Exception {
        // The base JSON gives fromJson a full set of fields. Keys in the json argument replace or
        // add to these.
        JSONObject base = new JSONObject("{\"version\":3,\"pc_enabled\":true,\"daily_minutes\":null,\"apps\":[],"
                + "\"allow_list\":[],\"extra_minutes\":0,\"extra_day\":\"\",\"lock_until\":null,\"free_until\":null,"
                + "\"no_gateway\":\"basic\",\"server_ts\":0}");
        JSONObject extra = new JSONObject(json);
        for (java.util.Iterator<String> it = extra.keys(); it.hasNext(); ) {
            String key = it.next();
            base.put(key, extra.get(key));
        }
        return DevicePolicy.fromJson(base, 0L, 0L, -1);
    }

    /** Epoch millis of a local time in the policy's zone on a Wednesday. */
    private static long at(int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeFormat.TIME_ZONE);
        // clear() zeroes the seconds and milliseconds, so the instants fall exactly on the minute.
        calendar.clear();
        calendar.set(2025, Calendar.JANUARY, 15, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void nothingIsBlockedWithoutPolicyParentalControlOrAfterRelease() throws Exception {
        assertSame(FilterDecision.EMPTY, FilterDecision.decide(null, at(12, 0), false, "2025-01-15", NO_USAGE, NO_APPS));
        DevicePolicy locked = policy("{\"lock_until\":" + (at(13, 0) / 1000) + "}");
        // With the release flag set, even a locked policy blocks nothing.
        assertSame(FilterDecision.EMPTY, FilterDecision.decide(locked, at(12, 0), true, "2025-01-15", NO_USAGE, NO_APPS));
        DevicePolicy off = policy("{\"pc_enabled\":false,\"lock_until\":" + (at(13, 0) / 1000) + "}");
        assertSame(FilterDecision.EMPTY, FilterDecision.decide(off, at(12, 0), false, "2025-01-15", NO_USAGE, NO_APPS));
    }

    @Test
    public void lockUntilLocksAndFreeUntilFrees() throws Exception {
        DevicePolicy locked = policy("{\"lock_until\":" + (at(13, 0) / 1000) + ",\"daily_minutes\":0}");
        assertEquals(LimitType.LOCK, FilterDecision.decide(locked, at(12, 0), false, "2025-01-15", NO_USAGE, NO_APPS).blockAll);
        // After lock_until the daily minutes (0) apply.
        assertEquals(LimitType.QUOTA, FilterDecision.decide(locked, at(13, 1), false, "2025-01-15", NO_USAGE, NO_APPS).blockAll);
        DevicePolicy free = policy("{\"free_until\":" + (at(13, 0) / 1000) + ",\"daily_minutes\":0}");
        // A free_until in the future overrides a daily cap of 0 minutes.
        assertSame(FilterDecision.EMPTY, FilterDecision.decide(free, at(12, 0), false, "2025-01-15", NO_USAGE, NO_APPS));
    }

    @Test
    public void bedtimePastMidnightBelongsToTheDayItStarts() throws Exception {
        // 21:00-07:00 on Tuesdays only (bit 2); 2025-01-15 is a Wednesday.
        Bedtime bedtime = new Bedtime(21 * 60, 7 * 60, 1 << 2);
        // Days are numbered so that Wednesday is 3. 06:00 on Wednesday still falls within
        // Tuesday's 21:00 window, while 22:00 on Wednesday starts no window because only Tuesday's
        // bit is set.
        assertTrue(bedtime.isActive(6 * 60, 3));
        assertFalse(bedtime.isActive(22 * 60, 3));
        assertFalse(bedtime.isActive(12 * 60, 2));
        assertTrue(bedtime.isActive(22 * 60, 2));
        // 127 sets all seven day bits, and 1260 and 420 are 21:00 and 07:00 in minutes.
        DevicePolicy everyDay = policy("{\"bedtime\":{\"start\":1260,\"end\":420,\"days\":127}}");
        assertEquals(LimitType.BEDTIME, FilterDecision.decide(everyDay, at(6, 30), false, "2025-01-15", NO_USAGE, NO_APPS).blockAll);
        // The end minute is exclusive: 06:30 is blocked but 07:00 is free.
        assertNull(FilterDecision.decide(everyDay, at(7, 0), false, "2025-01-15", NO_USAGE, NO_APPS).blockAll);
        assertEquals("07:00", TimeFormat.formatMinutes(everyDay.bedtime.endMin));
    }

    @Test
    public void dailyMinutesCountExtraMinutesOnlyOnExtraDay() throws Exception {
        DevicePolicy policy = policy("{\"daily_minutes\":60,\"extra_minutes\":30,\"extra_day\":\"2025-01-15\"}");
        Map<String, Integer> usage = new HashMap<>();
        usage.put("a.game", 50 * 60);
        usage.put("a.video", 20 * 60);
        // Usage is summed across apps: 50 + 20 = 70 minutes. On the extra day the cap is 60 + 30 =
        // 90, so nothing is blocked. On any other day 70 exceeds 60, so the quota applies.
        assertNull(FilterDecision.decide(policy, at(12, 0), false, "2025-01-15", usage, NO_APPS).blockAll);
        assertEquals(LimitType.QUOTA, FilterDecision.decide(policy, at(12, 0), false, "2025-01-16", usage, NO_APPS).blockAll);
    }

    @Test
    public void appRulesDailyMinutesAndNewAppApproval() throws Exception {
        DevicePolicy policy = policy("{\"new_app_approval\":true,\"apps\":["
                + "{\"package\":\"a.blocked\",\"label\":\"B\",\"rule\":\"block\",\"daily_minutes\":null,\"approved\":true},"
                + "{\"package\":\"a.limited\",\"label\":\"L\",\"rule\":\"allow\",\"daily_minutes\":10,\"approved\":true},"
                + "{\"package\":\"a.waiting\",\"label\":\"W\",\"rule\":\"allow\",\"daily_minutes\":null,\"approved\":false}]}");
        Map<String, Integer> usage = new HashMap<>();
        usage.put("a.limited", 600);
        List<AppInfo> apps = new ArrayList<>();
        apps.add(new AppInfo("a.limited", "L", false));
        apps.add(new AppInfo("a.waiting", "W", false));
        apps.add(new AppInfo("a.new", "N", false));
        apps.add(new AppInfo("a.dialer", "Phone", true));
        FilterDecision decision = FilterDecision.decide(policy, at(12, 0), false, "2025-01-15", usage, apps);
        assertNull(decision.blockAll);
        Map blocked = (Map) decision.blocked;
        // Traced: a.blocked has a block rule. a.limited has used 600 s, which meets its 10-minute
        // cap. a.waiting is unapproved. a.new is absent from the policy while new_app_approval is
        // on. The app built with true is the only one of the four left out.
        assertEquals(LimitType.RULE, blocked.get("a.blocked"));
        assertEquals(LimitType.APP_LIMIT, blocked.get("a.limited"));
        assertEquals(LimitType.RULE, blocked.get("a.waiting"));
        assertEquals(LimitType.RULE, blocked.get("a.new"));
        assertFalse(blocked.containsKey("a.dialer"));
        assertEquals(4, blocked.size());
    }

    @Test
    public void storedPolicyReadsBackEqualAndOldReleaseMarkIsDropped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DevicePolicy fetched = DevicePolicy.fromJson(new JSONObject("{\"version\":4,\"pc_enabled\":true,\"daily_minutes\":90,"
                + "\"bedtime\":{\"start\":1290,\"end\":390,\"days\":62},\"install_blocked\":true,\"new_app_approval\":true,"
                + "\"apps\":[{\"package\":\"a.b\",\"label\":\"AB\",\"rule\":\"block\",\"daily_minutes\":15,\"approved\":true}],"
                + "\"allow_list\":[\"com.phone\"],\"extra_minutes\":20,\"extra_day\":\"2025-01-15\",\"lock_until\":null,"
                + "\"free_until\":1736900000,\"no_gateway\":\"block\",\"epdg\":[\"10.1.2.3\"],\"server_ts\":1736899000}"),
                5000L, 1736899001000L, 2);
        PolicySync holder = new PolicySync(context);
        // A release mark 31 minutes old must be reset to 0 when the new policy is stored.
        holder.store.prefs.edit().putLong("released_at", System.currentTimeMillis() - 31 * 60 * 1000L).commit();
        new RequestHandler(4, holder).invoke(fetched);
        assertEquals(fetched, new PolicyStore(context).loadPolicy());
        assertEquals(0L, holder.store.prefs.getLong("released_at", 0L));
        // The same boot uses the elapsed time since storing; another boot the clock offset.
        assertEquals(1736899000000L + 1000L, fetched.adjustedTimestamp(6000L, 0L, 2));
        // The arithmetic: with the same third value (2), 6000 − 5000 = 1000 ms is added to
        // server_ts × 1000. With a different one (3), 1736899010000 − 1736899001000 = 9000 ms is
        // added instead.
        assertEquals(1736899000000L + 9000L, fetched.adjustedTimestamp(6000L, 1736899010000L, 3));
    }

    @Test
    public void overlayIsNotShownWithoutThePermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(false);
        new RequestHandler(4, new PolicySync(app)).invoke(policy("{\"lock_until\":" + (System.currentTimeMillis() / 1000 + 3600) + "}"));
        GuardService service = Robolectric.buildService(GuardService.class).create().get();
        // Idling the main looper lets the service's start-up work run before the check.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.lockScrollView);
    }
}
