package app.tunnel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import com.wireguard.android.backend.Tunnel;

import java.net.InetSocketAddress;

import app.constraints.ConstraintReceiver;

import net.dalvanix.filter.FilterApp;
import net.dalvanix.filter.FilterVpnService;

/**
 * Keeps the tunnel up. Its checks run on its own handler thread: once a minute, on the network and
 * screen broadcasts (ConstraintReceiver's default kind, TunnelTask 4) and on changes of the
 * underlying network (TunnelTask 0 to 3). A check brings a wanted tunnel up; when the tunnel's
 * handshake is stale it probes the endpoint with a WireGuard handshake and restarts the tunnel,
 * on the LAN endpoint when only that one answers. When no endpoint answers, or the network is a
 * captive portal, the no_gateway setting decides: "basic" moves to basic mode, "block" leaves the
 * tunnel as it is. Basic mode is probed again after basicUntil and left when an endpoint answers
 * or when the setting no longer says "basic".
 */
public final class Watchdog implements Runnable {
    /** Between two periodic checks. */
    public static final long CHECK_INTERVAL_MS = 60_000L;
    /** A handshake older than this is stale: WireGuard renews it every two minutes. */
    public static final long HANDSHAKE_STALE_MS = 180_000L;
    /** A tunnel that changed less than this long ago is not judged yet. */
    public static final long SETTLE_MS = 30_000L;
    /** Time in basic mode before the endpoint is probed again. */
    public static final long BASIC_HOLD_MS = 300_000L;
    /** At most this many restarts within RESTART_WINDOW_MS of the first; then the tunnel is stuck. */
    public static final int MAX_RESTARTS = 3;
    public static final long RESTART_WINDOW_MS = 1_800_000L;

    public final FilterApp app;
    public final Context context;
    public final HandlerThread thread;
    public final Handler handler;
    public final ConstraintReceiver receiver;
    public int restartCount;
    public long firstRestartAt;
    public boolean stuckReported;
    public boolean stuckActive;
    public long basicUntil;
    public long lastReconnectAt;
    /** The underlying network as last seen by updateNetwork, or null. */
    public volatile NetworkState network;
    public volatile ConnectionPhase phase = ConnectionPhase.NONE;

    public Watchdog(FilterApp app, Context context) {
        this.app = app;
        this.context = context;
        this.thread = new HandlerThread("watchdog");
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
        this.receiver = new ConstraintReceiver(3, this);
    }

    /**
     * Registers the broadcasts and the network callback and starts the periodic check; FilterApp
     * calls it once when the app is created.
     */
    public void start() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(this.receiver, filter);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // The default request asks for networks with internet that are not a VPN.
        cm.registerNetworkCallback(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network net) {
                handler.post(new TunnelTask(Watchdog.this, 0));
                handler.post(new TunnelTask(Watchdog.this, 1));
            }

            @Override
            public void onCapabilitiesChanged(Network net, NetworkCapabilities capabilities) {
                handler.post(new TunnelTask(Watchdog.this, 2));
            }

