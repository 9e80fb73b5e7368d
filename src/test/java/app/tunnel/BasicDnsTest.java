/*
 * Drives the kind-1 RequestHandler with hand-built DNS queries against a DnsStub that serves a
 * two-name zone over HTTP and UDP, and checks each reply header. setUp points the system
 * properties filter.doh.url and filter.dns.port at the stub. It then wires DnsQueryAction,
 * DnsConfig and the handler through one shared Ref holder, which must hold the config before the
 * handler is asked anything. Tests break the upstream by switching the URL to DEAD_DOH, or remove
 * the bootstrap resolver, and tearDown clears both properties so the next test starts from the
 * stub again.
 */
package app.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.dns.RequestHandler;
import kotlin.jvm.internal.Ref;
import local.DnsStub;
import okhttp3.OkHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The DNS answers of basic mode (RequestHandler kind 1 over DnsConfig, DnsQueryAction and
 * BootstrapResolver) against the loopback DNS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicDnsTest {
    /**
     * A DoH URL on loopback port 1; the tests expect a query sent here to fail, and each such
     * failure is counted in config.failures.
     */
    private static final String DEAD_DOH = "http://127.0.0.1:1/dns-query";

    private DnsStub stub;
    private String doh;
    private DnsConfig config;
    private RequestHandler handler;

    @Before
    public void setUp() throws Exception {
        Map<String, String> zone = new HashMap<>();
        zone.put("portal.test", "10.1.2.3");
        zone.put("second.test", "10.0.0.2");
        stub = new DnsStub(zone);
        // The ports in use are read back from stub.http and stub.udp below instead of being
        // assumed from these arguments.
        stub.start(0, 0);
        doh = "http://127.0.0.1:" + stub.http.getAddress().getPort() + "/dns-query";
        System.setProperty("filter.doh.url", doh);
        System.setProperty("filter.dns.port", String.valueOf(stub.udp.getLocalPort()));
        // The holder starts empty and is filled only once DnsConfig exists, because DnsQueryAction
        // must be built before the config that contains it; RequestHandler reads the same holder.
        Ref.ObjectRef holder = new Ref.ObjectRef();
        OkHttpClient client = new OkHttpClient();
        config = new DnsConfig(new DnsQueryAction(holder, client, client));
        holder.element = config;
        // The bootstrap resolver asks the loopback address, and the port in filter.dns.port sends
        // it to the stub's UDP listener; the last test moves that port to a second stub.
        config.bootstrapResolver = new BootstrapResolver(ShadowNetwork.newInstance(100), Collections.singletonList(InetAddress.getLoopbackAddress()));
        handler = new RequestHandler(1, holder);
    }

    @After
    public void tearDown() {
        stub.stop();
        System.clearProperty("filter.doh.url");
        System.clearProperty("filter.dns.port");
    }

    /**
     * Builds a DNS query: a 12-byte header with the 16-bit id big-endian, flags 0x0100 (recursion
     * desired) and one question, then each label prefixed by its length, a zero byte, the type and
     * class 1 (IN); "portal.test" becomes 6 portal 4 test 0.
     */
    static byte[] query(int id, String name, int qtype) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) (id >> 8), (byte) id, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : name.split("\\.")) {
            out.write(label.length());
            out.writeBytes(label.getBytes());
        }
        out.write(0);
        out.writeBytes(new byte[]{0, (byte) qtype, 0, 1});
        return out.toByteArray();
    }

    private byte[] ask(int id, String name, int qtype) {
        return (byte[]) handler.invoke(query(id, name, qtype));
    }

    /**
     * Bytes 0-1 are the id, the top bit of byte 2 is the response flag, the low four bits of byte
     * 3 are the rcode and bytes 6-7 the answer count.
     */
    private static void assertReply(byte[] reply, int id, int rcode, int answers) {
        assertEquals(id, ((reply[0] & 255) << 8) | (reply[1] & 255));
        assertTrue((reply[2] & 0x80) != 0);
        assertEquals(rcode, reply[3] & 15);
        assertEquals(answers, ((reply[6] & 255) << 8) | (reply[7] & 255));
    }

    @Test
    public void canaryHostsGetNxdomain() {
        assertReply(ask(0x1111, "dns.google", 1), 0x1111, 3, 0);
        assertReply(ask(0x1112, "x.use-application-dns.net", 1), 0x1112, 3, 0);
    }

    @Test
    public void aaaaGetsAnEmptyAnswer() {
        assertReply(ask(0x2222, "portal.test", 28), 0x2222, 0, 0);
    }

    @Test
    public void answersAreCachedWithTheQueryId() {
        byte[] first = ask(0x1234, "portal.test", 1);
        assertReply(first, 0x1234, 0, 1);
        // The last byte of an A answer is the address's final octet, 3 for 10.1.2.3.
        assertEquals(3, first[first.length - 1]);
        // With the upstream gone and no bootstrap resolver, only the cache can answer.
        System.setProperty("filter.doh.url", DEAD_DOH);
        config.bootstrapResolver = null;
        // The answer comes from the cache yet must carry the new id 0x4321, not the 0x1234 it was
        // stored under.
        byte[] second = ask(0x4321, "portal.test", 1);
        assertReply(second, 0x4321, 0, 1);
        assertEquals(3, second[second.length - 1]);
    }

    @Test
    public void bootstrapAnswersWhenTheUpstreamFails() {
        System.setProperty("filter.doh.url", DEAD_DOH);
        byte[] reply = ask(0x3333, "second.test", 1);
        assertReply(reply, 0x3333, 0, 1);
        assertEquals(2, reply[reply.length - 1]);
        // The failed upstream is counted once even though the bootstrap answered; octet 2 is from
        // 10.0.0.2.
        assertEquals(1, config.failures);
    }

    @Test
    public void threeUpstreamFailuresSuspendTheUpstream() {
        System.setProperty("filter.doh.url", DEAD_DOH);
        ask(1, "a.test", 1);
        ask(2, "b.test", 1);
        long before = System.currentTimeMillis();
        // The third failure resets the counter to 0 and suspends the upstream for at least 10
        // seconds, measured from before the call.
        ask(3, "c.test", 1);
        assertEquals(0, config.failures);
        assertTrue(config.upstreamSuspendedUntil >= before + 10000);
    }

    @Test
    public void noAnswerAtAllIsServfail() {
        System.setProperty("filter.doh.url", DEAD_DOH);
        config.bootstrapResolver = null;
        // Rcode 2 (SERVFAIL) when neither the upstream nor the bootstrap can answer.
        assertReply(ask(0x5555, "portal.test", 1), 0x5555, 2, 0);
    }

    @Test
    public void theBootstrapAnswersAnUpstreamNxdomainAndStandsInWhileSuspended() throws Exception {
        DnsStub lan = new DnsStub(Collections.singletonMap("lan.test", "192.168.1.5"));
        lan.start(0, 0);
        try {
            System.setProperty("filter.dns.port", String.valueOf(lan.udp.getLocalPort()));
            byte[] reply = ask(0x6666, "lan.test", 1);
            assertReply(reply, 0x6666, 0, 1);
            assertEquals(5, reply[reply.length - 1]);
            // Suspended: the upstream, which knows portal.test, is not asked.
            config.upstreamSuspendedUntil = System.currentTimeMillis() + 10000L;
            // While suspended only the bootstrap is asked, and the lan stub lacks portal.test, so
            // the reply is NXDOMAIN.
            assertReply(ask(0x7777, "portal.test", 1), 0x7777, 3, 0);
        } finally {
            lan.stop();
        }
    }

    @Test
    public void theCacheDropsTheLeastRecentlyUsedPastTwoThousand() {
        DnsCache cache = config.cache;
        for (int i = 0; i < 2000; i++) {
            cache.put("n" + i, new DnsCacheEntry(new byte[12], 0L, false));
        }
        // Reading n0 makes it the most recently used entry, so the 2001st put evicts n1, the
        // oldest one left untouched, and the size stays at 2000.
        cache.get("n0");
        cache.put("n2000", new DnsCacheEntry(new byte[12], 0L, false));
        assertEquals(2000, cache.size());
        assertTrue(cache.containsKey("n0"));
        assertFalse(cache.containsKey("n1"));
    }
}
