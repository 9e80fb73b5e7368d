package app.tunnel;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads usage data and launchable apps. Day boundaries use a fixed Jerusalem zone, whatever the
 * device zone is.
 */
public final class UsageTracker {
    public final Context context;

    public final TimeZone timeZone;

    /**
     * Milliseconds added to the system clock to get reference time. It is volatile so writes from
     * other threads are seen on the next read.
     */
    public volatile long timeOffset;

    public UsageTracker(Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        timeZone = TimeZone.getTimeZone("Asia/Jerusalem");
    }

    /**
     * Returns an empty list when the service is missing. If the query throws, it returns the
     * events read up to that point.
     */
    public final List queryEvents(long start, long end) {
        Object systemService = context.getSystemService("usagestats");
        UsageStatsManager manager;
        if (systemService instanceof UsageStatsManager) {
            manager = (UsageStatsManager) systemService;
        } else {
            manager = null;
        }
        if (manager == null) {
            return kotlin.collections.CollectionsKt.emptyList();
        }
        ArrayList list = new ArrayList();
        try {
            UsageEvents usageEvents = manager.queryEvents(start, end);
            if (usageEvents == null) {
                return list;
            }
            // One Event is reused for every read, and its values are copied into a new UsageEvent
            // each time.
            UsageEvents.Event event = new UsageEvents.Event();
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);
                String packageName = event.getPackageName();
                // A null package becomes an empty string, so UsageEvent always holds a non-null
                // name.
                UsageEvent usageEvent = new UsageEvent(packageName == null ? "" : packageName, event.getEventType(),
                        event.getTimeStamp());
                list.add(usageEvent);
            }
        } catch (Exception e) {
        }
        return list;
    }

    public final boolean hasUsageAccess() {
        Object systemService = context.getSystemService("appops");
        AppOpsManager manager;
        if (systemService instanceof AppOpsManager) {
            manager = (AppOpsManager) systemService;
        } else {
            manager = null;
        }
        if (manager == null) {
            return false;
        }
        // The default mode and all other modes count as no access.
        return manager.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public final ArrayList queryLaunchableApps() {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("android.intent.action.MAIN", null).addCategory("android.intent.category.LAUNCHER");
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(intent, "addCategory(...)");
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(list, "queryIntentActivities(...)");
        HashSet seen = new HashSet();
        ArrayList apps = new ArrayList();
        for (ResolveInfo resolveInfo : list) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (activityInfo != null) {
                String packageName = activityInfo.packageName;
                // Skips this app and any package already seen, for example one with several
                // launcher activities.
                if (packageName == null || packageName.equals(context.getPackageName()) || !seen.add(packageName)) {
                    continue;
                }
                ApplicationInfo applicationInfo;
                try {
                    applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                    continue;
                }
                kotlin.jvm.internal.Intrinsics.checkNotNull(applicationInfo);
                String label = packageManager.getApplicationLabel(applicationInfo).toString();
                boolean system = (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
                apps.add(new AppInfo(packageName, label, system));
            }
        }
        return apps;
    }

    /**
     * Returns midnight of the current day in the fixed zone, in system-clock millis.
     */
    public final long startOfDayMillis() {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(System.currentTimeMillis() + timeOffset);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() - timeOffset;
    }

    public final String todayDate() {
        Object[] fields = new Object[3];
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(System.currentTimeMillis() + timeOffset);
        fields[0] = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, so March comes back as 2 and is printed as 03.
        fields[1] = calendar.get(Calendar.MONTH) + 1;
        fields[2] = calendar.get(Calendar.DAY_OF_MONTH);
        return String.format("%04d-%02d-%02d", Arrays.copyOf(fields, 3));
    }

    /** Sets timeOffset so that the reference time is the policy's trusted time. */
    public final void useTrustedTime(DevicePolicy policy) {
        long now = System.currentTimeMillis();
        timeOffset = policy.adjustedTimestamp(SystemClock.elapsedRealtime(), now, BootCount.read(context)) - now;
    }

    /**
     * Foreground seconds of each package since the start of the day: from a resume to the pause or
     * stop of the same package, the next resume, or the screen going off; an app still in front
     * counts up to now, and one in front at the day's start counts from there. Events of the past
     * day are read to find it.
     */
    public final Map<String, Integer> usageSecondsToday() {
        long now = System.currentTimeMillis();
        long day = startOfDayMillis();
        HashMap<String, Long> millis = new HashMap<>();
        String current = null;
        long since = 0L;
        for (UsageEvent event : (List<UsageEvent>) queryEvents(day - DateUtils.DAY_IN_MILLIS, now)) {
            int type = event.eventType;
            if (type == UsageEvents.Event.ACTIVITY_RESUMED) {
                addTime(millis, current, since, event.timestamp);
                current = event.packageName;
                since = Math.max(event.timestamp, day);
            } else if (((type == UsageEvents.Event.ACTIVITY_PAUSED || type == UsageEvents.Event.ACTIVITY_STOPPED)
                    && event.packageName.equals(current)) || type == UsageEvents.Event.SCREEN_NON_INTERACTIVE) {
                addTime(millis, current, since, event.timestamp);
                current = null;
            }
        }
        addTime(millis, current, since, now);
        HashMap<String, Integer> seconds = new HashMap<>();
        for (Map.Entry<String, Long> entry : millis.entrySet()) {
            seconds.put(entry.getKey(), (int) (entry.getValue() / 1000));
        }
        return seconds;
    }

    private static void addTime(Map<String, Long> millis, String packageName, long from, long to) {
        if (packageName != null && to > from) {
            Long sum = millis.get(packageName);
            millis.put(packageName, (sum == null ? 0L : sum) + (to - from));
        }
    }

    /**
     * Seconds the screen was interactive since the start of the day; a screen on at the day's start
     * counts from there.
     */
    public final int screenSecondsToday() {
        long now = System.currentTimeMillis();
        long day = startOfDayMillis();
        long total = 0L;
        long on = -1L;
        for (UsageEvent event : (List<UsageEvent>) queryEvents(day - DateUtils.DAY_IN_MILLIS, now)) {
            if (event.eventType == UsageEvents.Event.SCREEN_INTERACTIVE) {
                on = Math.max(event.timestamp, day);
            } else if (event.eventType == UsageEvents.Event.SCREEN_NON_INTERACTIVE && on >= 0) {
                total += Math.max(0L, event.timestamp - on);
                on = -1L;
            }
        }
        if (on >= 0) {
            total += now - on;
        }
        return (int) (total / 1000);
    }

    /** The package of the last activity resumed in the past day and not paused or stopped since. */
    public final String foregroundPackage() {
        long now = System.currentTimeMillis();
        String current = null;
        for (UsageEvent event : (List<UsageEvent>) queryEvents(now - DateUtils.DAY_IN_MILLIS, now)) {
            int type = event.eventType;
            if (type == UsageEvents.Event.ACTIVITY_RESUMED) {
                current = event.packageName;
            } else if ((type == UsageEvents.Event.ACTIVITY_PAUSED || type == UsageEvents.Event.ACTIVITY_STOPPED)
                    && event.packageName.equals(current)) {
                current = null;
            }
        }
        return current;
    }

    /**
     * The day's report: every launchable app with its foreground seconds, the battery, and caps
     * telling whether usage access and the overlay permission are granted. Without usage access
     * the apps carry 0 seconds and the screen time is unknown.
     */
    public final UsageReport dailyReport() {
        boolean usageAccess = hasUsageAccess();
        Map<String, Integer> seconds = usageAccess ? usageSecondsToday() : new HashMap<>();
        ArrayList apps = new ArrayList();
        for (AppInfo app : (List<AppInfo>) queryLaunchableApps()) {
            Integer used = seconds.get(app.packageName);
            apps.add(new AppUsage(used == null ? 0 : used, app.packageName, app.label, app.system));
        }
        Integer batteryLevel = null;
        Boolean charging = null;
        Object systemService = context.getSystemService("batterymanager");
        if (systemService instanceof BatteryManager) {
            BatteryManager batteryManager = (BatteryManager) systemService;
            int level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            if (level >= 0) {
                batteryLevel = level;
            }
            charging = batteryManager.isCharging();
        }
        LinkedHashMap caps = new LinkedHashMap();
        caps.put("usage_access", usageAccess);
        caps.put("overlay", Settings.canDrawOverlays(context));
        return new UsageReport(todayDate(), batteryLevel, charging, usageAccess ? Integer.valueOf(screenSecondsToday()) : null, apps, caps);
    }
}
