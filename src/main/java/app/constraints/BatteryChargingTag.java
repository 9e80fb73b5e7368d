package app.constraints;

import kotlin.jvm.internal.Intrinsics;

import androidx.work.Logger;

public abstract class BatteryChargingTag {
    /**
     * Log tag for the charging branch of ConstraintReceiver, assigned once at class load.
     */
    public static final String TAG;

    static {
        String tag = Logger.tagWithPrefix("BatteryChrgTracker");
        Intrinsics.checkNotNullExpressionValue(tag, "tagWithPrefix(\"BatteryChrgTracker\")");
        TAG = tag;
    }
}
