package app.tunnel;

/**
 * Snapshot of one network. Two states are equal only when the id and both flags match, so any flag
 * change gives a distinct state.
 */
public final class NetworkState {
    public final long networkId;

    public final boolean captivePortal;

    public final boolean validated;

    public NetworkState(long networkId, boolean captivePortal, boolean validated) {
        this.networkId = networkId;
        this.captivePortal = captivePortal;
        this.validated = validated;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof NetworkState)) {
            return false;
        }
        NetworkState state = (NetworkState) other;
        if (networkId != state.networkId) {
            return false;
        }
        if (captivePortal != state.captivePortal) {
            return false;
        }
        return validated == state.validated;
    }

    @Override
    public final int hashCode() {
        int i = Long.hashCode(networkId) * 31;
        int i2 = (Boolean.hashCode(captivePortal) + i) * 31;
        return Boolean.hashCode(validated) + i2;
    }

    @Override
    public final String toString() {
        return "Net(key=" + networkId + ", captive=" + captivePortal + ", validated=" + validated + ")";
    }
}
