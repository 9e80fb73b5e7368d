// Stand-in for WorkManager's SettableFuture (served only as AAR), named by merged branches of
// ConstraintTask (kinds 2, 3, 15): j = set, l = setFuture.
package androidx.work.impl.utils.futures;

import com.google.common.util.concurrent.ListenableFuture;

public final class SettableFuture extends AbstractFuture {
    public boolean j(Object value) {
        if (a != null) {
            return false;
        }
        a = value;
        return true;
    }

    public boolean l(ListenableFuture future) {
        if (a != null) {
            return false;
        }
        a = future;
        return true;
    }
}
