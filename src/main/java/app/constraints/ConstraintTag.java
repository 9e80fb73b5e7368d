package app.constraints;

import c2.g_2;

import t0.q_2;

public abstract class ConstraintTag {
    /**
     * Log tag assigned once at class load.
     */
    public static final String TAG;

    static {
        String tag = q_2.f("ConstraintTracker");
        g_2.d(tag, "tagWithPrefix(\"ConstraintTracker\")");
        TAG = tag;
    }
}
