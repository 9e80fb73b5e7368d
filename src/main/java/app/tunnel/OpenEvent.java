package app.tunnel;

/**
 * Open event identified only by key, so two opens with the same key are equal.
 */
public final class OpenEvent extends AppEvent {
    public final long key;

    public OpenEvent(long key) {
        this.key = key;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof OpenEvent)) {
            return false;
        }
        return key == ((OpenEvent) other).key;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(key);
    }

    @Override
    public final String toString() {
        return "Open(key=" + key + ")";
    }
}
