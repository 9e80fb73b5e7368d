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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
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
        c2.g_2.e(context, "context");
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
            return P1.t_2.b;
        }
        ArrayList list = new ArrayList();
        try {
            UsageEvents usageEvents = manager.queryEvents(start, end);
            if (usageEvents == null) {
                return list;
            }
            // One Event is reused for every read, and its values are copied into a new UsageEvent
            // each time.
            UsageEvents.Event event2 = new UsageEvents.Event();
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event2);
                String packageName = event2.getPackageName();
                // A null package becomes an empty string, so UsageEvent always holds a non-null
                // name.
                UsageEvent usageEvent = new UsageEvent(packageName == null ? "" : packageName, event2.getEventType(),
                        event2.getTimeStamp());
                list.add(usageEvent);
            }
        } catch (Exception e) {
        }
        return list;
    }

    public final boolean hasUsageAccess() {
        Context context = this.context;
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
        // 0 is MODE_ALLOWED. The default mode and all other modes count as no access.
        return manager.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), context.getPackageName()) == 0;
    }

    public final ArrayList queryLaunchableApps() {
        Context context = this.context;
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("android.intent.action.MAIN", null).addCategory("android.intent.category.LAUNCHER");
        c2.g_2.d(intent, "addCategory(...)");
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        c2.g_2.d(list, "queryIntentActivities(...)");
        HashSet hashSet = new HashSet();
        ArrayList arrayList = new ArrayList();
        for (ResolveInfo resolveInfo1 : list) {
            ActivityInfo activityInfo = resolveInfo1.activityInfo;
            if (activityInfo != null) {
                String str = activityInfo.packageName;
                // Skips this app and any package already seen, for example one with several
                // launcher activities.
                if (str == null || str.equals(context.getPackageName()) || !hashSet.add(str)) {
                    continue;
                }
                ApplicationInfo applicationInfo;
                try {
                    applicationInfo = packageManager.getApplicationInfo(str, 0);
                } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                    continue;
                }
                c2.g_2.b(applicationInfo);
                String label = packageManager.getApplicationLabel(applicationInfo).toString();
                // FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP
                boolean system = (applicationInfo.flags & 0x81) != 0;
                arrayList.add(new AppInfo(str, label, system));
            }
        }
        return arrayList;
    }

    /**
     * Returns midnight of the current day in the fixed zone, in system-clock millis. Fields 11 to
     * 14 are hour of day, minute, second and millisecond.
     */
    public final long startOfDayMillis() {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(System.currentTimeMillis() + timeOffset);
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        return calendar.getTimeInMillis() - timeOffset;
    }

    public final String todayDate() {
        Object[] objArr = new Object[3];
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(System.currentTimeMillis() + timeOffset);
        objArr[0] = calendar.get(1);
        // Calendar months are zero-based, so March comes back as 2 and is printed as 03.
        objArr[1] = calendar.get(2) + 1;
        objArr[2] = calendar.get(5);
        return String.format("%04d-%02d-%02d", Arrays.copyOf(objArr, 3));
    }
}
