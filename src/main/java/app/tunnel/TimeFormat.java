package app.tunnel;

import java.util.Arrays;
import java.util.Calendar;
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

    /** The clock time (HH:mm in TIME_ZONE) of an epoch-millis moment. */
    public static String formatTime(long millis) {
        Calendar calendar = Calendar.getInstance(TIME_ZONE);
        calendar.setTimeInMillis(millis);
        return formatMinutes(calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE));
    }
}
