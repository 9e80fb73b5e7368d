/*
 * Holds one device policy as an immutable value read from JSON, together with the server clock and
 * the device clocks captured when the policy was received. fromJson builds it either from a
 * freshly fetched object, taking the receipt clocks from its arguments, or from a stored one,
 * reading the recv_ keys back. After fromJson only dailyMinutes, bedtime, lockUntil, freeUntil and
 * epdg can be null. adjustedTimestamp then combines serverTs with the receipt clocks into a
 * current time. equals, hashCode and toString cover all eighteen fields.
 */
package app.tunnel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Device policy, with the clock data needed to compute a trusted current time.
 */
public final class DevicePolicy {

    public final int version;
    public final boolean pcEnabled;
    /**
     * Null when daily_minutes is absent or JSON null.
     */
    public final Integer dailyMinutes;
    public final Bedtime bedtime;
    public final boolean installBlocked;
    public final boolean newAppApproval;
    /**
     * Declared Object but given a List by the constructor. equals and hashCode call methods on it
     * directly, so it must not be null; fromJson passes an empty list when the key is missing.
     */
    public final Object apps;
    /**
     * Same rule as apps: a List of strings, empty when allow_list is absent, and never null.
     */
    public final Object allowList;
    public final int extraMinutes;
    /**
     * Set to "" when extra_day is absent; equals calls extraDay.equals directly, so a null here
     * would throw.
     */
    public final String extraDay;
    public final Long lockUntil;
    public final Long freeUntil;
    /**
     * A value of 0 means there is no server reference, and adjustedTimestamp then returns the
     * device time unchanged.
     */
    public final long serverTs;    // server clock in epoch seconds
    public final long recvElapsed; // device elapsed time when this policy was stored
    public final long recvDevice;  // device epoch millis when stored
    /**
     * fromJson gives -1 when recv_boot was never stored, and any negative value turns off the
     * same-boot path of adjustedTimestamp.
     */
    public final int recvBoot;     // boot counter at storing
    /**
     * Set to "" when absent; it must be non-null because equals calls noGateway.equals directly.
     */
    public final String noGateway;
    /**
     * Null when the epdg key is missing or not an array; equals keeps this distinct from an empty
     * list.
     */
    public final List epdg;

    public DevicePolicy(final int version, final boolean pcEnabled, final Integer dailyMinutes, final Bedtime bedtime, final boolean installBlocked, final boolean newAppApproval, final List apps, final List allowList, final int extraMinutes, final String extraDay, final Long lockUntil, final Long freeUntil, final long serverTs, final long recvElapsed, final long recvDevice, final int recvBoot, final String noGateway, final List epdg) {


        super();
        this.version = version;
        this.pcEnabled = pcEnabled;
        this.dailyMinutes = dailyMinutes;
        this.bedtime = bedtime;
        this.installBlocked = installBlocked;
        this.newAppApproval = newAppApproval;
        this.apps = apps;
        this.allowList = allowList;
        this.extraMinutes = extraMinutes;
        this.extraDay = extraDay;
        this.lockUntil = lockUntil;
        this.freeUntil = freeUntil;
        this.serverTs = serverTs;
        this.recvElapsed = recvElapsed;
        this.recvDevice = recvDevice;
        this.recvBoot = recvBoot;
        this.noGateway = noGateway;
        this.epdg = epdg;
    }

    // Current time in epoch millis based on the server clock.
    // Same boot: server time plus the elapsed time since the policy was stored.
    // Otherwise: device time shifted by the offset between server and device clocks at storing.
    public final long adjustedTimestamp(final long elapsed, long deviceMs, final int boot) {
        // Same-boot example: serverTs 1,000 s, recvElapsed 5,000 and elapsed 8,000 give 8,000 −
        // 5,000 + 1,000,000 = 1,003,000 ms. For the sum to hold, elapsed must be in milliseconds.
        if (serverTs > 0L) {
            if (recvBoot >= 0 && boot == recvBoot) {
                // An elapsed value below the stored one on the same boot counter would give a time
                // before receipt, so that case falls through to the clock-offset path.
                if (elapsed >= recvElapsed) {
                    return elapsed - recvElapsed + serverTs * 1000;
                }
            }
            // Offset example: serverTs 1,000 s, recvDevice 990,000 ms and deviceMs 2,000,000 give
            // 2,000,000 + 1,000,000 − 990,000 = 2,010,000. Any change to the device clock since
            // receipt carries straight into this result.
            deviceMs += serverTs * 1000 - recvDevice;
        }
        // With serverTs 0 or negative there is no server reference, and deviceMs comes back as
        // given.
        return deviceMs;
    }

