package app.constraints;

import c2.g_2;

import t0.q_2;

public abstract class BrdcstRcvrConstraintTag {
    /**
     * Log tag assigned once at class load.
     */
    public static final String TAG;

    static {
        String tag = q_2.f("BrdcstRcvrCnstrntTrckr");
        g_2.d(tag, "tagWithPrefix(\"BrdcstRcvrCnstrntTrckr\")");
        TAG = tag;
    }
}
