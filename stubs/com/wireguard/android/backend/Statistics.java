// Stand-in for the WireGuard tunnel library's Statistics (served only as AAR): the peers and each
// one's last handshake time. GoBackend's stand-in has no peers, so its Statistics are empty.
package com.wireguard.android.backend;

import com.wireguard.crypto.Key;

public class Statistics {
    public record PeerStats(long latestHandshakeEpochMillis) {
    }

    public Key[] peers() {
        return new Key[0];
    }

    /** The peer's stats, or null for an unknown peer (every peer here). */
    public PeerStats peer(Key peer) {
        return null;
    }
}
