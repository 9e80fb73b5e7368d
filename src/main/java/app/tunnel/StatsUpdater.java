package app.tunnel;

import android.os.SystemClock;

import kotlin.jvm.internal.Ref;

public final class StatsUpdater implements kotlin.jvm.functions.Function1 {
    public final Enrollment session;
    public final String dnsName;
    public final long startTime;
    public final DisableMode stats;
    public final Ref.ObjectRef holder;
    public StatsUpdater(Enrollment session, String dnsName, long startTime, DisableMode stats, Ref.ObjectRef holder) { this.session = session; this.dnsName = dnsName; this.startTime = startTime; this.stats = stats; this.holder = holder; }
    /**
     * Verdict is written to holder.c as a side effect and the new state is returned.
     * elapsedRealtime is monotonic, so wall-clock changes don't affect it.
     */
    @Override public final Object invoke(Object input) { BackoffState s = (BackoffState) input; kotlin.Pair pair = OtpVerifier.verifyCode(session.parentSecret, session.deviceId, dnsName, startTime, s, stats.command, SystemClock.elapsedRealtime()); StateMarker verdict = (StateMarker) pair.getFirst(); BackoffState newState = (BackoffState) pair.getSecond(); holder.element = verdict; return newState; }
}