            @Override
            public void onLost(Network net) {
                handler.post(new TunnelTask(Watchdog.this, 3));
            }
        }, handler);
        handler.post(this);
    }

    /** The periodic check; it schedules itself again. */
    @Override
    public void run() {
        try {
            check(this);
        } catch (Throwable t) {
            Log.w("Watchdog", "check", t);
        }
        handler.postDelayed(this, CHECK_INTERVAL_MS);
    }

    public static void check(Watchdog watchdog) {
        watchdog.checkAt(System.currentTimeMillis());
    }

    /** Records the underlying network; when it changed, basicUntil is cleared and a check runs. */
    public void updateNetwork(long now) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network net = FilterVpnService.underlyingNetwork(cm);
        NetworkState state = null;
        if (net != null) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(net);
            state = new NetworkState(net.getNetworkHandle(),
                    capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
                    capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        }
        if (state == null ? network == null : state.equals(network)) {
            return;
        }
        network = state;
        Log.i("Watchdog", "network " + state);
        basicUntil = 0L;
        checkAt(now);
    }

    public void checkAt(long now) {
        TunnelManager tunnelManager = app.getTunnelManager();
        if (!tunnelManager.isWantUp() || app.getEnrollmentStore().current() == null) {
            return;
        }
        if (FilterVpnService.basicActive) {
            if (!"basic".equals(app.getTunnelManager().getNoGatewayMode())) {
                exitBasic(null);
                return;
            }
            if (now < basicUntil) {
                return;
            }
            probeEndpoint(now);
            return;
        }
        if (tunnelManager.getState() != Tunnel.State.UP) {
            tunnelManager.ensureUp();
            return;
        }
        NetworkState state = network;
        if (state != null && state.captivePortal) {
            noGateway(now);
            return;
        }
        if (now - tunnelManager.getLastChangeAt() < SETTLE_MS) {
            return;
        }
        Long age = tunnelManager.handshakeAgeMillis();
        if (age != null && age < HANDSHAKE_STALE_MS) {
            if (phase != ConnectionPhase.FRESH) {
                new TunnelTask(this, 0).run();
                phase = ConnectionPhase.FRESH;
            }
            return;
        }
        probeEndpoint(now);
    }

    /**
     * Probes the enrollment's endpoint, then the LAN endpoint, and acts on the first that answers:
     * basic mode is left on it, or the tunnel is restarted on it. When none answers, the no_gateway
     * setting decides. Returns whether an endpoint answered.
     */
    public boolean probeEndpoint(long now) {
        TunnelManager tunnelManager = app.getTunnelManager();
        Enrollment enrollment = app.getEnrollmentStore().current();
        if (enrollment == null) {
            return false;
        }
        String config = enrollment.wgConfig;
        boolean basic = FilterVpnService.basicActive;
        String endpoint = null;
        boolean answered = probe(config, configValue(config, "Endpoint"));
        if (!answered) {
            endpoint = tunnelManager.getLanEndpoint();
            answered = endpoint != null && probe(config, endpoint);
        }
        if (!answered) {
            noGateway(now);
            return false;
        }
        if (basic) {
            exitBasic(endpoint);
        } else {
            restart(now, endpoint);
        }
        return true;
    }

    /** No endpoint answers: "basic" moves to basic mode (or stays in it), "block" changes nothing. */
    public void noGateway(long now) {
        if (FilterVpnService.basicActive) {
            basicUntil = now + BASIC_HOLD_MS;
            return;
        }
        if (!"basic".equals(app.getTunnelManager().getNoGatewayMode())) {
            return;
        }
        try {
            app.getTunnelManager().enterBasic();
            basicUntil = now + BASIC_HOLD_MS;
        } catch (Exception e) {
            Log.w("Watchdog", "enterBasic", e);
        }
    }

    public void exitBasic(String endpoint) {
        try {
            app.getTunnelManager().exitBasic(endpoint);
            phase = endpoint == null ? ConnectionPhase.RESTART : ConnectionPhase.RESTART_LAN;
        } catch (Exception e) {
            Log.w("Watchdog", "exitBasic", e);
        }
    }

    /**
     * Restarts the tunnel, on [endpoint] when it is not null. Restarts are counted from the first
     * one in the window; past MAX_RESTARTS the tunnel counts as stuck, which is reported once.
     */
    public void restart(long now, String endpoint) {
        if (firstRestartAt == 0L || now - firstRestartAt > RESTART_WINDOW_MS) {
            restartCount = 0;
            firstRestartAt = now;
            stuckActive = false;
        }
        if (restartCount >= MAX_RESTARTS) {
            phase = ConnectionPhase.GAVE_UP;
            stuckActive = true;
            if (!stuckReported) {
                stuckReported = true;
                PortalRequests.logEvent(context, "tunnel_stuck");
            }
            return;
        }
        restartCount++;
        phase = endpoint == null ? ConnectionPhase.RESTART : ConnectionPhase.RESTART_LAN;
        try {
            app.getTunnelManager().restart(endpoint);
        } catch (Exception e) {
            Log.w("Watchdog", "restart", e);
        }
    }

    /** Sends one handshake initiation to [endpoint] (host:port) with the config's keys. */
    public static boolean probe(String config, String endpoint) {
        String privateKey = configValue(config, "PrivateKey");
        String publicKey = configValue(config, "PublicKey");
        if (endpoint == null || privateKey == null || publicKey == null) {
            return false;
        }
        try {
            int colon = endpoint.lastIndexOf(':');
            String host = endpoint.substring(0, colon).replace("[", "").replace("]", "");
            int port = Integer.parseInt(endpoint.substring(colon + 1).trim());
            return WireGuardHandshake.initiateHandshake(new InetSocketAddress(host, port),
                    Base64.decode(privateKey, Base64.DEFAULT), Base64.decode(publicKey, Base64.DEFAULT),
                    new ProtectSocketAction(FilterVpnService.instance, 2));
        } catch (Exception e) {
            Log.d("Watchdog", "probe " + endpoint + ": " + e.getMessage());
            return false;
        }
    }

    /** The value of the first "key = value" line of a wg-quick config, or null. */
    public static String configValue(String config, String key) {
        for (String line : config.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(key)) {
                return line.substring(eq + 1).trim();
            }
        }
        return null;
    }
}
