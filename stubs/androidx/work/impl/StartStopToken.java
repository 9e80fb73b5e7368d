// Stand-in for WorkManager's StartStopToken (served only as AAR), named by ConstraintTask's default
// kind (a merged branch). No behaviour.
package androidx.work.impl;

public final class StartStopToken {
}
