package app.tunnel;

import android.content.SharedPreferences;

import net.dalvanix.filter.FilterApp;

/**
 * The device's stores as forgetting the device clears them (MainActivity.getStorage): the session
 * (the enrollment), the settings (the tunnel's preferences) and the usage profile (the device
 * profile, so the wizard asks again).
 */
public final class DeviceStorage {
    public final FilterApp app;

    public DeviceStorage(FilterApp app) {
        this.app = app;
    }

    public final Store session() {
        return new Store(app.getEnrollmentStore().prefs);
    }

    public final Store settings() {
        return new Store(app.getTunnelManager().prefs());
    }

    public final Store usage() {
        return new Store(app.getProfileStore().prefs);
    }

    /** One store's preferences. */
    public static final class Store {
        public final SharedPreferences prefs;

        public Store(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        /** Forgets everything in the store. */
        public final void end() {
            prefs.edit().clear().commit();
        }
    }
}
