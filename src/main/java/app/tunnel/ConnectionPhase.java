/*
 * Lists five connection phases as plain constants with no data or behavior.
 */
package app.tunnel;

public enum ConnectionPhase {
  NONE,
  FRESH,
  RESTART,
  RESTART_LAN,
  GAVE_UP;

  ConnectionPhase() {
  }
}
