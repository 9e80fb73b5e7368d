/*
 * SocketFactory that binds each socket, then passes it to a ProtectSocketAction, and only then
 * connects, so every connection it makes is protected first. The connecting variants close the
 * socket and rethrow if connect fails. The local-address overloads ignore the requested local
 * address and port and delegate to the plain host/port versions.
 */
package app.tunnel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public final class ProtectedSocketFactory extends SocketFactory {

    public final ProtectSocketAction protector;
    public final Socket createSocket() throws IOException {
        Socket s = new Socket();
        // Binds to an ephemeral local address before protecting. Every variant follows this
        // bind-then-protect order, ahead of any connect.
        s.bind(null);
        // The action's return value is ignored here, whereas Socks5Server logs a failed protect.
        protector.invoke(s);
        return s;
    }

    public final Socket createSocket(String host, int port) throws IOException {
        Socket s = new Socket();
        s.bind(null);
        protector.invoke(s);
        try {
            s.connect(new InetSocketAddress(host, port));
        } catch (IOException e) {
            // Closing on failure keeps a failed connect from leaving a bound socket open.
            s.close();
            throw e;
        }
        return s;
    }

    public final Socket createSocket(InetAddress host, int port) throws IOException {
        Socket s = new Socket();
        s.bind(null);
        protector.invoke(s);
        try {
            s.connect(new InetSocketAddress(host, port));
        } catch (IOException e) {
            s.close();
            throw e;
        }
        return s;
    }

    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return this.createSocket(host, port);
    }

    public final Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
        return this.createSocket(host, port);
    }

    public ProtectedSocketFactory(ProtectSocketAction protector) { this.protector = protector; }
}
