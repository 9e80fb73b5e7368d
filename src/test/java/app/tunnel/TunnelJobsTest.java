/*
 * Runs TunnelManager and Watchdog as the app does, against a PortalStub and a WireGuardPeerStub
 * listening on loopback. The peer starts first so that its port and public key can be given to the
 * portal, which puts them into the config the device receives at enrollment. The tests check
 * AllowedIPs rewriting around ePDG hosts, up/down reports reaching the portal, bringing the tunnel
 * up at boot, Watchdog probes, restarts, the restart limit, and captive-network handling. Portal
 * data is read while holding the portal's monitor.
 */
package app.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.wireguard.android.backend.Tunnel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import local.PortalStub;
import local.WireGuardPeerStub;
import net.dalvanix.filter.FilterApp;
import net.dalvanix.filter.FilterVpnService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

/** The tunnel as the app runs it: up and down with its reports, after a boot, and kept up by the Watchdog. */
@RunWith(RobolectricTestRunner.class)
public class TunnelJobsTest {
    private PortalStub portal;
    private WireGuardPeerStub peer;
    private PortalStub.Device device;
    private FilterApp app;
    private TunnelManager tunnel;

    @Before
    public void setUp() throws Exception {
        // Started before the portal so that its endpoint and key can be placed in the portal's
        // config.
        peer = new WireGuardPeerStub(0).start();
        portal = new PortalStub();
        portal.wgEndpoint = "127.0.0.1:" + peer.socket.getLocalPort();
        portal.serverPublicKey = peer.publicKey;
        portal.start(0);
        portal.codes.put("code1", "Dana");
        app = (FilterApp) RuntimeEnvironment.getApplication();
        app.getEnrollmentStore().save(new EnrollClient().enroll(new EnrollLink(portal.baseUrl, "code1"), null));
        device = portal.devices.values().iterator().next();
        tunnel = app.getTunnelManager();
        // A null prepare result counts as VPN consent already given, so up() does not stop for a
        // dialog.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() {
        portal.stop();
        peer.socket.close();
    }

