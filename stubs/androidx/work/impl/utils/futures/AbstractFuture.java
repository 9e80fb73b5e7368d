// Stand-in for WorkManager's AbstractFuture (served only as AAR), named by merged branches of
// ConstraintTask (kinds 2, 15): a = its value, a Cancellation once cancelled.
package androidx.work.impl.utils.futures;

public abstract class AbstractFuture {
    public volatile Object a;

    public static final class Cancellation {
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        if (a != null) {
            return false;
        }
        a = new Cancellation();
        return true;
    }
}
