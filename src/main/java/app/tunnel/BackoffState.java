package app.tunnel;

/**
 * What UsageStore keeps in the "parent" preferences for the offline parent codes: the last used
 * time step, the failure count and the lock time of six-digit codes, the step floor, and the
 * recovery counter with its failure count and the time of its last miss.
 */
public final class BackoffState {
    public final long lastUsed;
    public final int fails;
    public final long lockedUntilMs;
    public final long floor;
    public final long recoveryValue;
    public final int recoveryFails;
    public final long recoveryLastMs;

    public BackoffState(long lastUsed, int fails, long lockedUntilMs, long floor, long recoveryValue,
            int recoveryFails, long recoveryLastMs) {
        this.lastUsed = lastUsed;
        this.fails = fails;
        this.lockedUntilMs = lockedUntilMs;
        this.floor = floor;
        this.recoveryValue = recoveryValue;
        this.recoveryFails = recoveryFails;
        this.recoveryLastMs = recoveryLastMs;
    }

    /**
     * A copy with the given values, except for the fields whose bit is set in keep: those keep the
     * value of state. Bit 0 is lastUsed, then one bit a field in constructor order up to bit 6,
     * recoveryLastMs. For example, keep 112 (bits 4, 5, 6) keeps the three recovery fields.
     */
    public static BackoffState copy(BackoffState state, long lastUsed, int fails, long lockedUntilMs, long floor,
            long recoveryValue, int recoveryFails, long recoveryLastMs, int keep) {
        return new BackoffState(
                (keep & 1) != 0 ? state.lastUsed : lastUsed,
                (keep & 2) != 0 ? state.fails : fails,
                (keep & 4) != 0 ? state.lockedUntilMs : lockedUntilMs,
                (keep & 8) != 0 ? state.floor : floor,
                (keep & 16) != 0 ? state.recoveryValue : recoveryValue,
                (keep & 32) != 0 ? state.recoveryFails : recoveryFails,
                (keep & 64) != 0 ? state.recoveryLastMs : recoveryLastMs);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BackoffState)) {
            return false;
        }
        BackoffState that = (BackoffState) other;
        return lastUsed == that.lastUsed && fails == that.fails && lockedUntilMs == that.lockedUntilMs
                && floor == that.floor && recoveryValue == that.recoveryValue
                && recoveryFails == that.recoveryFails && recoveryLastMs == that.recoveryLastMs;
    }

    @Override
    public int hashCode() {
        int result = Long.hashCode(lastUsed);
        result = result * 31 + fails;
        result = result * 31 + Long.hashCode(lockedUntilMs);
        result = result * 31 + Long.hashCode(floor);
        result = result * 31 + Long.hashCode(recoveryValue);
        result = result * 31 + recoveryFails;
        return result * 31 + Long.hashCode(recoveryLastMs);
    }

    @Override
    public String toString() {
        return "BackoffState(lastUsed=" + lastUsed + ", fails=" + fails + ", lockedUntilMs=" + lockedUntilMs
                + ", floor=" + floor + ", recoveryValue=" + recoveryValue + ", recoveryFails=" + recoveryFails
                + ", recoveryLastMs=" + recoveryLastMs + ")";
    }
}