    /**
     * Reads a policy in the JSON form RequestHandler kind 4 stores (and the server sends). A
     * fetched policy passes the device clocks and boot count of the moment it arrived; a stored
     * one passes null and keeps the recv_* values it was stored with.
     */
    public static DevicePolicy fromJson(JSONObject json, Long recvElapsed, Long recvDevice, Integer recvBoot) throws JSONException {
        // A present bedtime object must hold integer start, end and days. If one is missing,
        // getInt throws a JSONException, which fromJson passes on.
        Bedtime bedtime = null;
        JSONObject bedtimeJson = json.optJSONObject("bedtime");
        if (bedtimeJson != null) {
            bedtime = new Bedtime(bedtimeJson.getInt("start"), bedtimeJson.getInt("end"), bedtimeJson.getInt("days"));
        }
        // Each app entry needs a package string. label and rule fall back to "", daily_minutes to
        // null, and approved to false.
        ArrayList apps = new ArrayList();
        JSONArray appsJson = json.optJSONArray("apps");
        if (appsJson != null) {
            for (int i = 0; i < appsJson.length(); i++) {
                JSONObject app = appsJson.getJSONObject(i);
                apps.add(new AppRule(app.getString("package"), optString(app, "label"), optString(app, "rule"),
                        app.isNull("daily_minutes") ? null : Integer.valueOf(app.getInt("daily_minutes")), app.optBoolean("approved", false)));
            }
        }
        // A missing allow_list gives an empty list, since stringList treats a null array as empty.
        List allowList = stringList(json.optJSONArray("allow_list"));
        // Unlike allow_list, epdg keeps null for a missing key.
        JSONArray epdgJson = json.optJSONArray("epdg");
        // Arguments must follow the constructor order exactly. isNull is true for both a missing
        // key and JSON null, so dailyMinutes, lockUntil and freeUntil become null in either case.
        // Each recv value prefers its argument and otherwise reads the stored key, so the defaults
        // 0, 0 and −1 apply only to stored JSON that lacks those keys.
        return new DevicePolicy(
                json.optInt("version", 0),
                json.optBoolean("pc_enabled", false),
                json.isNull("daily_minutes") ? null : Integer.valueOf(json.getInt("daily_minutes")),
                bedtime,
                json.optBoolean("install_blocked", false),
                json.optBoolean("new_app_approval", false),
                apps,
                allowList,
                json.optInt("extra_minutes", 0),
                optString(json, "extra_day"),
                json.isNull("lock_until") ? null : Long.valueOf(json.getLong("lock_until")),
                json.isNull("free_until") ? null : Long.valueOf(json.getLong("free_until")),
                json.optLong("server_ts", 0L),
                recvElapsed != null ? recvElapsed.longValue() : json.optLong("recv_elapsed", 0L),
                recvDevice != null ? recvDevice.longValue() : json.optLong("recv_device", 0L),
                recvBoot != null ? recvBoot.intValue() : json.optInt("recv_boot", -1),
                optString(json, "no_gateway"),
                epdgJson == null ? null : stringList(epdgJson));
    }

    // A missing key or JSON null reads as "".
    private static String optString(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? "" : json.getString(key);
    }

    /**
     * Elements are read with getString in array order, and a null array yields an empty list, not
     * null.
     */
    private static List stringList(JSONArray array) throws JSONException {
        ArrayList list = new ArrayList();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }

