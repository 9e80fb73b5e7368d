// Stand-in for WorkManager's SerialExecutorImpl (served only as AAR), named by ConstraintTask kind
// 7 (a merged branch): a() = schedule the next task. No behaviour.
package androidx.work.impl.utils;

public class SerialExecutorImpl {
    public void a() {
    }
}
