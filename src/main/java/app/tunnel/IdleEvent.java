package app.tunnel;

/**
 * Has no state and does not override equals, so comparison is by identity; use the shared
 * INSTANCE.
 */
public final class IdleEvent extends t0.z_2 {
    public static final IdleEvent INSTANCE = new IdleEvent();
}
