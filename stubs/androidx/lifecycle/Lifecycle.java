// Stand-in for androidx.lifecycle's Lifecycle (served only as AAR): the current state, and the
// coroutine scope of the owner (lifecycleScope), cancelled when the owner is destroyed.
package androidx.lifecycle;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public abstract class Lifecycle {
    public enum State { DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED }

    private CoroutineScope scope;

    public abstract State getCurrentState();

    /** A scope on the main thread whose jobs are cancelled when the owner is destroyed. */
    public synchronized CoroutineScope getCoroutineScope() {
        if (scope == null) {
            CoroutineContext context = SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain().getImmediate());
            scope = CoroutineScopeKt.CoroutineScope(context);
            if (getCurrentState() == State.DESTROYED) {
                CoroutineScopeKt.cancel(scope, null);
            }
        }
        return scope;
    }

    protected synchronized void cancelScope() {
        if (scope != null) {
            CoroutineScopeKt.cancel(scope, null);
        }
    }
}
