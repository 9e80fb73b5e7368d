package com.wireguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.wireguard.android.backend.BackendException;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.BadConfigException;
import com.wireguard.crypto.Curve25519;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/** The WireGuard library stand-ins in stubs/: X25519, Config.parse and GoBackend's state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandInsTest {
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static com.wireguard.config.Config parse(String text) throws Exception {
        return com.wireguard.config.Config.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void x25519MatchesRfc7748() {
        byte[] alice = hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a");
        byte[] bobPublic = hex("de9edb7d7b7dc1b4d35b61c2ece435373f8343c85b78674dadfc7e146f882b4f");
        byte[] out = new byte[32];
        Curve25519.eval(out, 0, alice, null);
        assertEquals(Base64.getEncoder().encodeToString(hex("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a")),
                Base64.getEncoder().encodeToString(out));
        Curve25519.eval(out, 0, alice, bobPublic);
        assertEquals(Base64.getEncoder().encodeToString(hex("4a5d9d5ba4ce2de1728e3bf480350f25e07e21c947d19e3376f09b3c1e161742")),
                Base64.getEncoder().encodeToString(out));
    }

    @Test
    public void configKeepsPeerAndRefusesMalformedText() throws Exception {
        String key = Base64.getEncoder().encodeToString(new byte[32]);
        com.wireguard.config.Config config = parse("[Interface]\nPrivateKey = " + key + "\nAddress = 10.0.0.2/32\n\n[Peer]\nPublicKey = " + key
                + "\nAllowedIPs = 0.0.0.0/0, ::/0\nEndpoint = 127.0.0.1:51820 # peer\n");
        assertEquals("127.0.0.1:51820", config.getPeers().get(0).getEndpoint());
        assertEquals(List.of("0.0.0.0/0", "::/0"), config.getPeers().get(0).getAllowedIps());
        for (String bad : new String[]{"no section", "[Interface]\nAddress = 10.0.0.2/32\n",
                "[Interface]\nPrivateKey = " + key + "\nMystery = 1\n", "[Interface]\nPrivateKey = short\n"}) {
            try {
                parse(bad);
                fail("accepted: " + bad);
            } catch (BadConfigException expected) {
            }
        }
    }

    @Test
    public void goBackendKeepsStateAndTellsTheTunnel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GoBackend backend = new GoBackend(app);
        List<Tunnel.State> heard = new ArrayList<>();
        Tunnel tunnel = new Tunnel() {
            @Override
            public String getName() {
                return "t";
            }

            @Override
            public void onStateChange(Tunnel.State newState) {
                heard.add(newState);
            }
        };
        try {
            backend.setState(tunnel, Tunnel.State.UP, null);
            fail("UP without a config");
        } catch (BackendException e) {
            assertEquals(BackendException.Reason.TUNNEL_MISSING_CONFIG, e.getReason());
        }
        String key = Base64.getEncoder().encodeToString(new byte[32]);
        com.wireguard.config.Config config = parse("[Interface]\nPrivateKey = " + key + "\n");
        try {
            backend.setState(tunnel, Tunnel.State.UP, config);
            fail("UP before VPN consent");
        } catch (BackendException e) {
            assertEquals(BackendException.Reason.VPN_NOT_AUTHORIZED, e.getReason());
        }
        ShadowVpnService.setPrepareResult(null);
        assertEquals(Tunnel.State.UP, backend.setState(tunnel, Tunnel.State.UP, config));
        assertEquals(Tunnel.State.UP, backend.getState(tunnel));
        assertEquals(Tunnel.State.DOWN, backend.setState(tunnel, Tunnel.State.TOGGLE, null));
        assertEquals(List.of(Tunnel.State.UP, Tunnel.State.DOWN), heard);
        assertEquals(0, backend.getStatistics(tunnel).peers().length);
        assertNull(backend.getStatistics(tunnel).peer(null));
    }
}
