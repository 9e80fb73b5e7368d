package app.tunnel;

/** What a PIN action (ActionRunner) ends in: OkState or RejectedState. */
public abstract class FilterState {
}
