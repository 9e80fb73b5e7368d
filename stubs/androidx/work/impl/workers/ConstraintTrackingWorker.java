// Stand-in for WorkManager's ConstraintTrackingWorker (served only as AAR), named by ConstraintTask
// kind 3 (a merged branch): h = lock, i = constraints unmet, j = its future. No behaviour.
package androidx.work.impl.workers;

import androidx.work.impl.utils.futures.SettableFuture;

public class ConstraintTrackingWorker {
    public final Object h = new Object();
    public volatile boolean i;
    public final SettableFuture j = new SettableFuture();
}
