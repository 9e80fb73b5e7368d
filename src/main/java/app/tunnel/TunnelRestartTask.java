package app.tunnel;

import android.util.Log;

public final class TunnelRestartTask implements Runnable {
    public final int mode;
    public final TunnelManager tunnel;
    public TunnelRestartTask(TunnelManager tunnel, int mode) { this.mode = mode; this.tunnel = tunnel; }
    /**
     * Errors are caught, so nothing propagates out of run. Mode 0 calls connect. Any other mode
     * calls restartBasic, and on failure also calls onRestartFailed.
     */
    @Override public final void run() { switch (mode) { case 0: { TunnelManager tunnelManager = tunnel; Object result; try { tunnelManager.connect(); result = O1.h_2.a; } catch (Throwable e) { result = C0.f_2.k(e); } Throwable th = O1.e_2.a(result); if (th != null) { Log.w("TunnelManager", "ensureUp failed", th); } break; } default: { TunnelManager tunnelManager2 = tunnel; Object result; try { tunnelManager2.restartBasic(null); result = O1.h_2.a; } catch (Throwable e) { result = C0.f_2.k(e); } Throwable th2 = O1.e_2.a(result); if (th2 != null) { Log.w("TunnelManager", "epdg restart", th2); tunnelManager2.onRestartFailed(); } } } }
}
