/*
 * Hands a socket to the service's protect method and returns its boolean result. The kind field
 * decides how the argument is read.
 */
package app.tunnel;

import java.net.DatagramSocket;
import java.net.Socket;

import net.dalvanix.filter.FilterVpnService;

public final class ProtectSocketAction implements kotlin.jvm.functions.Function1 {
  public final int kind;
  public final FilterVpnService service;

  public ProtectSocketAction(FilterVpnService filterVpnService, int kind) {
    this.kind = kind;
    this.service = filterVpnService;
  }

  @Override
  public final Object invoke(Object target) {
    switch (this.kind) {
      case 0: {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(target, "s");
        // Kind 0 accepts a Socket, a DatagramSocket or an Integer descriptor. Any other type
        // returns false without calling the service.
        if (target instanceof  Socket) {
          return service.protect((Socket)target);
        }
        if (target instanceof DatagramSocket) {
          return service.protect((DatagramSocket)target);
        }
        if (target instanceof Integer) {
          return service.protect(((Number)target).intValue());
        }
        return false;
      }
      case 1: {
        // Kind 1 casts directly, so anything but a Socket throws ClassCastException.
        Socket socket = (Socket) target;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(socket, "it");
        return this.service.protect(socket);
      }
      default: {
        DatagramSocket socket = (DatagramSocket) target;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(socket, "it");
        // This kind returns false when there is no service.
        return service != null ? service.protect(socket) : false;
      }
    }
  }
}
