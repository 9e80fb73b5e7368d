// Stand-in for ProfileInstaller's ProfileInstallerInitializer (served only as AAR), named by
// ConstraintTask kind 6 (a merged branch). No behaviour.
package androidx.profileinstaller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ProfileInstallerInitializer {
    public static final class Handler28Impl {
        private Handler28Impl() {
        }

        public static Handler createAsync(Looper looper) {
            return Handler.createAsync(looper);
        }
    }

    /** The delayed write the initializer posts; no behaviour. */
    public static final class WriteTask implements Runnable {
        public final Context context;
        public final int kind;

        public WriteTask(Context context, int kind) {
            this.context = context;
            this.kind = kind;
        }

        @Override
        public void run() {
        }
    }
}
