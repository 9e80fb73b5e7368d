package app.tunnel;

/**
 * The bedtime window of a policy: minutes of the day from startMin to endMin, on the days whose
 * bit is set in days (bit 0 Sunday ... bit 6 Saturday). A window with startMin after endMin runs
 * past midnight and belongs to the day it starts on.
 */
public final class Bedtime {
    public final int startMin;
    public final int endMin;
    public final int days;

    public Bedtime(int startMin, int endMin, int days) {
        this.startMin = startMin;
        this.endMin = endMin;
        this.days = days;
    }

    /** dayIndex is 0 for Sunday ... 6 for Saturday. */
    public final boolean isActive(int minuteOfDay, int dayIndex) {
        if (startMin <= endMin) {
            return hasDay(dayIndex) && minuteOfDay >= startMin && minuteOfDay < endMin;
        }
        // Past midnight: the evening part counts for today, the morning part for yesterday.
        if (minuteOfDay >= startMin) {
            return hasDay(dayIndex);
        }
        return minuteOfDay < endMin && hasDay((dayIndex + 6) % 7);
    }

    public final boolean hasDay(int dayIndex) {
        return (days & (1 << dayIndex)) != 0;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Bedtime)) {
            return false;
        }
        Bedtime that = (Bedtime) other;
        return startMin == that.startMin && endMin == that.endMin && days == that.days;
    }

    @Override
    public final int hashCode() {
        return (Integer.hashCode(startMin) * 31 + Integer.hashCode(endMin)) * 31 + Integer.hashCode(days);
    }

    @Override
    public final String toString() {
        return "Bedtime(startMin=" + startMin + ", endMin=" + endMin + ", days=" + days + ")";
    }
}
