/*
 * Runs one of three GuardService jobs chosen by kind on whatever thread calls run. The kind-0 and
 * default branches catch every Throwable, so run does not throw from them.
 */
package app.tunnel;

import android.content.Context;
import android.view.WindowManager;
import android.widget.ScrollView;

import net.dalvanix.filter.GuardService;

/**
 * Kind 0 removes the overlay, kind 1 clears the active action key, and any other kind runs
 * PolicySync.sync().
 */
public final class GuardServiceTask implements Runnable {
    public final int kind;
    public final GuardService service;

    public GuardServiceTask(GuardService guardService, int i) {
        this.kind = i;
        this.service = guardService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                GuardService service = this.service;
                ScrollView scrollView = service.lockScrollView;
                if (scrollView == null) {
                    return;
                }
                // The overlay fields are cleared before removeView, so a repeated run finds
                // lockScrollView null and returns. A removeView failure is caught, wrapped by
                // createFailure and discarded.
                service.lockScrollView = null;
                service.messageView = null;
                service.actionButton = null;
                service.overlayLayout = null;
                try {
                    service.getSystemService(WindowManager.class).removeView(scrollView);
                } catch (Throwable th) {
                    kotlin.ResultKt.createFailure(th);
                }
                return;
            case 1:
                // This makes the key eligible again in ButtonClickHandler's kind-0 branch,
                // provided no request is pending.
                this.service.activeActionKey = null;
                return;
            default:
                try {
                    // Sync uses the application context, not the service itself; any failure is
                    // discarded the same way.
                    Context applicationContext = this.service.getApplicationContext();
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    new PolicySync(applicationContext).sync();
                    return;
                } catch (Throwable th2) {
                    kotlin.ResultKt.createFailure(th2);
                    return;
                }
        }
    }
}
