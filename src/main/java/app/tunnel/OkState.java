package app.tunnel;

public final class OkState extends FilterState {
  public final PendingCode pendingCode;
  public final long pausedUntil;

  /**
   * Mask bit 1 forces pendingCode to null and bit 2 forces pausedUntil to 0, whatever was passed.
   * For example, mask 3 gives Ok(offline=null, pausedUntil=0).
   */
  public OkState(PendingCode pending, long until, int mask) {
    PendingCode pendingCode = (mask & 1) != 0 ? null : pending;
    long pausedUntil = (mask & 2) != 0 ? 0L : until;
    this.pendingCode = pendingCode;
    this.pausedUntil = pausedUntil;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof OkState)) {
      return false;
    }
    OkState okState = (OkState) other;
    if (!kotlin.jvm.internal.Intrinsics.areEqual(this.pendingCode, okState.pendingCode)) {
      return false;
    }
    return this.pausedUntil == okState.pausedUntil;
  }

  @Override
  public final int hashCode() {
    PendingCode pendingCode = this.pendingCode;
    // This is 31 * hash(pendingCode) + hash(pausedUntil), with a null state counted as 0.
    return Long.hashCode(this.pausedUntil) + ((pendingCode == null ? 0 : pendingCode.hashCode()) * 31);
  }

  @Override
  public final String toString() {
    return "Ok(offline=" + this.pendingCode + ", pausedUntil=" + this.pausedUntil + ")";
  }
}
