// Stand-in for WorkManager's ConstraintListener (served only as AAR), named by ConstraintTask kind
// 0 (a merged branch): a = onConstraintChanged.
package androidx.work.impl.constraints;

public interface ConstraintListener {
    void a(Object newValue);
}
