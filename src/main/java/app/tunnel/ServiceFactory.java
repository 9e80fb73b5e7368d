package app.tunnel;

import com.wireguard.android.backend.GoBackend;

import net.dalvanix.filter.FilterApp;

/**
 * Supplier chosen by kind: 0 GoBackend, 1 EnrollmentStore, 2 ProfileStore, 3 TunnelManager, and any
 * other value Watchdog. Every call builds a new instance, so any caching is the caller's job.
 */
public final class ServiceFactory implements kotlin.jvm.functions.Function0 {
    public final FilterApp app;
    public final int kind;
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                FilterApp application1 = this.app;
                return new GoBackend(application1);
            case 1:
                FilterApp application2 = this.app;
                return new EnrollmentStore(application2);
            case 2:
                FilterApp application3 = this.app;
                return new ProfileStore(application3);
            case 3:
                FilterApp application4 = this.app;
                return new TunnelManager(application4);
            default:
                FilterApp application5 = this.app;
                // The app is passed as both constructor arguments.
                return new Watchdog(application5, application5);
        }
    }

    public ServiceFactory(FilterApp filterApp, int i) {
        this.kind = i;
        this.app = filterApp;
    }
}
