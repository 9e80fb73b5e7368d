/*
 * Holds a client identifier string that ClientIdProvider computes once, on first access.
 */
package app.tunnel;

public abstract class ClientIdHolder {
    public static final kotlin.Lazy clientId = kotlin.LazyKt.lazy(new ClientIdProvider());
}
