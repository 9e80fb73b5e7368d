/*
 * Runnable that holds a TunnelManager and an integer mode, so a tunnel bring-up or restart can be
 * queued as a task. Failures are logged under the "TunnelManager" tag, marked "ensureUp failed" or
 * "epdg restart", instead of being thrown. A failed attempt therefore never ends the thread that
 * runs it.
 */
package app.tunnel;

import android.util.Log;

public final class TunnelRestartTask implements Runnable {
    public final int mode;
    public final TunnelManager tunnel;
    /**
     * Takes the tunnel first and the mode second, the reverse of the field order.
     */
    public TunnelRestartTask(TunnelManager tunnel, int mode) { this.mode = mode; this.tunnel = tunnel; }
    /**
     * Errors are caught, so nothing propagates out of run. Mode 0 calls up. Any other mode
     * calls restart, and on failure also calls onRestartFailed.
     */
    @Override public final void run() { switch (mode) { case 0: { TunnelManager tunnelManager = tunnel; Object result; try { tunnelManager.up(); result = kotlin.Unit.INSTANCE; } catch (Throwable e) { result = kotlin.ResultKt.createFailure(e); } Throwable th = result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null; if (th != null) { Log.w("TunnelManager", "ensureUp failed", th); } break; } default: { TunnelManager tunnelManager2 = tunnel; Object result; try { tunnelManager2.restart(null); result = kotlin.Unit.INSTANCE; } catch (Throwable e) { result = kotlin.ResultKt.createFailure(e); } Throwable th2 = result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null; if (th2 != null) { Log.w("TunnelManager", "epdg restart", th2); tunnelManager2.onRestartFailed(); } } } }
}
