package app.tunnel;

import android.net.VpnService;

import java.net.DatagramSocket;
import java.net.Socket;

import net.dalvanix.filter.FilterVpnService;

/**
 * Kind 0 takes a Socket, a DatagramSocket or an int file descriptor. Kind 1 takes a Socket, and
 * any other kind takes a DatagramSocket.
 */
public final class ProtectSocketAction implements kotlin.jvm.functions.Function1 {
  public final int kind;
  public final FilterVpnService service;

  public ProtectSocketAction(FilterVpnService filterVpnService, int kind) {
    this.kind = kind;
    this.service = filterVpnService;
  }

  @Override
  public final Object invoke(Object o) {
    switch (this.kind) {
      case 0: {
        Object s = o;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(s, "s");
        if (s instanceof  Socket) {
          return service.protect((Socket)s);
        }
        if (s instanceof DatagramSocket) {
          return service.protect((DatagramSocket)s);
        }
        if (s instanceof Integer) {
          return service.protect(((Number)s).intValue());
        }
        // Any other type is left unprotected and reports false.
        return false;
      }
      case 1: {
        Socket socket = (Socket) o;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(socket, "it");
        return this.service.protect(socket);
      }
      default: {
        DatagramSocket socket = (DatagramSocket) o;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(socket, "it");
        VpnService service = this.service;
        // This is the only branch that returns false instead of calling protect when service is
        // null.
        return service != null ? service.protect(socket) : false;
      }
    }
  }
}
