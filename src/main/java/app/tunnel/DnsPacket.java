package app.tunnel;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Reading of DNS messages and SOCKS5 addresses, and the small range helpers the lists use.
 */
public final class DnsPacket {
    private DnsPacket() {
    }

    /** Big-endian 16-bit value at offset. */
    public static int readUnsignedShort(int offset, byte[] data) {
        return ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
    }

    /**
     * Returns the offset just past the name that starts at offset. A compression pointer ends the
     * name after its two bytes. Throws when the name runs past the end of data.
     */
    public static int skipName(int offset, byte[] data) {
        int position = offset;
        while (true) {
            if (position >= data.length) {
                throw new IllegalArgumentException("name past end");
            }
            int len = data[position] & 255;
            if (len == 0) {
                return position + 1;
            }
            if ((len & 0xC0) == 0xC0) {
                if (position + 1 >= data.length) {
                    throw new IllegalArgumentException("name past end");
                }
                return position + 2;
            }
            if ((len & 0xC0) != 0) {
                throw new IllegalArgumentException("bad label");
            }
            position += len + 1;
        }
    }

    /**
     * Parses a standard query with one question: QR clear, opcode 0, QDCOUNT 1, an uncompressed
     * name. Anything else gives null.
     */
    public static ParsedQuery parseQuery(byte[] data) {
        if (data == null || data.length < 12) {
            return null;
        }
        // QR set means a response; opcode other than 0 is not a standard query.
        if ((data[2] & 0x80) != 0 || (data[2] & 0x78) != 0) {
            return null;
        }
        if (readUnsignedShort(4, data) != 1) {
            return null;
        }
        StringBuilder name = new StringBuilder();
        int position = 12;
        while (true) {
            if (position >= data.length) {
                return null;
            }
            int len = data[position] & 255;
            position++;
            if (len == 0) {
                break;
            }
            if ((len & 0xC0) != 0 || position + len > data.length) {
                return null;
            }
            name.append(new String(data, position, len, StandardCharsets.ISO_8859_1)).append('.');
            position += len;
        }
        if (position + 4 > data.length) {
            return null;
        }
        String text = name.length() == 0 ? "." : name.toString();
        int qtype = readUnsignedShort(position, data);
        int qclass = readUnsignedShort(position + 2, data);
        return new ParsedQuery(text, qtype, qclass, position + 4);
    }

    /**
     * True when response answers query: same ID, QR set, and the same question (name compared
     * without case, type and class).
     */
    public static boolean matchesQuery(byte[] response, byte[] query) {
        if (response == null || query == null || response.length < 12 || query.length < 12) {
            return false;
        }
        if (response[0] != query[0] || response[1] != query[1] || (response[2] & 0x80) == 0) {
            return false;
        }
        ParsedQuery asked = parseQuery(query);
        if (asked == null) {
            return false;
        }
        if (readUnsignedShort(4, response) != 1 || response.length < asked.length) {
            return false;
        }
        for (int i = 12; i < asked.length; i++) {
            int a = response[i] & 255;
            int b = query[i] & 255;
            if (a >= 'A' && a <= 'Z') {
                a += 32;
            }
            if (b >= 'A' && b <= 'Z') {
                b += 32;
            }
            if (a != b) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a SOCKS5 address: type 1 (IPv4), 3 (length-prefixed host name) or 4 (IPv6), then a
     * 2-byte port. A host name is resolved here.
     */
    public static InetSocketAddress readAddress(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        if (type == 1 || type == 4) {
            byte[] raw = new byte[type == 1 ? 4 : 16];
            in.readFully(raw);
            InetAddress address = InetAddress.getByAddress(raw);
            return new InetSocketAddress(address, in.readUnsignedShort());
        }
        if (type == 3) {
            byte[] host = new byte[in.readUnsignedByte()];
            in.readFully(host);
            String name = new String(host, StandardCharsets.US_ASCII);
            return new InetSocketAddress(name, in.readUnsignedShort());
        }
        throw new IOException("address type " + type);
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** The range check of a sub-list: 0 <= fromIndex <= toIndex <= size. */
    public static void checkRange(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    public static RequestBody toRequestBody(String content, MediaType type) {
        return RequestBody.create(content, type);
    }
}
