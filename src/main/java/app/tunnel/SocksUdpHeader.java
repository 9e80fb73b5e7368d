package app.tunnel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;


/**
 * The header of a SOCKS5 UDP datagram (RFC 1928 section 7): two reserved bytes, a fragment
 * number, the address type, the address and the port, then the data at offset.
 */
public final class SocksUdpHeader {
    public final InetSocketAddress address;
    public final int offset;

    public SocksUdpHeader(InetSocketAddress address, int offset) {
        this.address = address;
        this.offset = offset;
    }

    /**
     * Parses the header of the first length bytes of datagram; the address is read as a SOCKS5
     * request's (DnsPacket.readAddress). Fragments (FRAG not 0), unknown address types, short
     * datagrams and host names that do not resolve give null and are dropped.
     */
    public static SocksUdpHeader parse(byte[] datagram, int length) {
        if (length < 4 || datagram[2] != 0) {
            return null;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(datagram, 3, length - 3);
        InetSocketAddress address;
        try {
            address = DnsPacket.readAddress(new DataInputStream(in));
        } catch (IOException e) {
            return null;
        }
        if (address.isUnresolved()) {
            return null;
        }
        return new SocksUdpHeader(address, length - in.available());
    }

    /** Puts the header for source in front of the first length bytes of data. */
    public static byte[] wrap(InetSocketAddress source, byte[] data, int length) {
        byte[] raw = source.getAddress().getAddress();
        byte[] out = new byte[4 + raw.length + 2 + length];
        out[3] = (byte) (raw.length == 4 ? 1 : 4);
        System.arraycopy(raw, 0, out, 4, raw.length);
        out[4 + raw.length] = (byte) (source.getPort() >> 8);
        out[5 + raw.length] = (byte) source.getPort();
        System.arraycopy(data, 0, out, 6 + raw.length, length);
        return out;
    }
}
