package console;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The host's socket protection of a VPN: protect(DatagramSocket) reads the socket's platform
 * descriptor, which the JVM's sockets lack, so here it does what Robolectric's protect(Socket)
 * does. Robolectric's prepare stays.
 */
@Implements(VpnService.class)
public class VpnSockets extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
