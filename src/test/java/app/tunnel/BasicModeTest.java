/*
 * Starts FilterVpnService under Robolectric with the TunDevice and VpnSockets shadows and enters
 * basic mode through the application's TunnelManager. It then speaks SOCKS5 to the relay's
 * loopback ServerSocket, which it takes from FilterVpnService.instance. The DNS stub's HTTP port
 * is put in filter.doh.url, so the relay's DNS answers come from the stub's zone. The tests cover
 * DNS over a TCP CONNECT, CONNECT pass-through and refusals, and UDP ASSOCIATE. Another test
 * checks that the Watchdog leaves basic mode once a WireGuard peer completes a handshake. tearDown
 * destroys the service and stops the stub.
 */
package app.tunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.VpnService;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.wireguard.android.backend.Tunnel;

import console.TunDevice;
import console.VpnSockets;
import local.DnsStub;
import local.PortalStub;
import local.WireGuardPeerStub;
import net.dalvanix.filter.FilterApp;
import net.dalvanix.filter.FilterVpnService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

/** Basic mode as TunnelManager enters it: the SOCKS5 relay on loopback and its DNS answers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunDevice.class, VpnSockets.class})
public class BasicModeTest {
    // Destination that, paired with port 53, the relay answers itself as DNS over both TCP and
    // UDP; LOOPBACK serves as an ordinary destination.
    private static final byte[] DNS = {10, 111, 0, 2};
    private static final byte[] LOOPBACK = {127, 0, 0, 1};

    private DnsStub stub;
    private ServiceController<FilterVpnService> service;
    private int port;
    private ServerSocket relay;

    @Before
    public void setUp() throws Exception {
        stub = new DnsStub(Collections.singletonMap("portal.test", "10.1.2.3"));
        stub.start(0, 0);
        System.setProperty("filter.doh.url", "http://127.0.0.1:" + stub.http.getAddress().getPort() + "/dns-query");
        // The system creates the service that startBasic asks for.
        service = Robolectric.buildService(FilterVpnService.class).create();
        ((FilterApp) RuntimeEnvironment.getApplication()).getTunnelManager().enterBasic();
        // The relay's listening socket comes from the running service; client() connects to its
        // port, and the first test checks that the socket is closed once basic mode ends.
        relay = (ServerSocket) FilterVpnService.instance.relay.serverSocket;
        port = relay.getLocalPort();
    }

    @After
    public void tearDown() {
        service.destroy();
        stub.stop();
        System.clearProperty("filter.doh.url");
    }

    /** Greets the relay and sends one request; returns the 10-byte reply. */
    private static byte[] request(Socket socket, int command, byte[] address, int port) throws IOException {
        // Five seconds bounds every read, so a relay that never replies fails the test instead of
        // hanging it.
        socket.setSoTimeout(5000);
        // Greeting and request go out in one write: version 5, one method, method 0 (no
        // authentication), then version 5, the command, a reserved zero, address type 1 (IPv4),
        // four address bytes and the port big-endian.
        socket.getOutputStream().write(new byte[]{5, 1, 0, 5, (byte) command, 0, 1,
                address[0], address[1], address[2], address[3], (byte) (port >> 8), (byte) port});
        // Twelve bytes: the 2-byte method choice, whose second byte must be 0, then a 10-byte IPv4
        // reply; in the returned copy, index 1 is the reply code and indexes 8-9 the bound port.
        byte[] reply = new byte[12];
        new DataInputStream(socket.getInputStream()).readFully(reply);
        assertEquals(0, reply[1]);
        return Arrays.copyOfRange(reply, 2, 12);
    }

    private Socket client() throws IOException {
        return new Socket(InetAddress.getLoopbackAddress(), port);
    }

    @Test
    public void dnsOverTheRelayIsAnsweredUntilBasicModeEnds() throws Exception {
        assertTrue(FilterVpnService.basicActive);
        try (Socket socket = client()) {
            // Code 0 means the CONNECT to the DNS address succeeded; from then on the stream
            // carries DNS over TCP, each message preceded by a two-byte length.
            assertEquals(0, request(socket, 1, DNS, 53)[1]);
            byte[] query = BasicDnsTest.query(0x4242, "portal.test", 1);
            OutputStream out = socket.getOutputStream();
            // The length is written as a zero high byte and one low byte, which holds for this
            // query because it is under 256 bytes.
            out.write(new byte[]{0, (byte) query.length});
            out.write(query);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] answer = new byte[in.readUnsignedShort()];
            in.readFully(answer);
            // Both id bytes are 0x42, so the reply carries the query id 0x4242; the final 3 is the
            // last octet of 10.1.2.3.
            assertEquals(0x42, answer[0]);
            assertEquals(0x42, answer[1]);
            assertEquals(3, answer[answer.length - 1]);
        }
        ((FilterApp) RuntimeEnvironment.getApplication()).getTunnelManager().down();
        assertFalse(FilterVpnService.basicActive);
        assertTrue(relay.isClosed());
    }

    @Test
    public void theWatchdogLeavesBasicModeWhenThePeerAnswers() throws Exception {
        // The portal hands out the peer stub's loopback endpoint and public key, so the enrollment
        // below yields a WireGuard config that reaches this peer.
        WireGuardPeerStub peer = new WireGuardPeerStub(0).start();
        PortalStub portal = new PortalStub();
        portal.wgEndpoint = "127.0.0.1:" + peer.socket.getLocalPort();
        portal.serverPublicKey = peer.publicKey;
        portal.start(0);
        try {
            portal.codes.put("code1", "Dana");
            FilterApp app = (FilterApp) RuntimeEnvironment.getApplication();
            app.getEnrollmentStore().save(new EnrollClient().enroll(new EnrollLink(portal.baseUrl, "code1"), null));
            // A null prepare result lets the service start without asking for consent.
            ShadowVpnService.setPrepareResult(null);
            Watchdog watchdog = (Watchdog) app.watchdog.getValue();
            // The connectivity broadcast wakes the watchdog; the loop runs the main looper and
            // sleeps 50 ms, up to 100 times (about five seconds), until the phase reaches RESTART.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            for (int i = 0; i < 100 && watchdog.phase != ConnectionPhase.RESTART; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50L);
            }
            assertEquals(ConnectionPhase.RESTART, watchdog.phase);
            assertFalse(FilterVpnService.basicActive);
            // One handshake at the peer and a tunnel in state UP show the switch from basic mode
            // to WireGuard.
            assertEquals(1, peer.handshakes);
            assertEquals(Tunnel.State.UP, app.getTunnelManager().state());
        } finally {
            portal.stop();
            peer.socket.close();
        }
    }

    @Test
    public void connectPassesBlocksDnsOverTlsAndRefusesOtherCommands() throws Exception {
        // The relay must connect to this loopback server and pass "ping" through unchanged in the
        // client-to-server direction.
        try (ServerSocket upstream = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); Socket socket = client()) {
            assertEquals(0, request(socket, 1, LOOPBACK, upstream.getLocalPort())[1]);
            try (Socket accepted = upstream.accept()) {
                socket.getOutputStream().write("ping".getBytes());
                byte[] got = new byte[4];
                new DataInputStream(accepted.getInputStream()).readFully(got);
                assertArrayEquals("ping".getBytes(), got);
            }
        }
        int closedPort;
        // Binding a server and then closing it yields a port with nothing listening, so the
        // CONNECT below gets code 5 (connection refused).
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = gone.getLocalPort();
        }
        try (Socket socket = client()) {
            assertEquals(5, request(socket, 1, LOOPBACK, closedPort)[1]);
        }
        try (Socket socket = client()) {
            // CONNECT to port 853 gets code 2 (not allowed by ruleset), though the address is the
            // same reachable loopback.
            assertEquals(2, request(socket, 1, LOOPBACK, 853)[1]);
        }
        try (Socket socket = client()) {
            // Command 2 (BIND) gets code 7 (command not supported).
            assertEquals(7, request(socket, 2, LOOPBACK, 80)[1]);
        }
    }

    @Test
    public void udpAssociateAnswersDnsAndRelaysOtherDatagrams() throws Exception {
        try (Socket socket = client(); DatagramSocket udp = new DatagramSocket(); DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // UDP ASSOCIATE with an all-zero address and port; bytes 8-9 of the reply give the
            // relay's UDP port.
            byte[] reply = request(socket, 3, new byte[4], 0);
            assertEquals(0, reply[1]);
            int relayPort = ((reply[8] & 255) << 8) | (reply[9] & 255);
            udp.setSoTimeout(5000);
            echo.setSoTimeout(5000);
            byte[] query = BasicDnsTest.query(0x5151, "portal.test", 1);
            byte[] answer = exchange(udp, relayPort, DNS, 53, query);
            // The reply holds the 10-byte SOCKS UDP header, the query echoed back with its
            // question, and a 16-byte A record ending in octet 3.
            assertEquals(10 + query.length + 16, answer.length);
            assertEquals(3, answer[answer.length - 1]);

            DatagramPacket sent = new DatagramPacket(new byte[64], 64);
            // One-shot echo server: receives a single datagram and sends its payload back to the
            // sender, which here is the relay.
            new Thread(() -> {
                try {
                    echo.receive(sent);
                    echo.send(new DatagramPacket(sent.getData(), sent.getLength(), sent.getSocketAddress()));
                } catch (IOException ignored) {
                }
            }).start();
            byte[] echoed = exchange(udp, relayPort, LOOPBACK, echo.getLocalPort(), "hi".getBytes());
            assertArrayEquals(new byte[]{0, 0, 0, 1, 127, 0, 0, 1, (byte) (echo.getLocalPort() >> 8), (byte) echo.getLocalPort(), 'h', 'i'}, echoed);
        }
    }

    /** Sends data to address:port through the UDP relay; returns the reply datagram, header included. */
    private static byte[] exchange(DatagramSocket udp, int relayPort, byte[] address, int port, byte[] data) throws IOException {
        // A 10-byte SOCKS5 UDP header (two reserved zeros, fragment 0, address type 1, IPv4
        // address, port big-endian) followed by the payload.
        byte[] datagram = new byte[10 + data.length];
        System.arraycopy(new byte[]{0, 0, 0, 1, address[0], address[1], address[2], address[3], (byte) (port >> 8), (byte) port}, 0, datagram, 0, 10);
        System.arraycopy(data, 0, datagram, 10, data.length);
        udp.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), relayPort));
        // A 512-byte buffer, so any longer reply would come back truncated.
        DatagramPacket in = new DatagramPacket(new byte[512], 512);
        udp.receive(in);
        return Arrays.copyOf(in.getData(), in.getLength());
    }
}
