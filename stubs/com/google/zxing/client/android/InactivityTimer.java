// Stand-in for zxing-android-embedded's InactivityTimer (served only as AAR), named by the merged
// branch of ConstraintReceiver kind 2: d = its handler. No behaviour.
package com.google.zxing.client.android;

import android.os.Handler;

public final class InactivityTimer {
    public final Handler d;

    public InactivityTimer(Handler handler) {
        this.d = handler;
    }

    /** The task its power receiver posts with the new on-battery flag; no behaviour. */
    public static final class BatteryTask implements Runnable {
        public final Object receiver;
        public final boolean onBattery;
        public final int kind;

        public BatteryTask(Object receiver, boolean onBattery, int kind) {
            this.receiver = receiver;
            this.onBattery = onBattery;
            this.kind = kind;
        }

        @Override
        public void run() {
        }
    }
}
