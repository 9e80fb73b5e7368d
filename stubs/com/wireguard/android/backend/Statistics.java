// Stand-in for the WireGuard tunnel library's Statistics (served only as AAR): per-peer counters
// and the last handshake time. GoBackend's stand-in has no peers, so its Statistics are empty.
package com.wireguard.android.backend;

import com.wireguard.crypto.Key;

import java.util.LinkedHashMap;
import java.util.Map;

public class Statistics {
    public record PeerStats(long rxBytes, long txBytes, long latestHandshakeEpochMillis) {
    }

    private final Map<Key, PeerStats> stats = new LinkedHashMap<>();

    public void add(Key key, long rxBytes, long txBytes, long latestHandshakeEpochMillis) {
        stats.put(key, new PeerStats(rxBytes, txBytes, latestHandshakeEpochMillis));
    }

    public Key[] peers() {
        return stats.keySet().toArray(new Key[0]);
    }

    /** The peer's counters, or null for an unknown peer. */
    public PeerStats peer(Key peer) {
        return stats.get(peer);
    }

    public long totalRx() {
        long rx = 0;
        for (PeerStats s : stats.values()) {
            rx += s.rxBytes();
        }
        return rx;
    }

    public long totalTx() {
        long tx = 0;
        for (PeerStats s : stats.values()) {
            tx += s.txBytes();
        }
        return tx;
    }
}
