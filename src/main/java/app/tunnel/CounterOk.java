package app.tunnel;

/** A six-digit code matched: step is the time step it was made for. */
public final class CounterOk extends StateMarker {
    public final long step;

    public CounterOk(long step) {
        super("CounterOk");
        this.step = step;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof CounterOk && ((CounterOk) other).step == step);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(step);
    }

    @Override
    public String toString() {
        return "CounterOk(step=" + step + ")";
    }
}
