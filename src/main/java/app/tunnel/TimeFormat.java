package app.tunnel;

import java.util.Arrays;
import java.util.TimeZone;

public abstract class TimeFormat {
    public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("Asia/Jerusalem");

    /**
     * Wraps to a 24-hour clock. For example, 1530 gives 25 % 24 = 1 hour and 30 minutes, printed
     * as 01:30.
     */
    public static String formatMinutes(int minutes) {
        return String.format("%02d:%02d",
                Arrays.copyOf(new Object[]{Integer.valueOf(minutes / 60 % 24), Integer.valueOf(minutes % 60)}, 2));
    }
}
