/*
 * Stand-in for the WireGuard peer that the Watchdog probes, which can't be reached here. It
 * answers each handshake initiation (type 1, 148 bytes) with a handshake response (type 2, 92
 * bytes) that carries its own sender index and the initiator's index as receiver; it keeps no
 * session and carries no traffic. Run: java -cp <classes> local.WireGuardPeerStub PORT
 */
package local;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;

public final class WireGuardPeerStub {
    public final DatagramSocket socket;
    public volatile int handshakes;

    public WireGuardPeerStub(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public static void main(String[] args) throws IOException {
        WireGuardPeerStub peer = new WireGuardPeerStub(Integer.parseInt(args[0]));
        System.out.println("wireguard peer stub: udp 127.0.0.1:" + peer.socket.getLocalPort());
        peer.serve();
    }

    public WireGuardPeerStub start() {
        Thread t = new Thread(this::serve, "wg-peer-stub");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void serve() {
        SecureRandom random = new SecureRandom();
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                if (p.getLength() != 148 || buf[0] != 1 || buf[1] != 0 || buf[2] != 0 || buf[3] != 0) {
                    continue;
                }
                int initiator = ByteBuffer.wrap(buf, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                ByteBuffer reply = ByteBuffer.allocate(92).order(ByteOrder.LITTLE_ENDIAN);
                reply.put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
                reply.putInt(random.nextInt());
                reply.putInt(initiator);
                byte[] ephemeral = new byte[32];
                random.nextBytes(ephemeral);
                reply.put(ephemeral);
                handshakes++;
                socket.send(new DatagramPacket(reply.array(), 92, p.getSocketAddress()));
            } catch (IOException e) {
                // closed
            }
        }
    }
}
