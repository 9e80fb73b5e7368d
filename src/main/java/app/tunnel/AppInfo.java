package app.tunnel;


/**
 * Launchable app entry. Equality and hash cover the package, the label and the system flag
 * together.
 */
public final class AppInfo {
    public final String packageName;

    public final String label;

    public final boolean system;

    public AppInfo(String packageName, String label, boolean system) {
        // label must not be null. hashCode also calls packageName directly, so it must be non-null
        // too.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(label, "label");
        this.packageName = packageName;
        this.label = label;
        this.system = system;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof AppInfo)) {
            return false;
        }
        AppInfo info = (AppInfo) other;
        if (!(kotlin.jvm.internal.Intrinsics.areEqual(packageName, info.packageName))) {
            return false;
        }
        if (!(kotlin.jvm.internal.Intrinsics.areEqual(label, info.label))) {
            return false;
        }
        return system == info.system;
    }

    @Override
    public final int hashCode() {
        int int1 = packageName.hashCode() * 31;
        int combined = HashUtils.mixHash(label, int1, 31);
        return Boolean.hashCode(system) + combined;
    }

    @Override
    public final String toString() {
        return "AppAndLabel(pkg=" + packageName + ", label=" + label + ", system=" + system + ")";
    }
}
