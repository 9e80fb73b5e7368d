// Stand-in for WorkManager's WorkLauncher (served only as AAR), named by ConstraintTask's default
// kind (a merged branch): n = stop the work with a reason.
package androidx.work.impl;

public interface WorkLauncher {
    void n(StartStopToken token, int reason);
}
