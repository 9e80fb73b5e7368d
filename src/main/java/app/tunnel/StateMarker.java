package app.tunnel;

/**
 * The verdict of OtpVerifier.verifyCode: one of the markers below, or a CounterOk with the time
 * step a six-digit code matched.
 */
public class StateMarker {
    /** No verdict yet: the value a caller puts in its holder before the check runs. */
    public static final StateMarker NONE = new StateMarker("None");
    /** Six-digit codes are locked after five misses. */
    public static final StateMarker LOCKED = new StateMarker("Locked");
    /** Recovery codes are locked for 30 s after five misses. */
    public static final StateMarker RECOVERY_LOCKED = new StateMarker("RecoveryLocked");
    /** The code matched nothing. */
    public static final StateMarker INVALID = new StateMarker("Invalid");
    /** An eight-digit recovery code matched. */
    public static final StateMarker RECOVERED = new StateMarker("Recovered");

    private final String name;

    StateMarker(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
