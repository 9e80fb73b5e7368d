/*
 * Receives tunnel state changes for the tunnel named safefilter and relays each one to the
 * manager's listeners. For a non-TOGGLE state, outside a switch and with an enrollment stored, it
 * also runs ConstraintTask on a new thread.
 */
package app.tunnel;

import android.util.Log;

import com.wireguard.android.backend.Tunnel;
import app.constraints.ConstraintTask;

import java.util.ArrayList;

public final class TunnelStateListener implements Tunnel {
  public final TunnelManager manager;

  public TunnelStateListener(TunnelManager tunnelManager) {
    this.manager = tunnelManager;
  }

  @Override
  public final String getName() {
    return "safefilter";
  }

  @Override
  public final void onStateChange(Tunnel.State newState) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(newState, "newState");
    Log.i("TunnelManager", "state=" + newState);
    // Listeners run first, on the calling thread, so they see every state, TOGGLE included.
    for (kotlin.jvm.functions.Function1 action : (ArrayList<kotlin.jvm.functions.Function1>) (ArrayList) this.manager.getStateListeners()) {
      action.invoke(newState);
    }
    if (newState == Tunnel.State.TOGGLE) {
      return;
    }
    if (this.manager.getSwitching()) {
      return;
    }
    Enrollment enr = this.manager.getFilterApp().getEnrollmentStore().current();
    if (enr == null) {
      return;
    }
    new Thread(new ConstraintTask(this, enr, newState)).start();
  }
}
