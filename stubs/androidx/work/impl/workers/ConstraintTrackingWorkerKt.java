// Stand-in for WorkManager's ConstraintTrackingWorker log tag (served only as AAR), named by
// ConstraintTask kind 3 (a merged branch).
package androidx.work.impl.workers;

import androidx.work.Logger;

public final class ConstraintTrackingWorkerKt {
    public static final String TAG = Logger.tagWithPrefix("ConstraintTrkngWrkr");

    private ConstraintTrackingWorkerKt() {
    }
}
