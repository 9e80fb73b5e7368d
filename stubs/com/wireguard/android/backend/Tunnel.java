// Stand-in for the WireGuard tunnel library's Tunnel (served only as AAR).
package com.wireguard.android.backend;

public interface Tunnel {
    enum State {
        DOWN,
        TOGGLE,
        UP
    }

    String getName();

    void onStateChange(State newState);
}
