/*
 * Reads the device profile and related flags from the private "profile" preferences file.
 */
package app.tunnel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public final class ProfileStore {

    public final SharedPreferences prefs;
    public ProfileStore(Context context) { this.prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE); }
    public final Profile getProfile() {
        // Until "done" is set there is no profile, and null is returned. After that, null strings
        // get the same defaults as missing keys.
        if (!prefs.getBoolean("done", false)) return null;
        String name = prefs.getString("name", "");
        String kind = prefs.getString("kind", "phone");
        String model = prefs.getString("model", "");
        return new Profile(name == null ? "" : name, kind == null ? "phone" : kind, model == null ? "" : model, prefs.getBoolean("allow_uninstall", false));
    }
    /**
     * A stored "server_allow_uninstall" value overrides the local setting. Without a profile the
     * fallback is true, so no profile and no server key gives true.
     */
    public final boolean isUninstallAllowed() { Profile profile = getProfile(); boolean base = profile != null ? profile.allowUninstall : true; return prefs.getBoolean("server_allow_uninstall", base); }
    public final Set<String> getSkipped() { Set empty = java.util.Collections.emptySet(); Set<String> skipped = prefs.getStringSet("skipped", empty); return skipped != null ? skipped : empty; }
}
