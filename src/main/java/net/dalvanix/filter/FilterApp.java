package net.dalvanix.filter;

import android.app.Application;

import com.wireguard.android.backend.GoBackend;

import app.tunnel.EnrollmentStore;
import app.tunnel.ProfileStore;
import app.tunnel.ServiceFactory;
import app.tunnel.TunnelManager;
import app.tunnel.Watchdog;
import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * The application. Each part is made once, on first use, through ServiceFactory's kinds:
 * 0 the WireGuard backend, 1 the enrollment store (EnrollmentStore), 2 ProfileStore, 3 TunnelManager
 * (which also holds the tunnel settings: reported_admin, lan_endpoint, no_gateway), 4 Watchdog.
 * The callers name the same part in several ways; each getter below hands out the one instance.
 * Creating the app starts the Watchdog, which nothing else starts.
 */
public class FilterApp extends Application {
    private final Lazy backendLazy = LazyKt.lazy(new ServiceFactory(this, 0));
    private final Lazy enrollmentLazy = LazyKt.lazy(new ServiceFactory(this, 1));
    private final Lazy profileLazy = LazyKt.lazy(new ServiceFactory(this, 2));
    private final Lazy tunnelLazy = LazyKt.lazy(new ServiceFactory(this, 3));
    public final Lazy watchdog = LazyKt.lazy(new ServiceFactory(this, 4));

    @Override
    public void onCreate() {
        super.onCreate();
        ((Watchdog) watchdog.getValue()).start();
    }

    public final GoBackend getBackend() {
        return (GoBackend) backendLazy.getValue();
    }

    /** The enrollment store. */
    public final EnrollmentStore getEnrollmentStore() {
        return (EnrollmentStore) enrollmentLazy.getValue();
    }

    public final ProfileStore getProfileStore() {
        return (ProfileStore) profileLazy.getValue();
    }

    public final TunnelManager getTunnelManager() {
        return (TunnelManager) tunnelLazy.getValue();
    }
}
