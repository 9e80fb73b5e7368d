package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetSocketAddress;

import common.ParsedQuery;
import org.junit.Test;

public class DnsPacketTest {
    /** A query with ID 0x1234, RD set, for name and qtype, class IN. */
    static byte[] query(String name, int qtype) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : name.split("\\.")) {
            out.write(label.length());
            out.writeBytes(label.getBytes());
        }
        out.write(0);
        out.writeBytes(new byte[]{0, (byte) qtype, 0, 1});
        return out.toByteArray();
    }

    @Test
    public void parsesTheQuestion() {
        byte[] q = query("Example.COM", 28);
        ParsedQuery parsed = DnsPacket.parseQuery(q);
        assertEquals("Example.COM.", parsed.name);
        assertEquals(28, parsed.qtype);
        assertEquals(1, parsed.qclass);
        assertEquals(q.length, parsed.length);
        assertEquals(q.length, DnsPacket.skipName(12, q) + 4);
    }

    @Test
    public void refusesResponsesAndShortPackets() {
        byte[] q = query("example.com", 1);
        q[2] |= (byte) 0x80;
        assertNull(DnsPacket.parseQuery(q));
        assertNull(DnsPacket.parseQuery(new byte[5]));
    }

    @Test
    public void matchesOnlyTheAnswerToItsQuery() {
        byte[] q = query("example.com", 1);
        byte[] r = query("EXAMPLE.com", 1);
        r[2] |= (byte) 0x80;
        assertTrue(DnsPacket.matchesQuery(r, q));
        r[1] = 0x35;
        assertFalse(DnsPacket.matchesQuery(r, q));
        byte[] other = query("example.org", 1);
        other[2] |= (byte) 0x80;
        assertFalse(DnsPacket.matchesQuery(other, q));
    }

    @Test
    public void readsSocksAddresses() throws Exception {
        byte[] ipv4 = {1, 127, 0, 0, 1, 0, 53};
        InetSocketAddress a = DnsPacket.readAddress(new DataInputStream(new ByteArrayInputStream(ipv4)));
        assertEquals("127.0.0.1", a.getAddress().getHostAddress());
        assertEquals(53, a.getPort());
        byte[] host = {3, 9, 'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't', 1, (byte) 187};
        InetSocketAddress b = DnsPacket.readAddress(new DataInputStream(new ByteArrayInputStream(host)));
        assertEquals(443, b.getPort());
        assertTrue(b.getAddress().isLoopbackAddress());
    }

    @Test
    public void clampsAndChecksRanges() {
        assertEquals(30, DnsPacket.clamp(5, 30, 300));
        assertEquals(300, DnsPacket.clamp(3600, 30, 300));
        DnsPacket.checkRange(1, 3, 3);
        try {
            DnsPacket.checkRange(2, 4, 3);
            throw new AssertionError("no exception");
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
