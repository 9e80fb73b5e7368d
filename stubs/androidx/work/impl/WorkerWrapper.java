// Stand-in for WorkManager's WorkerWrapper (served only as AAR), named by ConstraintTask kind 15
// (a merged branch): q = its result future. No behaviour.
package androidx.work.impl;

import androidx.work.impl.utils.futures.SettableFuture;

public class WorkerWrapper {
    public final SettableFuture q = new SettableFuture();
}
