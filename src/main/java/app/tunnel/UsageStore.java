/*
 * Keeps a backoff record in the private parent preferences: last use time, failure count, lock end
 * time, a floor, and a recovery value with its own failure count and time. Changes go through
 * updateState, which reads the record, applies a function to it and writes the result back under a
 * lock shared by every instance, so updates from different objects cannot interleave.
 */
package app.tunnel;

import android.content.Context;
import android.content.SharedPreferences;

public final class UsageStore {
    public static final Object lock = new Object();
    public final SharedPreferences prefs;

    public UsageStore(Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        this.prefs = context.getSharedPreferences("parent", Context.MODE_PRIVATE);
    }

    public static void markUsed(UsageStore usageStore) {
        long currentTimeMillis = System.currentTimeMillis();
        // Passes the current wall-clock time into an update that runs under the lock.
        usageStore.updateState(new UsageUpdate(2, currentTimeMillis));
    }

    public final BackoffState loadState() {
        // Missing keys read as -1 for last_used and floor and as 0 for the rest; this read takes
        // no lock of its own.
        return new BackoffState(this.prefs.getLong("last_used", -1L), this.prefs.getInt("fails", 0), this.prefs.getLong("locked_until", 0L), this.prefs.getLong("floor", -1L), this.prefs.getLong("recovery_v", 0L), this.prefs.getInt("rc_fails", 0), this.prefs.getLong("rc_last", 0L));
    }

    public final void clearState() {
        synchronized (lock) {
            // commit finishes the write before the lock is released.
            this.prefs.edit().remove("last_used").remove("fails").remove("locked_until").remove("floor").remove("recovery_v").remove("rc_fails").remove("rc_last").commit();
        }
    }

    public final void updateState(kotlin.jvm.functions.Function1 action) {
        synchronized (lock) {
            BackoffState stored = loadState();
            BackoffState updated = (BackoffState) action.invoke(stored);
            // last-used time and recovery value never move backwards
            BackoffState merged = BackoffState.copy(updated, Math.max(updated.lastUsed, stored.lastUsed), 0, 0L, 0L, Math.max(updated.recoveryValue, stored.recoveryValue), 0, 0L, 110);
            // Nothing is written when the merged state equals the stored one, so an update that
            // changes nothing costs no disk write.
            if (!merged.equals(stored)) {
                this.prefs.edit().putLong("last_used", merged.lastUsed).putInt("fails", merged.fails).putLong("locked_until", merged.lockedUntilMs).putLong("floor", merged.floor).putLong("recovery_v", merged.recoveryValue).putInt("rc_fails", merged.recoveryFails).putLong("rc_last", merged.recoveryLastMs).commit();
            }
        }
    }
}
