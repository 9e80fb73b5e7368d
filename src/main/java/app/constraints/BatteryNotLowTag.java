package app.constraints;

import kotlin.jvm.internal.Intrinsics;

import androidx.work.Logger;

public abstract class BatteryNotLowTag {
    /**
     * Log tag for the battery-low branch of ConstraintReceiver, assigned once at class load.
     */
    public static final String TAG;

    static {
        String tag = Logger.tagWithPrefix("BatteryNotLowTracker");
        Intrinsics.checkNotNullExpressionValue(tag, "tagWithPrefix(\"BatteryNotLowTracker\")");
        TAG = tag;
    }
}
