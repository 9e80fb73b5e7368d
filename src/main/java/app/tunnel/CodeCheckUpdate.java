package app.tunnel;

import android.os.SystemClock;

import kotlin.jvm.internal.Ref;

public final class CodeCheckUpdate implements kotlin.jvm.functions.Function1 {
    public final Enrollment enrollment;
    public final String code;
    public final long nowMs;
    public final DisableMode mode;
    public final Ref.ObjectRef verdictRef;
    public CodeCheckUpdate(Enrollment enrollment, String code, long nowMs, DisableMode mode, Ref.ObjectRef verdictRef) { this.enrollment = enrollment; this.code = code; this.nowMs = nowMs; this.mode = mode; this.verdictRef = verdictRef; }
    /**
     * Verdict is written to verdictRef.element as a side effect and the new state is returned.
     * elapsedRealtime is monotonic, so wall-clock changes don't affect it.
     */
    @Override public final Object invoke(Object input) { BackoffState s = (BackoffState) input; kotlin.Pair pair = OtpVerifier.verifyCode(enrollment.parentSecret, enrollment.deviceId, code, nowMs, s, mode.command, SystemClock.elapsedRealtime()); StateMarker verdict = (StateMarker) pair.getFirst(); BackoffState newState = (BackoffState) pair.getSecond(); verdictRef.element = verdict; return newState; }
}
