package app.tunnel;

import java.util.ArrayList;
import java.util.Map;

/**
 * Daily usage snapshot. Battery, charging and screen time may be null and compare null-safely.
 * day, apps and caps must be non-null because equals and hashCode call them directly.
 */
public final class UsageReport {
    public final String day;

    public final Integer batteryLevel;

    public final Boolean charging;

    public final Integer screenSeconds;

    public final ArrayList apps;

    /**
     * Declared as Object, but the constructor accepts only a Map.
     */
    public final Object caps;

    public UsageReport(String day, Integer batteryLevel, Boolean charging, Integer screenSeconds, ArrayList apps, Map caps) {
        this.day = day;
        this.batteryLevel = batteryLevel;
        this.charging = charging;
        this.screenSeconds = screenSeconds;
        this.apps = apps;
        this.caps = caps;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof UsageReport)) {
            return false;
        }
        UsageReport report = (UsageReport) other;
        if (!(day.equals(report.day))) {
            return false;
        }
        if (!(kotlin.jvm.internal.Intrinsics.areEqual(batteryLevel, report.batteryLevel))) {
            return false;
        }
        if (!(kotlin.jvm.internal.Intrinsics.areEqual(charging, report.charging))) {
            return false;
        }
        if (!(kotlin.jvm.internal.Intrinsics.areEqual(screenSeconds, report.screenSeconds))) {
            return false;
        }
        if (!(apps.equals(report.apps))) {
            return false;
        }
        if (!(caps.equals(report.caps))) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int dayHash = day.hashCode() * 31;
        int batteryHash = (dayHash + (batteryLevel == null ? 0 : batteryLevel.hashCode())) * 31;
        int chargingHash = (batteryHash + (charging == null ? 0 : charging.hashCode())) * 31;
        int screenHash = (chargingHash + (screenSeconds != null ? screenSeconds.hashCode() : 0)) * 31;
        int appsHash = (apps.hashCode() + screenHash) * 31;
        return caps.hashCode() + appsHash;
    }

    @Override
    public final String toString() {
        return "UsageReport(day=" + day + ", battery=" + batteryLevel + ", charging=" + charging + ", screenSecs="
                + screenSeconds + ", apps=" + apps + ", caps=" + caps + ")";
    }
}
