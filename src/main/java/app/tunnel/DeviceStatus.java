/*
 * Holds the device status read from the status JSON as an immutable value. parse builds one
 * instance, giving each missing key a fixed default so that absent fields never make parsing fail.
 * The three parent counters stay nullable, so an absent key can be told apart from zero. equals,
 * hashCode and toString cover all fifteen fields in declaration order.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;


/**
 * The constructor stores its arguments as given; the non-null strings that hashCode relies on come
 * from parse's fallbacks.
 */
public final class DeviceStatus {

    /**
     * Must be non-null, since hashCode calls level.hashCode() directly; parse supplies "" when the
     * key is absent.
     */
    public final String level;
    public final boolean cert;
    /**
     * 0 when blocked_today is absent.
     */
    public final int blockedToday;
    public final String deviceName;
    public final String label;
    public final String kind;
    public final String modelName;
    public final boolean allowUninstall;
    public final String parentSecret;
    /**
     * Null when parent_counter is absent or JSON null; otherwise holds the number as optLong reads
     * it. parentCodeUsed and parentRecoveryV follow the same rule.
     */
    public final Long parentCounter;
    public final Long parentCodeUsed;
    public final Long parentRecoveryV;
    /**
     * 0 when pause_until is absent.
     */
    public final long pauseUntil;
    public final String lanEndpoint;
    /**
     * Must be non-null, since hashCode calls noGateway.hashCode() directly.
     */
    public final String noGateway;

    public DeviceStatus(final String level, final boolean cert, final int blockedToday, final String deviceName, final String label, final String kind, final String modelName, final boolean allowUninstall, final String parentSecret, final Long parentCounter, final Long parentCodeUsed, final Long parentRecoveryV, final long pauseUntil, final String lanEndpoint, final String noGateway) {


        super();
        this.level = level;
        this.cert = cert;
        this.blockedToday = blockedToday;
        this.deviceName = deviceName;
        this.label = label;
        this.kind = kind;
        this.modelName = modelName;
        this.allowUninstall = allowUninstall;
        this.parentSecret = parentSecret;
        this.parentCounter = parentCounter;
        this.parentCodeUsed = parentCodeUsed;
        this.parentRecoveryV = parentRecoveryV;
        this.pauseUntil = pauseUntil;
        this.lanEndpoint = lanEndpoint;
        this.noGateway = noGateway;
    }

