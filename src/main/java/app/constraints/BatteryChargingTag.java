package app.constraints;

import c2.g_2;

import t0.q_2;

public abstract class BatteryChargingTag {
    /**
     * Log tag for the charging branch of ConstraintReceiver, assigned once at class load.
     */
    public static final String TAG;

    static {
        String tag = q_2.f("BatteryChrgTracker");
        g_2.d(tag, "tagWithPrefix(\"BatteryChrgTracker\")");
        TAG = tag;
    }
}
