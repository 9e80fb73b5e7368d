// Stand-in for WorkManager's ListenableWorker (served only as AAR), named by the branches merged
// into ConstraintTask (kinds 2, 3): a() is the foreground-info future as the branch names it.
// No behaviour.
package androidx.work;

import com.google.common.util.concurrent.ListenableFuture;

public abstract class ListenableWorker {
    public abstract ListenableFuture a();

    public abstract static class Result {
        public static final class Retry extends Result {
            public Retry() {
            }
        }
    }
}
