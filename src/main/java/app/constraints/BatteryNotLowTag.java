package app.constraints;

import c2.g_2;

import t0.q_2;

public abstract class BatteryNotLowTag {
    /**
     * Log tag for the battery-low branch of ConstraintReceiver, assigned once at class load.
     */
    public static final String TAG;

    static {
        String tag = q_2.f("BatteryNotLowTracker");
        g_2.d(tag, "tagWithPrefix(\"BatteryNotLowTracker\")");
        TAG = tag;
    }
}
