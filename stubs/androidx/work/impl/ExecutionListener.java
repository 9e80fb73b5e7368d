// Stand-in for WorkManager's ExecutionListener (served only as AAR), named by ConstraintTask kind
// 14 (a merged branch): d = onExecuted.
package androidx.work.impl;

import androidx.work.impl.model.WorkGenerationalId;

public interface ExecutionListener {
    void d(WorkGenerationalId id, boolean needsReschedule);
}
