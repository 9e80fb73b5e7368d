// Stand-in for WorkManager's BroadcastReceiverConstraintTracker (served only as AAR), named by
// ConstraintReceiver kind 0 (a merged branch). Its base is the tracker merged into the app
// (app.constraints.ConstraintTracker); g picks the broadcast family (0 charging, 1 battery level,
// other storage). No behaviour.
package androidx.work.impl.constraints.trackers;

import android.content.Context;

import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.constraints.ConstraintTracker;

public abstract class BroadcastReceiverConstraintTracker extends ConstraintTracker {
    public final int g;

    public BroadcastReceiverConstraintTracker(Context context, WorkManagerTaskExecutor taskExecutor, int family) {
        super(context, taskExecutor);
        this.g = family;
    }
}
