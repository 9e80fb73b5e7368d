/*
 * Stand-in for the upstream DNS servers of basic mode (the DNS-over-HTTPS resolver and the plain
 * UDP bootstrap servers), which can't be reached here. It answers A queries from a small zone file
 * ("name address" a line) and NXDOMAIN for any other name; other types get an empty answer.
 * Run: java -cp <classes> local.DnsStub ZONE_FILE UDP_PORT HTTP_PORT  (binds 127.0.0.1 only).
 */
package local;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DnsStub {
    public final Map<String, byte[]> zone = new HashMap<>();
    public DatagramSocket udp;
    public HttpServer http;

    public DnsStub(Map<String, String> names) throws IOException {
        for (Map.Entry<String, String> e : names.entrySet()) {
            zone.put(e.getKey().toLowerCase(Locale.ROOT), InetAddress.getByName(e.getValue()).getAddress());
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> names = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 2 && !f[0].startsWith("#")) {
                names.put(f[0], f[1]);
            }
        }
        DnsStub stub = new DnsStub(names);
        stub.start(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        System.out.println("dns stub: udp 127.0.0.1:" + stub.udp.getLocalPort() + ", doh http://127.0.0.1:"
                + stub.http.getAddress().getPort() + "/dns-query");
    }

    /** Starts both servers on loopback; port 0 picks a free one. */
    public void start(int udpPort, int httpPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[1500];
            while (!udp.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    udp.receive(p);
                    byte[] q = java.util.Arrays.copyOf(p.getData(), p.getLength());
                    byte[] a = answer(q);
                    if (a != null) {
                        udp.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "dns-stub-udp");
        t.setDaemon(true);
        t.start();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/dns-query", ex -> {
            byte[] q;
            if ("POST".equals(ex.getRequestMethod())) {
                q = ex.getRequestBody().readAllBytes();
            } else {
                String query = ex.getRequestURI().getQuery();
                String dns = query != null && query.startsWith("dns=") ? query.substring(4) : "";
                q = java.util.Base64.getUrlDecoder().decode(dns);
            }
            byte[] a = answer(q);
            ex.getResponseHeaders().add("Content-Type", "application/dns-message");
            if (a == null) {
                ex.sendResponseHeaders(400, -1);
            } else {
                ex.sendResponseHeaders(200, a.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(a);
                }
            }
            ex.close();
        });
        http.start();
    }

    public void stop() {
        udp.close();
        http.stop(0);
    }

    /** The reply to one wire-format query, or null for a message too short to be one. */
    public byte[] answer(byte[] q) {
        if (q.length < 12) {
            return null;
        }
        int pos = 12;
        StringBuilder name = new StringBuilder();
        while (pos < q.length && q[pos] != 0) {
            int len = q[pos] & 0xff;
            if (name.length() > 0) {
                name.append('.');
            }
            name.append(new String(q, pos + 1, Math.min(len, q.length - pos - 1), StandardCharsets.US_ASCII));
            pos += len + 1;
        }
        int questionEnd = pos + 5;
        if (questionEnd > q.length) {
            return null;
        }
        int qtype = ((q[pos + 1] & 0xff) << 8) | (q[pos + 2] & 0xff);
        byte[] address = zone.get(name.toString().toLowerCase(Locale.ROOT));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(q[0]);
        out.write(q[1]);
        // The first flag byte always sets RD, whatever the query asked, where a real server copies
        // RD from the query; the second sets RA, with RCODE 3 for a name outside the zone.
        out.write(0x81);
        out.write(address == null ? 0x83 : 0x80);
        out.write(0);
        out.write(1);
        boolean answers = address != null && qtype == 1;
        out.write(0);
        out.write(answers ? 1 : 0);
        // Authority and additional counts are zero, so an NXDOMAIN here carries no SOA record and
        // an EDNS query gets no OPT record back.
        out.write(new byte[4], 0, 4);
        out.write(q, 12, questionEnd - 12);
        if (answers) {
            // Each A answer has a fixed 60-second TTL.
            out.write(new byte[]{(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4}, 0, 12);
            out.write(address, 0, 4);
        }
        return out.toByteArray();
    }
}
