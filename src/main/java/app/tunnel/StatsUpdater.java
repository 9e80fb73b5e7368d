package app.tunnel;

import android.os.SystemClock;

public final class StatsUpdater implements b2.l_2 {
    public final Enrollment session;
    public final String dnsName;
    public final long startTime;
    public final DisableMode stats;
    public final c2.j holder;
    public StatsUpdater(Enrollment session, String dnsName, long startTime, DisableMode stats, c2.j holder) { this.session = session; this.dnsName = dnsName; this.startTime = startTime; this.stats = stats; this.holder = holder; }
    /**
     * Verdict is written to holder.c as a side effect and the new state is returned.
     * elapsedRealtime is monotonic, so wall-clock changes don't affect it.
     */
    @Override public final Object g(Object input) { BackoffState s = (BackoffState) input; O1.c_2 pair = OtpVerifier.verifyCode(session.parentSecret, session.deviceId, dnsName, startTime, s, stats.command, SystemClock.elapsedRealtime()); Result verdict = (Result) pair.b; BackoffState newState = (BackoffState) pair.c; holder.c = verdict; return newState; }
}
