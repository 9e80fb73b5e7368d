package app.tunnel;

import net.dalvanix.filter.MainActivity;

/**
 * Waits on the activity's main handler until the deadline (epoch ms), then runs the task once: the
 * re-check after the portal failed to load.
 */
public final class RecheckTask implements Runnable {
    public final MainActivity activity;
    public final long deadline;
    public final kotlin.jvm.functions.Function0 task;

    public RecheckTask(MainActivity activity, long deadline, kotlin.jvm.functions.Function0 task) {
        this.activity = activity;
        this.deadline = deadline;
        this.task = task;
    }

    @Override
    public final void run() {
        if (activity.isDestroyed()) {
            return;
        }
        long left = deadline - System.currentTimeMillis();
        if (left > 0) {
            activity.mainHandler.postDelayed(this, left);
            return;
        }
        task.invoke();
    }
}
