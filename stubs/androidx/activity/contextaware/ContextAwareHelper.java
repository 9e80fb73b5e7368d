// Stand-in for androidx.activity's ContextAwareHelper (served only as AAR): the listeners told when
// the activity's context is available (in onCreate). a(...) is the add call as the merged branch
// (ConstraintTask kind 5) names it.
package androidx.activity.contextaware;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ContextAwareHelper {
    private final CopyOnWriteArrayList<OnContextAvailableListener> listeners = new CopyOnWriteArrayList<>();

    public void a(OnContextAvailableListener listener) {
        listeners.add(listener);
    }

    public void dispatchOnContextAvailable(Context context) {
        for (OnContextAvailableListener listener : listeners) {
            listener.onContextAvailable(context);
        }
    }
}
