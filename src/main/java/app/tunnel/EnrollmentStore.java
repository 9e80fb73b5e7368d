package app.tunnel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The enrollment store. Its "enrollment" preferences hold the stored Enrollment (portal,
 * device_token, device_name, device_id, user_id, parent_secret, wg_config) and what belongs to it
 * (ca_der, ...). current() reads the stored Enrollment, or null while none is stored (no "portal").
 */
public final class EnrollmentStore {
    public final SharedPreferences prefs;

    public EnrollmentStore(Context context) {
        this.prefs = context.getSharedPreferences("enrollment", 0);
    }

    public final Enrollment current() {
        String portal = prefs.getString("portal", null);
        if (portal == null) {
            return null;
        }
        return new Enrollment(portal, prefs.getString("device_token", ""), prefs.getString("device_name", ""),
                prefs.getString("device_id", ""), prefs.getString("user_id", ""),
                prefs.getString("parent_secret", ""), prefs.getString("wg_config", ""));
    }

    /** Stores the enrollment, replacing the one stored before. */
    public final void save(Enrollment enrollment) {
        prefs.edit().putString("portal", enrollment.portal).putString("device_token", enrollment.deviceToken)
                .putString("device_name", enrollment.deviceName).putString("device_id", enrollment.deviceId)
                .putString("user_id", enrollment.userId).putString("parent_secret", enrollment.parentSecret)
                .putString("wg_config", enrollment.wgConfig).commit();
    }

    /** Forgets the enrollment and everything stored with it. */
    public final void clear() {
        prefs.edit().clear().commit();
    }
}
