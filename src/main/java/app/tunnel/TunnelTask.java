/*
 * Runs one Watchdog job chosen by taskId. Id 0 resets the restart and stuck bookkeeping. Ids 1 to
 * 3 update the network state with the current wall time. Any other id, such as the 4 set by the
 * ConstraintReceiver constructor, clears basicUntil and then runs Watchdog.check.
 */
package app.tunnel;

import app.constraints.ConstraintReceiver;

public final class TunnelTask implements Runnable {
  public final Watchdog watchdog;
  public final int taskId;

  public TunnelTask(Watchdog watchdog, int taskId) {
    this.taskId = taskId;
    this.watchdog = watchdog;
  }

  /**
   * The receiver argument is ignored and only selects task 4.
   */
  public TunnelTask(Watchdog watchdog, ConstraintReceiver constraintReceiver) {
    this(watchdog, 4);
  }

  @Override
  public void run() {
    switch (this.taskId) {
      case 0: {
        Watchdog watchdog = this.watchdog;
        watchdog.restartCount = 0;
        watchdog.firstRestartAt = 0L;
        watchdog.stuckReported = false;
        watchdog.stuckActive = false;
        watchdog.basicUntil = 0L;
        return;
      }
      case 1: {
        Watchdog watchdog = this.watchdog;
        try {
          watchdog.updateNetwork(System.currentTimeMillis());
        } catch (Throwable throwable) {
          // Errors from updateNetwork are swallowed here, whereas ids 2 and 3 let them escape run.
          kotlin.ResultKt.createFailure(throwable);
        }
        return;
      }
      case 2:
        this.watchdog.updateNetwork(System.currentTimeMillis());
        return;
      case 3:
        this.watchdog.updateNetwork(System.currentTimeMillis());
        return;
      default: {
        Watchdog watchdog = this.watchdog;
        watchdog.basicUntil = 0L;
        try {
          Watchdog.check(watchdog);
          return;
        } catch (Throwable throwable) {
          kotlin.ResultKt.createFailure(throwable);
          return;
        }
      }
    }
  }
}
