package app.tunnel;

/**
 * Has no state and does not override equals, so comparison is by identity; use the shared
 * INSTANCE.
 */
public final class IdleEvent extends AppEvent {
    public static final IdleEvent INSTANCE = new IdleEvent();
}
