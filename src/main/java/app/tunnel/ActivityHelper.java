package app.tunnel;

import net.dalvanix.filter.MainActivity;

/** The activity's scheduler: the re-checks and other work posted on its main handler. */
public final class ActivityHelper {
    public final MainActivity activity;

    public ActivityHelper(MainActivity activity) {
        this.activity = activity;
    }

    /** Drops everything still waiting on the main handler. */
    public final void cancelAll() {
        activity.mainHandler.removeCallbacksAndMessages(null);
    }
}
