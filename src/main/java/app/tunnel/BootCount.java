package app.tunnel;

import android.content.Context;
import android.provider.Settings;

/** The device's boot counter, which tells whether elapsed-time stamps come from this boot. */
public final class BootCount {
    private BootCount() {
    }

    /** Settings.Global.BOOT_COUNT, or -1 when the device has none (DevicePolicy then skips elapsed time). */
    public static int read(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }
}
