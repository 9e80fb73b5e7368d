package app.constraints;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashSet;
import java.util.List;

/** Holds a tracked state and notifies the listeners on the task executor whenever it changes. */
public abstract class ConstraintTracker {
    public final Context appContext;
    public final androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor taskExecutor;
    public final Object lock;
    public final LinkedHashSet listeners;
    /**
     * The state is null until the first updateState call, and a null state always counts as
     * changed.
     */
    public Object state;

    public ConstraintTracker(Context context, androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor taskExecutor) {
        Intrinsics.checkNotNullParameter(taskExecutor, "taskExecutor");
        this.taskExecutor = taskExecutor;
        // The application context is kept instead of the passed one, so a short-lived context is
        // not retained.
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "context.applicationContext");
        this.appContext = applicationContext;
        this.lock = new Object();
        this.listeners = new LinkedHashSet<>();
    }

    public abstract Object readState();

    /**
     * Listeners are notified only when the value changes. The listener set is copied under the
     * lock, and delivery runs on the task executor, not on the caller's thread.
     */
    public final void updateState(Object obj) {
        List listenersCopy;
        synchronized (this.lock) {
            Object current = this.state;
            if (current == null || !current.equals(obj)) {
                this.state = obj;
                listenersCopy = kotlin.collections.CollectionsKt.toList(this.listeners);
                ((java.util.concurrent.Executor) this.taskExecutor.e).execute(new ConstraintTask(listenersCopy, 0, this));
            }
        }
    }

    public abstract void startTracking();

    public abstract void stopTracking();
}
