// Stand-in for WorkManager's WorkManagerTaskExecutor (served only as AAR), named by
// ConstraintTracker (a merged branch): e = the main-thread executor.
package androidx.work.impl.utils.taskexecutor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class WorkManagerTaskExecutor implements TaskExecutor {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Executor e = mainHandler::post;
}