    /**
     * Fields are checked in declaration order, and the first mismatch returns false. The booleans,
     * blockedToday and pauseUntil are primitives compared with !=. The remaining fields go through
     * Intrinsics.areEqual.
     */
    @Override
    public final boolean equals(final Object any) {
        if (this == any) {
            return true;
        }
        if (!(any instanceof DeviceStatus)) {
            return false;
        }
        final DeviceStatus that = (DeviceStatus) any;
        if (!Intrinsics.areEqual(this.level, that.level)) {
            return false;
        }
        if (this.cert != that.cert) {
            return false;
        }
        if (this.blockedToday != that.blockedToday) {
            return false;
        }
        if (!Intrinsics.areEqual(this.deviceName, that.deviceName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.label, that.label)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.kind, that.kind)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.modelName, that.modelName)) {
            return false;
        }
        if (this.allowUninstall != that.allowUninstall) {
            return false;
        }
        if (!Intrinsics.areEqual(this.parentSecret, that.parentSecret)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.parentCounter, that.parentCounter)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.parentCodeUsed, that.parentCodeUsed)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.parentRecoveryV, that.parentRecoveryV)) {
            return false;
        }
        if (this.pauseUntil != that.pauseUntil) {
            return false;
        }
        if (!Intrinsics.areEqual(this.lanEndpoint, that.lanEndpoint)) {
            return false;
        }
        return Intrinsics.areEqual(this.noGateway, that.noGateway);
    }

    /**
     * Folds the fields with multiplier 31 in the same order as equals, so equal statuses hash
     * alike. Null Long fields add 0, and the last field, noGateway, is added without a further
     * multiply.
     */
    @Override
    public final int hashCode() {
        // Worked start: a level of "" hashes to 0, and a false cert then gives (1237 + 0) × 31 =
        // 38,347.
        int result = this.level.hashCode() * 31;
        result = (Boolean.hashCode(this.cert) + result) * 31;
        result = (Integer.hashCode(this.blockedToday) + result) * 31;
        result = HashUtils.mixHash(this.deviceName, result, 31);
        result = HashUtils.mixHash(this.label, result, 31);
        result = HashUtils.mixHash(this.kind, result, 31);
        result = HashUtils.mixHash(this.modelName, result, 31);
        result = (Boolean.hashCode(this.allowUninstall) + result) * 31;
        result = HashUtils.mixHash(this.parentSecret, result, 31);
        result = (result + (this.parentCounter == null ? 0 : this.parentCounter.hashCode())) * 31;
        result = (result + (this.parentCodeUsed == null ? 0 : this.parentCodeUsed.hashCode())) * 31;
        result = (result + (this.parentRecoveryV == null ? 0 : this.parentRecoveryV.hashCode())) * 31;
        result = (Long.hashCode(this.pauseUntil) + result) * 31;
        result = HashUtils.mixHash(this.lanEndpoint, result, 31);
        return this.noGateway.hashCode() + result;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("DeviceStatus(level=");
        sb.append(this.level);
        sb.append(", cert=");
        sb.append(this.cert);
        sb.append(", blockedToday=");
        sb.append(this.blockedToday);
        sb.append(", deviceName=");
        sb.append(this.deviceName);
        sb.append(", label=");
        sb.append(this.label);
        sb.append(", kind=");
        sb.append(this.kind);
        sb.append(", modelName=");
        sb.append(this.modelName);
        sb.append(", allowUninstall=");
        sb.append(this.allowUninstall);
        sb.append(", parentSecret=");
        sb.append(this.parentSecret);
        sb.append(", parentCounter=");
        sb.append(this.parentCounter);
        sb.append(", parentCodeUsed=");
        sb.append(this.parentCodeUsed);
        sb.append(", parentRecoveryV=");
        sb.append(this.parentRecoveryV);
        sb.append(", pauseUntil=");
        sb.append(this.pauseUntil);
        sb.append(", lanEndpoint=");
        sb.append(this.lanEndpoint);
        sb.append(", noGateway=");
        sb.append(this.noGateway);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Reads the JSON of GET /api/mobile/status: level, cert, blocked_today, device_name (absent:
     * the given deviceName), label, kind, model_name, allow_uninstall, parent_secret,
     * parent_counter, parent_code_used, parent_recovery_v (these three absent or null: null),
     * pause_until (epoch seconds), lan_endpoint, no_gateway ("basic" when absent). Absent strings
     * read as "", absent booleans as false (allow_uninstall: true), absent numbers as 0.
     */
    public static DeviceStatus parse(final String deviceName, final JSONObject json) {
        // A null deviceName becomes "" before it serves as the fallback, so an absent device_name
        // with no name given reads as "". The three parent counters go through the local optLong
        // so that absence stays null instead of turning into 0.
        return new DeviceStatus(json.optString("level", ""), json.optBoolean("cert", false), json.optInt("blocked_today", 0),
                json.optString("device_name", deviceName == null ? "" : deviceName), json.optString("label", ""),
                json.optString("kind", ""), json.optString("model_name", ""), json.optBoolean("allow_uninstall", true),
                json.optString("parent_secret", ""), optLong(json, "parent_counter"), optLong(json, "parent_code_used"),
                optLong(json, "parent_recovery_v"), json.optLong("pause_until", 0L), json.optString("lan_endpoint", ""),
                json.optString("no_gateway", "basic"));
    }

    /**
     * isNull is true for a missing key and for JSON null alike, and both give null. Any other
     * value goes through json.optLong, which returns 0 when the value cannot be read as a number,
     * so "parent_counter": "x" reads as 0, not null.
     */
    private static Long optLong(final JSONObject json, final String key) {
        return json.isNull(key) ? null : Long.valueOf(json.optLong(key));
    }
}
