/*
 * A filter state that carries one int msg. Equality, hashCode and toString all depend on msg
 * alone.
 */
package app.tunnel;

public final class RejectedState extends FilterState {
  public final int msg;

  public RejectedState(int msg) {
    this.msg = msg;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof RejectedState)) {
      return false;
    }
    RejectedState rejectedState = (RejectedState) other;
    return this.msg == rejectedState.msg;
  }

  @Override
  public final int hashCode() {
    return Integer.hashCode(this.msg);
  }

  @Override
  public final String toString() {
    return "Rejected(msg=" + this.msg + ")";
  }
}
