/*
 * Function applied to a BackoffState. Branches 0 and 1 both pass it to OtpVerifier.updateState
 * with the stored threshold. Any other branch copies the state through BackoffState.copy, passing
 * the larger of its floor and OtpVerifier.timeStep(threshold).
 */
package app.tunnel;

public final class UsageUpdate implements kotlin.jvm.functions.Function1 {
    public final int branch;
    public final long threshold;
    public UsageUpdate(int branch, long threshold) { this.branch = branch; this.threshold = threshold; }
    @Override public final Object invoke(Object input) { long threshold = this.threshold; switch (branch) { case 0: BackoffState s = (BackoffState) input; return OtpVerifier.updateState(s, null, threshold, null); case 1: BackoffState t = (BackoffState) input; return OtpVerifier.updateState(t, null, threshold, null); default: BackoffState s2 = (BackoffState) input; long step = OtpVerifier.timeStep(threshold); return BackoffState.copy(s2, 0L, 0, 0L, Math.max(s2.floor, step), 0L, 0, 0L, 119); } }
}
