package app.tunnel;

import android.widget.Button;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Ref;
import net.dalvanix.filter.GuardService;
import net.dalvanix.filter.R;

/**
 * Kind 0 shows the outcome of a parent-code check on the lock overlay (on the main thread).
 * Kind 1 is the client-to-upstream half of a SOCKS5 UDP association: DNS datagrams (port 53) go
 * to the relay's DNS handler, all others to their destination through the protected upstream
 * socket.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public BackgroundTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public void run() {
        if (kind == 0) {
            showCodeResult((Button) first, (Ref.ObjectRef) second, (GuardService) third, (TextView) fourth);
        } else {
            relayFromClient((DatagramSocket) first, (Socks5Server) second, (AtomicReference) third, (DatagramSocket) fourth);
        }
    }

    private static void showCodeResult(Button button, Ref.ObjectRef marker, GuardService service, TextView message) {
        Object result = marker.element;
        if (result instanceof CounterOk || result == StateMarker.RECOVERED) {
            // The code released the device: the overlay goes away.
            new GuardServiceTask(service, 0).run();
            return;
        }
        button.setEnabled(true);
        message.setText(result == StateMarker.LOCKED || result == StateMarker.RECOVERY_LOCKED ? R.string.unlock_locked : R.string.unlock_wrong_code);
    }

    private static void relayFromClient(DatagramSocket localSocket, Socks5Server server, AtomicReference peer, DatagramSocket upstreamSocket) {
        byte[] buffer = new byte[65535];
        try {
            while (!localSocket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                localSocket.receive(packet);
                // Replies from upstream go to the last client address seen.
                peer.set(packet.getSocketAddress());
                SocksUdpHeader header = SocksUdpHeader.parse(packet.getData(), packet.getLength());
                if (header == null) {
                    continue;
                }
                byte[] data = Arrays.copyOfRange(packet.getData(), header.offset, packet.getLength());
                if (header.address.getPort() == 53) {
                    ((ExecutorService) server.dnsExecutor).execute(new TaskRunnable(server, data, header, localSocket, packet.getSocketAddress(), 3));
                } else {
                    upstreamSocket.send(new DatagramPacket(data, data.length, header.address));
                }
            }
        } catch (Exception e) {
            // A closed socket ends the association.
        }
    }
}
