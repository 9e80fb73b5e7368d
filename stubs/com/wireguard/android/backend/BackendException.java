// Stand-in for the WireGuard tunnel library's BackendException (served only as AAR).
package com.wireguard.android.backend;

public final class BackendException extends Exception {
    public enum Reason {
        TUNNEL_MISSING_CONFIG,
        VPN_NOT_AUTHORIZED,
        UNABLE_TO_START_VPN
    }

    private final Reason reason;

    public BackendException(Reason reason) {
        super(reason.name());
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
