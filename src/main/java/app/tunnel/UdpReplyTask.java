package app.tunnel;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The upstream-to-client half of a SOCKS5 UDP association: each datagram that arrives on the
 * upstream socket goes back to the client (the last address seen in peer) with the SOCKS UDP
 * header of its source. Ends when a socket is closed.
 */
public final class UdpReplyTask implements Runnable {
    public final DatagramSocket upstreamSocket;
    public final Socks5Server server;
    public final AtomicReference peer;
    public final DatagramSocket localSocket;

    public UdpReplyTask(DatagramSocket upstreamSocket, Socks5Server server, AtomicReference peer, DatagramSocket localSocket) {
        this.upstreamSocket = upstreamSocket;
        this.server = server;
        this.peer = peer;
        this.localSocket = localSocket;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[65535];
        try {
            while (!upstreamSocket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                upstreamSocket.receive(packet);
                SocketAddress client = (SocketAddress) peer.get();
                // Nothing has come from the client yet, so there is no one to answer.
                if (client == null) {
                    continue;
                }
                InetSocketAddress source = (InetSocketAddress) packet.getSocketAddress();
                byte[] wrapped = SocksUdpHeader.wrap(source, packet.getData(), packet.getLength());
                localSocket.send(new DatagramPacket(wrapped, wrapped.length, client));
            }
        } catch (Exception e) {
            // A closed socket ends the association.
        }
    }
}
