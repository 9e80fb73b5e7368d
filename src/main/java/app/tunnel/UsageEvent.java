package app.tunnel;

/**
 * One event copied out of the system stream. Events with the same package, type and timestamp
 * compare equal.
 */
public final class UsageEvent {
    public final String packageName;

    public final int eventType;

    public final long timestamp;

    public UsageEvent(String packageName, int eventType, long timestamp) {
        this.packageName = packageName;
        this.eventType = eventType;
        this.timestamp = timestamp;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof UsageEvent)) {
            return false;
        }
        UsageEvent event = (UsageEvent) other;
        if (!(kotlin.jvm.internal.Intrinsics.areEqual(packageName, event.packageName))) {
            return false;
        }
        if (eventType != event.eventType) {
            return false;
        }
        return timestamp == event.timestamp;
    }

    @Override
    public final int hashCode() {
        // packageName must be non-null here. queryEvents replaces null with an empty string.
        int packageHash = packageName.hashCode() * 31;
        int typeHash = (Integer.hashCode(eventType) + packageHash) * 31;
        return Long.hashCode(timestamp) + typeHash;
    }

    @Override
    public final String toString() {
        return "UsageEv(pkg=" + packageName + ", type=" + eventType + ", ts=" + timestamp + ")";
    }
}
