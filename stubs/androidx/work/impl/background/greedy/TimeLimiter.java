// Stand-in for WorkManager's TimeLimiter (served only as AAR), named by ConstraintTask's default
// kind (a merged branch): b = its work launcher. No behaviour.
package androidx.work.impl.background.greedy;

import androidx.work.impl.WorkLauncher;

public final class TimeLimiter {
    public final WorkLauncher b;

    public TimeLimiter(WorkLauncher launcher) {
        this.b = launcher;
    }
}
