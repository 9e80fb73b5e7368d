/*
 * Immutable value for one app's rule entry: a package name, a display label, a rule string, an
 * optional daily minute limit and an approval flag. equals and hashCode compare all five fields,
 * so two entries with the same values are interchangeable as map keys or set members.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class AppRule {

    public final String packageName;
    public final String label;
    public final String rule;
    /**
     * May be null: equals and hashCode both accept null here and hash it as 0. hashCode calls the
     * three string fields directly, so those must be non-null.
     */
    public final Integer dailyMinutes;
    public final boolean approved;

    public AppRule(String packageName, String label, String rule, Integer dailyMinutes, boolean approved) { this.packageName = packageName; this.label = label; this.rule = rule; this.dailyMinutes = dailyMinutes; this.approved = approved; }
    public final String toString() { return "AppRule(pkg=" + packageName + ", label=" + label + ", rule=" + rule + ", dailyMinutes=" + dailyMinutes + ", approved=" + approved + ")"; }
    public final int hashCode() { return ((((packageName.hashCode() * 31 + label.hashCode()) * 31 + rule.hashCode()) * 31 + (dailyMinutes == null ? 0 : dailyMinutes.hashCode())) * 31) + Boolean.hashCode(approved); }
    public final boolean equals(Object o) { if (this == o) return true; if (!(o instanceof AppRule)) return false; AppRule that = (AppRule) o; if (!Intrinsics.areEqual(packageName, that.packageName)) return false; if (!Intrinsics.areEqual(label, that.label)) return false; if (!Intrinsics.areEqual(rule, that.rule)) return false; if (!Intrinsics.areEqual(dailyMinutes, that.dailyMinutes)) return false; return approved == that.approved; }
}
