package app.tunnel;

import android.content.SharedPreferences;

import net.dalvanix.filter.FilterApp;

/**
 * The device's stores as turning the filter off or forgetting the device clears them
 * (MainActivity.getStorage): the session (the VPN session: ending it takes the tunnel down; the
 * enrollment stays, so codes accepted offline can still be sent), the settings (the tunnel's
 * preferences) and the profile (the device profile, so the wizard asks again).
 */
public final class DeviceStorage {
    public final FilterApp app;

    public DeviceStorage(FilterApp app) {
        this.app = app;
    }

    public final Session session() {
        return new Session(app.getTunnelManager());
    }

    public final Store settings() {
        return new Store(app.getTunnelManager().prefs());
    }

    public final Store profile() {
        return new Store(app.getProfileStore().prefs);
    }

    /** The VPN session of the tunnel. */
    public static final class Session {
        public final TunnelManager tunnel;

        public Session(TunnelManager tunnel) {
            this.tunnel = tunnel;
        }

        /** Takes the tunnel down and keeps it down (want_up off). */
        public final void end() {
            tunnel.down();
        }
    }

    /** One store's preferences. */
    public static final class Store {
        public final SharedPreferences prefs;

        public Store(SharedPreferences prefs) {
            this.prefs = prefs;
        }
    }
}
