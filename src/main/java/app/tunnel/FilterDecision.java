package app.tunnel;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FilterDecision {
    public static final FilterDecision EMPTY;
    public final LimitType blockAll;
    public final Object blocked;

    static {
        // EMPTY has no blockAll; hashCode maps that null to 0.
        EMPTY = new FilterDecision(null, kotlin.collections.MapsKt.emptyMap());
    }

    public FilterDecision(final LimitType blockAll, final Map blocked) {

        super();
        this.blockAll = blockAll;
        this.blocked = blocked;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FilterDecision)) {
            return false;
        }
        final FilterDecision that = (FilterDecision) other;
        if (this.blockAll != that.blockAll) {
            return false;
        }
        // blocked must not be null, since equals and hashCode call it directly. blockAll is
        // compared by reference.
        return this.blocked.equals(that.blocked);
    }

    @Override
    public final int hashCode() {
        final LimitType blockAll = this.blockAll;
        final int hashCode = blockAll == null ? 0 : blockAll.hashCode();
        return hashCode * 31 + this.blocked.hashCode();
    }

    @Override
    public final String toString() {
        return "Decision(blockAll=" + this.blockAll + ", blocked=" + this.blocked + ")";
    }

    /**
     * What the policy blocks at the trusted time now (epoch millis). Nothing is blocked without a
     * policy, with parental control off, or while a parent's code release holds (released). Then,
     * in order: lock_until locks all; free_until frees all; bedtime and the daily minutes (plus
     * extra_minutes when extra_day is today) block all; otherwise single apps are blocked by a
     * "block" rule, by their own daily minutes, or, with new-app approval on, when a launchable
     * app that is not a system app has no approved rule. usageSeconds holds the day's foreground
     * seconds per package; the day's total is their sum.
     */
    public static FilterDecision decide(DevicePolicy policy, long now, boolean released, String today, Map<String, Integer> usageSeconds, List<AppInfo> launchable) {
        if (policy == null || !policy.pcEnabled || released) {
            return EMPTY;
        }
        if (policy.lockUntil != null && now < policy.lockUntil * 1000) {
            return new FilterDecision(LimitType.LOCK, new HashMap());
        }
        if (policy.freeUntil != null && now < policy.freeUntil * 1000) {
            return EMPTY;
        }
        Calendar calendar = Calendar.getInstance(TimeFormat.TIME_ZONE);
        calendar.setTimeInMillis(now);
        int minuteOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        int dayIndex = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        if (policy.bedtime != null && policy.bedtime.isActive(minuteOfDay, dayIndex)) {
            return new FilterDecision(LimitType.BEDTIME, new HashMap());
        }
        if (policy.dailyMinutes != null) {
            int minutes = policy.dailyMinutes + (policy.extraDay.equals(today) ? policy.extraMinutes : 0);
            long total = 0L;
            for (Integer seconds : usageSeconds.values()) {
                total += seconds;
            }
            if (total >= minutes * 60L) {
                return new FilterDecision(LimitType.QUOTA, new HashMap());
            }
        }
        HashMap<String, AppRule> rules = new HashMap<>();
        HashMap<String, LimitType> blocked = new HashMap<>();
        for (AppRule rule : (List<AppRule>) policy.apps) {
            rules.put(rule.packageName, rule);
            Integer used = usageSeconds.get(rule.packageName);
            if ("block".equals(rule.rule)) {
                blocked.put(rule.packageName, LimitType.RULE);
            } else if (rule.dailyMinutes != null && (used == null ? 0 : used) >= rule.dailyMinutes * 60L) {
                blocked.put(rule.packageName, LimitType.APP_LIMIT);
            }
        }
        if (policy.newAppApproval) {
            for (AppInfo app : launchable) {
                AppRule rule = rules.get(app.packageName);
                if (!app.system && (rule == null || !rule.approved) && !blocked.containsKey(app.packageName)) {
                    blocked.put(app.packageName, LimitType.RULE);
                }
            }
        }
        return new FilterDecision(null, blocked);
    }
}
