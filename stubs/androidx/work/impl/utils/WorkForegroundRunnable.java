// Stand-in for WorkManager's WorkForegroundRunnable (served only as AAR), named by ConstraintTask
// kind 2 (a merged branch): b = its future, e = its worker. No behaviour.
package androidx.work.impl.utils;

import androidx.work.ListenableWorker;
import androidx.work.impl.utils.futures.SettableFuture;

public class WorkForegroundRunnable {
    public final SettableFuture b = new SettableFuture();
    public final ListenableWorker e;

    public WorkForegroundRunnable(ListenableWorker worker) {
        this.e = worker;
    }
}
