/*
 * Names four probe stages as plain constants with no data or behavior.
 */
package app.tunnel;

public enum ProbeStage {
  NONE,
  ENTER,
  PROBE,
  EXIT_POLICY;

  private ProbeStage() {
  }
}