    /**
     * Compares all eighteen fields, including the three receipt clocks, so two copies of one
     * policy received at different moments compare unequal. The nullable boxed fields, bedtime and
     * epdg go through Intrinsics.areEqual. apps, allowList, extraDay and noGateway are called
     * directly and must be non-null.
     */
    @Override
    public final boolean equals(final Object any) {
        if (this == any) {
            return true;
        }
        if (!(any instanceof DevicePolicy)) {
            return false;
        }
        final DevicePolicy that = (DevicePolicy) any;
        if (this.version != that.version) {
            return false;
        }
        if (this.pcEnabled != that.pcEnabled) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.dailyMinutes, that.dailyMinutes)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.bedtime, that.bedtime)) {
            return false;
        }
        if (this.installBlocked != that.installBlocked) {
            return false;
        }
        if (this.newAppApproval != that.newAppApproval) {
            return false;
        }
        if (!this.apps.equals(that.apps)) {
            return false;
        }
        if (!this.allowList.equals(that.allowList)) {
            return false;
        }
        if (this.extraMinutes != that.extraMinutes) {
            return false;
        }
        if (!this.extraDay.equals(that.extraDay)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.lockUntil, that.lockUntil)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.freeUntil, that.freeUntil)) {
            return false;
        }
        if (this.serverTs != that.serverTs) {
            return false;
        }
        if (this.recvElapsed != that.recvElapsed) {
            return false;
        }
        if (this.recvDevice != that.recvDevice) {
            return false;
        }
        if (this.recvBoot != that.recvBoot) {
            return false;
        }
        if (!this.noGateway.equals(that.noGateway)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.epdg, that.epdg);
    }

    /**
     * Folds the fields with multiplier 31 in the same order as equals, so equal policies hash
     * alike. Null boxed fields, bedtime and epdg add 0, and epdg is added last without a further
     * multiply.
     */
    @Override
    public final int hashCode() {
        int result = Integer.hashCode(this.version) * 31;
        result = (Boolean.hashCode(this.pcEnabled) + result) * 31;
        result = (result + (this.dailyMinutes == null ? 0 : this.dailyMinutes.hashCode())) * 31;
        result = (result + (this.bedtime == null ? 0 : this.bedtime.hashCode())) * 31;
        result = (Boolean.hashCode(this.installBlocked) + result) * 31;
        result = (Boolean.hashCode(this.newAppApproval) + result) * 31;
        result = (this.apps.hashCode() + result) * 31;
        result = (this.allowList.hashCode() + result) * 31;
        result = (Integer.hashCode(this.extraMinutes) + result) * 31;
        result = HashUtils.mixHash(this.extraDay, result, 31);
        result = (result + (this.lockUntil == null ? 0 : this.lockUntil.hashCode())) * 31;
        result = (result + (this.freeUntil == null ? 0 : this.freeUntil.hashCode())) * 31;
        result = (Long.hashCode(this.serverTs) + result) * 31;
        result = (Long.hashCode(this.recvElapsed) + result) * 31;
        result = (Long.hashCode(this.recvDevice) + result) * 31;
        result = (Integer.hashCode(this.recvBoot) + result) * 31;
        result = HashUtils.mixHash(this.noGateway, result, 31);
        return result + (this.epdg == null ? 0 : this.epdg.hashCode());
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("DevicePolicy(version=");
        sb.append(this.version);
        sb.append(", pcEnabled=");
        sb.append(this.pcEnabled);
        sb.append(", dailyMinutes=");
        sb.append(this.dailyMinutes);
        sb.append(", bedtime=");
        sb.append(this.bedtime);
        sb.append(", installBlocked=");
        sb.append(this.installBlocked);
        sb.append(", newAppApproval=");
        sb.append(this.newAppApproval);
        sb.append(", apps=");
        sb.append(this.apps);
        sb.append(", allowList=");
        sb.append(this.allowList);
        sb.append(", extraMinutes=");
        sb.append(this.extraMinutes);
        sb.append(", extraDay=");
        sb.append(this.extraDay);
        sb.append(", lockUntil=");
        sb.append(this.lockUntil);
        sb.append(", freeUntil=");
        sb.append(this.freeUntil);
        sb.append(", serverTs=");
        sb.append(this.serverTs);
        sb.append(", recvElapsed=");
        sb.append(this.recvElapsed);
        sb.append(", recvDevice=");
        sb.append(this.recvDevice);
        sb.append(", recvBoot=");
        sb.append(this.recvBoot);
        sb.append(", noGateway=");
        sb.append(this.noGateway);
        sb.append(", epdg=");
        sb.append(this.epdg);
        sb.append(")");
        return sb.toString();
    }
}
