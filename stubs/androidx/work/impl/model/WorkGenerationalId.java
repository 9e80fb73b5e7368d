// Stand-in for WorkManager's WorkGenerationalId (served only as AAR), named by ConstraintTask kind
// 14 (a merged branch). No behaviour.
package androidx.work.impl.model;

public final class WorkGenerationalId {
}
