// Stand-in for the WireGuard tunnel library's GoBackend (served only as AAR). The real one drives
// a userspace WireGuard device behind a VpnService; that device is not here. This stand-in keeps
// each tunnel's state and config, tells the tunnel through onStateChange, refuses UP without a
// config or without VPN consent (VpnService.prepare), reports always-on and lockdown as off, and
// has no peers in its Statistics. It logs (tag WireGuard/GoBackend) each config it is handed, its
// private key hidden, and each state a tunnel takes.
package com.wireguard.android.backend;

import android.content.Context;
import android.net.VpnService;
import android.util.Log;

import com.wireguard.config.Config;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GoBackend {
    private static final String TAG = "WireGuard/GoBackend";
    private final Context context;
    private final Map<String, Config> running = new LinkedHashMap<>();

    public GoBackend(Context context) {
        this.context = context;
    }

    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return running.containsKey(tunnel.getName()) ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    public synchronized Statistics getStatistics(Tunnel tunnel) {
        return new Statistics();
    }

    public boolean isAlwaysOn() {
        return false;
    }

    public boolean isLockdownEnabled() {
        return false;
    }

    /**
     * Moves the tunnel to state (TOGGLE flips it) and returns the state reached. UP with a
     * different config while up replaces the config.
     */
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel.State original;
        Tunnel.State reached;
        synchronized (this) {
            original = getState(tunnel);
            if (state == Tunnel.State.TOGGLE) {
                state = original == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
            }
            if (state == original && (state == Tunnel.State.DOWN || config == running.get(tunnel.getName()))) {
                return original;
            }
            if (state == Tunnel.State.UP) {
                if (config == null) {
                    throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
                }
                if (VpnService.prepare(context) != null) {
                    throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
                }
                Log.i(TAG, "Tunnel " + tunnel.getName() + " config:\n"
                        + config.toWgQuickString().replaceAll("(?im)^(\\s*PrivateKey\\s*=).*$", "$1 (hidden)"));
                running.put(tunnel.getName(), config);
            } else {
                running.remove(tunnel.getName());
            }
            reached = getState(tunnel);
        }
        Log.i(TAG, "Tunnel " + tunnel.getName() + " state: " + reached);
        tunnel.onStateChange(reached);
        return reached;
    }
}
