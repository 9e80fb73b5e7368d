package app.constraints;

import androidx.work.impl.constraints.trackers.BroadcastReceiverConstraintTracker;
import androidx.work.impl.constraints.trackers.StorageNotLowTrackerKt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

import androidx.work.Logger;

import app.tunnel.TunnelTask;
import app.tunnel.Watchdog;

/** Broadcast receiver whose behaviour is selected by {@code kind}. */
public final class ConstraintReceiver extends BroadcastReceiver {
    /**
     * Selects the onReceive branch. 0 updates a tracker from broadcasts, 1 and 2 forward to owner,
     * and any other value posts to a Watchdog. The type of owner must match kind, or the cast
     * throws ClassCastException.
     */
    public final int kind;
    public final Object owner;

    public ConstraintReceiver(int i, Object obj) {
        this.kind = i;
        this.owner = obj;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                BroadcastReceiverConstraintTracker tracker = (BroadcastReceiverConstraintTracker) this.owner;
                // tracker.g picks the broadcast family to interpret: 0 is charging, 1 is battery
                // level, and any other value is storage.
                switch (tracker.g) {
                    case 0:
                        Intrinsics.checkNotNullParameter(intent, "intent");
                        String action = intent.getAction();
                        if (action == null) {
                            return;
                        }
                        Logger.get().debug(BatteryChargingTag.TAG, "Received ".concat(action));
                        // The power-plug actions and the charging/discharging actions map to the
                        // same booleans. Any other action leaves the state unchanged.
                        switch (action) {
                            case "android.intent.action.ACTION_POWER_DISCONNECTED":
                                tracker.updateState(Boolean.FALSE);
                                return;
                            case "android.os.action.DISCHARGING":
                                tracker.updateState(Boolean.FALSE);
                                return;
                            case "android.os.action.CHARGING":
                                tracker.updateState(Boolean.TRUE);
                                return;
                            case "android.intent.action.ACTION_POWER_CONNECTED":
                                tracker.updateState(Boolean.TRUE);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        Intrinsics.checkNotNullParameter(intent, "intent");
                        if (intent.getAction() == null) {
                            return;
                        }
                        Logger.get().debug(BatteryNotLowTag.TAG, "Received ".concat(intent.getAction()));
                        String action2 = intent.getAction();
                        if (action2 == null) {
                            return;
                        }
                        // The hash switch is followed by equals, so an action whose hash collides
                        // returns without touching the state.
                        switch (action2.hashCode()) {
                            case -1980154005:
                                if (!action2.equals("android.intent.action.BATTERY_OKAY")) {
                                    return;
                                }
                                tracker.updateState(Boolean.TRUE);
                                return;
                            case 490310653:
                                if (!action2.equals("android.intent.action.BATTERY_LOW")) {
                                    return;
                                }
                                tracker.updateState(Boolean.FALSE);
                                return;
                            default:
                                return;
                        }
                    default:
                        Intrinsics.checkNotNullParameter(intent, "intent");
                        if (intent.getAction() == null) {
                            return;
                        }
                        Logger.get().debug(StorageNotLowTrackerKt.TAG, "Received ".concat(intent.getAction()));
                        String action3 = intent.getAction();
                        if (action3 == null) {
                            return;
                        }
                        // Storage low reports false and storage OK reports true. Other actions are
                        // ignored.
                        switch (action3.hashCode()) {
                            case -1181163412:
                                if (!action3.equals("android.intent.action.DEVICE_STORAGE_LOW")) {
                                    return;
                                }
                                tracker.updateState(Boolean.FALSE);
                                return;
                            case -730838620:
                                if (!action3.equals("android.intent.action.DEVICE_STORAGE_OK")) {
                                    return;
                                }
                                tracker.updateState(Boolean.TRUE);
                                return;
                            default:
                                return;
                        }
                }
            case 1:
                ((androidx.appcompat.app.AppCompatDelegateImpl.AutoNightModeManager) this.owner).j();
                return;
            case 2:
                if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
                    // A missing plugged extra defaults to -1 and counts as unplugged, as does 0.
                    // Any positive plug type counts as plugged.
                    boolean unplugged = intent.getIntExtra("plugged", -1) <= 0;
                    ((com.google.zxing.client.android.InactivityTimer) this.owner).d.post(new com.google.zxing.client.android.InactivityTimer.BatteryTask(this, unplugged, 2));
                    return;
                }
                return;
            default:
                Intrinsics.checkNotNullParameter(context, "c");
                Intrinsics.checkNotNullParameter(intent, "i");
                Watchdog watchdog = (Watchdog) this.owner;
                // The work runs on the watchdog's handler thread, not on the receiver's thread.
                watchdog.handler.post(new TunnelTask(watchdog, this));
                return;
        }
    }
}
