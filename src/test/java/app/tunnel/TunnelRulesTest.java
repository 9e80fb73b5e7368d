/*
 * Checks two tunnel helpers: IpAddressUtils.allowedRangesExcluding, which turns dotted IPv4 hosts
 * into CIDR ranges, and Watchdog.probe, which reports whether a WireGuard config gets a handshake
 * from an endpoint. The range tests parse each returned start address with start and add up block
 * sizes. That shows the ranges cover the IPv4 space minus the excluded hosts. The probe test runs
 * a local peer and writes its port and public key into the config template before probing.
 */
package app.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import kotlin.Pair;

import local.WireGuardPeerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The AllowedIPs split around the ePDG hosts and the Watchdog's probe. */
@RunWith(RobolectricTestRunner.class)
public class TunnelRulesTest {
    /**
     * String.format fills the %d in Endpoint with the peer's port. The test then swaps the Peer
     * PublicKey for the running peer's key, so only the Interface section is used as written.
     */
    private static final String CONFIG = "[Interface]\n"
            + "PrivateKey = yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs=\n"
            + "Address = 10.0.0.2/32\n"
            + "[Peer]\n"
            + "PublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=\n"
            + "AllowedIPs = 0.0.0.0/0, ::/0\n"
            + "Endpoint = 127.0.0.1:%d\n";

    private static long start(String dotted) {
        long value = 0;
        for (String part : dotted.split("\\.")) {
            value = (value << 8) | Long.parseLong(part);
        }
        return value;
    }

    @Test
    public void rangesLeaveOutEachExcludedHostAndCoverTheRest() {
        List<Pair<String, Integer>> ranges = IpAddressUtils.allowedRangesExcluding(Arrays.asList("203.0.113.1", "203.0.113.9"));
        long covered = 0;
        for (Pair<String, Integer> range : ranges) {
            long first = start(range.getFirst());
            // A prefix of length p covers 2^(32-p) addresses. /0 gives 1L << 32, which does not
            // fit in an int.
            long size = 1L << (32 - range.getSecond());
            covered += size;
            for (String host : new String[] {"203.0.113.1", "203.0.113.9"}) {
                long address = start(host);
                // Uses the half-open interval [first, first + size): no returned range may hold
                // either excluded host.
                assertFalse(range + " holds " + host, address >= first && address < first + size);
            }
        }
        // With neither host inside any range, a total of 2^32 - 2 means the blocks add up to every
        // other address. A missing or doubled block would change the sum.
        assertEquals((1L << 32) - 2, covered);
    }

    @Test
    public void privateAndMalformedEntriesAreSkipped() {
        List<Pair<String, Integer>> ranges = IpAddressUtils.allowedRangesExcluding(Arrays.asList("10.0.0.1", "999.1.1.1", "x"));
        assertEquals(1, ranges.size());
        assertEquals("0.0.0.0", ranges.get(0).getFirst());
        assertEquals(Integer.valueOf(0), ranges.get(0).getSecond());
    }

    @Test
    public void probeAnswersOnlyWhenThePeerReplies() throws Exception {
        // The port is read back from the peer's socket rather than fixed, so it can be spliced
        // into the config.
        WireGuardPeerStub peer = new WireGuardPeerStub(0).start();
        int port = peer.socket.getLocalPort();
        String config = String.format(CONFIG, port).replace("xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=", peer.publicKey);
        assertTrue(Watchdog.probe(config, "127.0.0.1:" + port));
        // The successful probe must have reached the peer with exactly one handshake.
        assertEquals(1, peer.handshakes);
        // Once the socket is closed nothing answers on that port, so the same probe must give
        // false. A null endpoint must give false too.
        peer.socket.close();
        assertFalse(Watchdog.probe(config, "127.0.0.1:" + port));
        assertFalse(Watchdog.probe(config, null));
    }
}
