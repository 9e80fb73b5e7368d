package app.tunnel;

/**
 * Close event carrying a reason. Two events are equal when their reasons are equal.
 */
public final class CloseEvent extends AppEvent {
    public final String reason;

    public CloseEvent(String reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof CloseEvent)) {
            return false;
        }
        if (!(kotlin.jvm.internal.Intrinsics.areEqual(reason, ((CloseEvent) other).reason))) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // hashCode requires a non-null reason, while equals also accepts null.
        return reason.hashCode();
    }

    @Override
    public final String toString() {
        return new StringBuilder("Close(reason=").append(reason).append(")").toString();
    }
}
