/*
 * Names four UI screens as plain constants with no data or behavior.
 */
package app.tunnel;

public enum UiScreen {
  WIZARD,
  SETUP,
  PANEL,
  WEB;

  UiScreen() {
  }
}
