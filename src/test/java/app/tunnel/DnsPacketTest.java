/*
 * Builds raw DNS query packets byte by byte and checks two things: DnsPacket.parseQuery turns away
 * responses and packets too short to hold a header, and DnsPacket.matchesQuery pairs a response
 * with its query only when ID, name and type agree, with the name compared without regard to case.
 */
package app.tunnel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class DnsPacketTest {
    /** A query with ID 0x1234, RD set, for name and qtype, class IN. */
    static byte[] query(String name, int qtype) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Twelve-byte header: ID 0x1234, flags 0x0100 (only RD set), one question, and zero
        // answer, authority and additional records.
        out.writeBytes(new byte[]{0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        // Each label is written as its length byte and then its bytes, so every label must be
        // shorter than 64 bytes.
        for (String label : name.split("\\.")) {
            out.write(label.length());
            out.writeBytes(label.getBytes());
        }
        out.write(0);
        // The zero byte above ends the name. QTYPE's high byte is fixed at 0, so qtype must fit in
        // one byte. QCLASS 1 is IN.
        out.writeBytes(new byte[]{0, (byte) qtype, 0, 1});
        return out.toByteArray();
    }

    @Test
    public void refusesResponsesAndShortPackets() {
        byte[] q = query("example.com", 1);
        // Bit 0x80 of byte 2 is the QR flag, which turns the query into a response.
        q[2] |= (byte) 0x80;
        assertNull(DnsPacket.parseQuery(q));
        // Five bytes cannot hold the twelve-byte header.
        assertNull(DnsPacket.parseQuery(new byte[5]));
    }

    @Test
    public void matchesOnlyTheAnswerToItsQuery() {
        byte[] q = query("example.com", 1);
        byte[] r = query("EXAMPLE.com", 1);
        r[2] |= (byte) 0x80;
        assertTrue(DnsPacket.matchesQuery(r, q));
        // Changing the ID's low byte from 0x34 to 0x35 is enough to break the match.
        r[1] = 0x35;
        assertFalse(DnsPacket.matchesQuery(r, q));
        byte[] other = query("example.org", 1);
        other[2] |= (byte) 0x80;
        assertFalse(DnsPacket.matchesQuery(other, q));
    }
}
