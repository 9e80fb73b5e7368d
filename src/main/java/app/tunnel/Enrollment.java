package app.tunnel;

/**
 * What the portal gave this device when it enrolled: the portal's base URL (no trailing slash),
 * the bearer token, the device's name and id, the parent's user id, the parent's secret for the
 * offline codes and the WireGuard config (wg-quick text with this device's private key).
 * secret and parentSecret hold the same value under the two names the callers read.
 */
public final class Enrollment {
    public final String portal;
    public final String deviceToken;
    public final String deviceName;
    public final String deviceId;
    public final String userId;
    public final String parentSecret;
    public final String secret;
    public final String wgConfig;

    public Enrollment(String portal, String deviceToken, String deviceName, String deviceId, String userId,
            String parentSecret, String wgConfig) {
        this.portal = portal;
        this.deviceToken = deviceToken;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.userId = userId;
        this.parentSecret = parentSecret;
        this.secret = parentSecret;
        this.wgConfig = wgConfig;
    }

    /** The enrollment stored on this device, or null: what the activities ask for. */
    public static Enrollment stored(android.content.Context context) {
        return ((net.dalvanix.filter.FilterApp) context.getApplicationContext()).getEnrollmentStore().current();
    }
}
