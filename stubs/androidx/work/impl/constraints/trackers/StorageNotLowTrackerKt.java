// Stand-in for WorkManager's StorageNotLowTracker log tag (served only as AAR), named by
// ConstraintReceiver kind 0 (a merged branch).
package androidx.work.impl.constraints.trackers;

import androidx.work.Logger;

public final class StorageNotLowTrackerKt {
    public static final String TAG = Logger.tagWithPrefix("StorageNotLowTracker");

    private StorageNotLowTrackerKt() {
    }
}
