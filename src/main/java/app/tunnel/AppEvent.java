package app.tunnel;

/** Base of the events OpenEvent, CloseEvent and IdleEvent. */
public abstract class AppEvent {
}
