/*
 * Immutable record of how long one app was used: package name, label, whether it is a system app,
 * and a count in seconds. equals and hashCode cover all four fields, and hashCode expects
 * packageName and label to be non-null.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class AppUsage {

    public final String packageName;
    public final String label;
    public final boolean system;
    public final int seconds;

    /**
     * Takes seconds first, unlike the field order, so callers must pass arguments in this
     * constructor's order.
     */
    public AppUsage(int seconds, String packageName, String label, boolean system) { this.packageName = packageName; this.label = label; this.system = system; this.seconds = seconds; }
    public final String toString() { return "AppUsage(pkg=" + packageName + ", label=" + label + ", system=" + system + ", seconds=" + seconds + ")"; }
    public final int hashCode() { return ((packageName.hashCode() * 31 + label.hashCode()) * 31 + Boolean.hashCode(system)) * 31 + Integer.hashCode(seconds); }
    public final boolean equals(Object o) { if (this == o) return true; if (!(o instanceof AppUsage)) return false; AppUsage that = (AppUsage) o; if (!Intrinsics.areEqual(packageName, that.packageName)) return false; if (!Intrinsics.areEqual(label, that.label)) return false; if (system != that.system) return false; return seconds == that.seconds; }
}