    /**
     * Polls up to 100 times at 50 ms (about 5 s), idling the main looper each round, then asserts.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50L);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String reported() {
        synchronized (portal) {
            return device.tunnel;
        }
    }

    @Test
    public void upLeavesTheEpdgHostsOutAndEachStateReachesThePortal() throws Exception {
        tunnel.up();
        assertEquals(Tunnel.State.UP, tunnel.state());
        // Everything but the default ePDG hosts 203.0.113.1 to 203.0.113.13.
        assertEquals("0.0.0.0/1, 128.0.0.0/2, 192.0.0.0/5, 200.0.0.0/7, 202.0.0.0/8, 203.0.0.0/18, 203.0.64.0/19, "
                + "203.0.96.0/20, 203.0.112.0/24, 203.0.113.0/32, 203.0.113.14/31, 203.0.113.16/28, 203.0.113.32/27, "
                + "203.0.113.64/26, 203.0.113.128/25, 203.0.114.0/23, 203.0.116.0/22, 203.0.120.0/21, 203.0.128.0/17, "
                + "203.1.0.0/16, 203.2.0.0/15, 203.4.0.0/14, 203.8.0.0/13, 203.16.0.0/12, 203.32.0.0/11, 203.64.0.0/10, "
                + "203.128.0.0/9, 204.0.0.0/6, 208.0.0.0/4, 224.0.0.0/3, ::/0",
                Watchdog.configValue(tunnel.getLastConfig(), "AllowedIPs"));
        // The report reaches the portal asynchronously, so the test waits for it.
        await(() -> "up".equals(reported()));
        tunnel.down();
        assertEquals(Tunnel.State.DOWN, tunnel.state());
        await(() -> "down".equals(reported()));
    }

    @Test
    public void aBootBringsTheTunnelUp() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> tunnel.state() == Tunnel.State.UP && "up".equals(reported()));
    }

    @Test
    public void theWatchdogRaisesTheTunnelOnABroadcastThenProbesAndRestartsAStaleOne() throws Exception {
        Watchdog watchdog = (Watchdog) app.watchdog.getValue();
        // A connectivity broadcast is enough for the Watchdog to bring the tunnel up.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> tunnel.state() == Tunnel.State.UP && tunnel.getLastChangeAt() != 0L);
        // Settled, and no handshake seen: the next check probes the peer and restarts the tunnel.
        tunnel.setLastChangeAt(0L);
        // Screen-on triggers a Watchdog check. The peer sees exactly one handshake, one restart is
        // made, and the tunnel ends up.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await(() -> watchdog.restartCount == 1);
        assertEquals(1, peer.handshakes);
        assertEquals(ConnectionPhase.RESTART, watchdog.phase);
        assertEquals(Tunnel.State.UP, tunnel.state());
    }

    @Test
    public void onlyACatchAllLineIsRewrittenAndOnlyWithAnEpdgList() throws Exception {
        String config = app.getEnrollmentStore().current().wgConfig;
        String narrow = config.replace("0.0.0.0/0, ::/0", "10.0.0.0/8").replace("\n", "\r\n");
        tunnel.applyConfig(narrow, narrow, false);
        assertEquals(narrow, tunnel.getLastConfig());
        // An epdg preference of only a comma and blanks yields no hosts, so even the catch-all
        // config is left as is.
        tunnel.getPrefs().edit().putString("epdg", " , ").commit();
        tunnel.applyConfig(config, config, false);
        assertEquals(config, tunnel.getLastConfig());
    }

    @Test
    public void aRestartTakesTheGivenEndpointAndFallsBackFromABadOne() throws Exception {
        tunnel.restart("127.0.0.1:9");
        assertEquals("127.0.0.1:9", Watchdog.configValue(tunnel.getLastConfig(), "Endpoint"));
        // "no-port" has no port, so the restart falls back to the portal's endpoint.
        tunnel.restart("no-port");
        assertEquals(Tunnel.State.UP, tunnel.state());
        assertEquals(portal.wgEndpoint, Watchdog.configValue(tunnel.getLastConfig(), "Endpoint"));
    }

    @Test
    public void restartsPastTheLimitGiveUpAndReportOnceUntilTheWindowEnds() throws Exception {
        Watchdog watchdog = (Watchdog) app.watchdog.getValue();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 5; i++) {
            // Five restarts within one window: the count stops at 3 and the Watchdog gives up.
            watchdog.restart(now + i, null);
        }
        assertEquals(3, watchdog.restartCount);
        assertEquals(ConnectionPhase.GAVE_UP, watchdog.phase);
        assertTrue(watchdog.stuckActive);
        await(() -> events().contains("tunnel_stuck"));
        Thread.sleep(300L);
        // One "tunnel_stuck" event only: its first and last positions in the list are the same.
        assertEquals(events().indexOf("tunnel_stuck"), events().lastIndexOf("tunnel_stuck"));
        // A restart after RESTART_WINDOW_MS starts a new window: the count returns to 1, stuck is
        // cleared, and the given endpoint is used.
        watchdog.restart(now + Watchdog.RESTART_WINDOW_MS + 10L, "127.0.0.1:9");
        assertEquals(1, watchdog.restartCount);
        assertFalse(watchdog.stuckActive);
        assertEquals(ConnectionPhase.RESTART_LAN, watchdog.phase);
        assertEquals("127.0.0.1:9", Watchdog.configValue(tunnel.getLastConfig(), "Endpoint"));
    }

    private String events() {
        synchronized (portal) {
            return device.events.toString();
        }
    }

    @Test
    public void aCaptiveNetworkIsTrackedAndNotProbedWhenNoGatewayIsBlock() throws Exception {
        Watchdog watchdog = (Watchdog) app.watchdog.getValue();
        tunnel.up();
        tunnel.setNoGateway("block");
        // Zero makes the tunnel look long settled, so a probe would normally be due.
        tunnel.setLastChangeAt(0L);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = FilterVpnService.underlyingNetwork(cm);
        NetworkCapabilities captive = ShadowNetworkCapabilities.newInstance();
        shadowOf(captive).addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        shadowOf(cm).setNetworkCapabilities(network, captive);
        // The test delivers the capability change to every registered callback itself.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, captive);
        }
        CountDownLatch checked = new CountDownLatch(1);
        // Posting a latch to watchdog.handler waits until the work already queued on that handler
        // has run.
        watchdog.handler.post(checked::countDown);
        assertTrue(checked.await(5L, TimeUnit.SECONDS));
        // The captive network is recorded, but with no_gateway at "block" there is no probe, no
        // restart and no basic mode, and the tunnel stays up.
        assertTrue(watchdog.network.captivePortal);
        assertEquals(0, peer.handshakes);
        assertEquals(0, watchdog.restartCount);
        assertFalse(FilterVpnService.basicActive);
        assertEquals(Tunnel.State.UP, tunnel.state());
    }
}
