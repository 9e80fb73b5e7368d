/*
 * Immutable device profile: a name, a kind, a model and whether uninstalling is allowed. equals
 * and hashCode compare all four fields. hashCode expects the three strings to be non-null, which
 * ProfileStore ensures by substituting defaults.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class Profile {

    public final String name;
    public final String kind;
    public final String model;
    public final boolean allowUninstall;
    public Profile(String name, String kind, String model, boolean allowUninstall) { this.name = name; this.kind = kind; this.model = model; this.allowUninstall = allowUninstall; }
    public final String toString() { return "Profile(name=" + name + ", kind=" + kind + ", model=" + model + ", allowUninstall=" + allowUninstall + ")"; }
    public final int hashCode() { return (((name.hashCode() * 31 + kind.hashCode()) * 31 + model.hashCode()) * 31) + Boolean.hashCode(allowUninstall); }
    public final boolean equals(Object o) { if (this == o) return true; if (!(o instanceof Profile)) return false; Profile that = (Profile) o; if (!Intrinsics.areEqual(name, that.name)) return false; if (!Intrinsics.areEqual(kind, that.kind)) return false; if (!Intrinsics.areEqual(model, that.model)) return false; return allowUninstall == that.allowUninstall; }
}
