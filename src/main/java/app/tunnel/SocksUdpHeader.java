package app.tunnel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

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
     * Parses the header of the first length bytes of datagram. Fragments (FRAG not 0), unknown
     * address types and short datagrams give null and are dropped.
     */
    public static SocksUdpHeader parse(byte[] datagram, int length) {
        if (length < 4 || datagram[2] != 0) {
            return null;
        }
        int type = datagram[3];
        int position = 4;
        InetAddress address;
        try {
            if (type == 1 || type == 4) {
                int size = type == 1 ? 4 : 16;
                if (position + size + 2 > length) {
                    return null;
                }
                byte[] raw = new byte[size];
                System.arraycopy(datagram, position, raw, 0, size);
                address = InetAddress.getByAddress(raw);
                position += size;
            } else if (type == 3) {
                int size = datagram[position] & 255;
                if (position + 1 + size + 2 > length) {
                    return null;
                }
                address = InetAddress.getByName(new String(datagram, position + 1, size, java.nio.charset.StandardCharsets.US_ASCII));
                position += 1 + size;
            } else {
                return null;
            }
        } catch (UnknownHostException e) {
            return null;
        }
        int port = ((datagram[position] & 255) << 8) | (datagram[position + 1] & 255);
        return new SocksUdpHeader(new InetSocketAddress(address, port), position + 2);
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
