package app.tunnel;

public enum DisableMode implements ExitAction {
  DISABLE(2131755072, 2131755257, "off", 2131755250),
  FORGET(2131755074, 2131755258, "remove", 2131755251);

  public final int descRes;
  public final String command;
  public final int hintRes;

  public final int labelRes;

  /**
   * The argument order differs from the field order: label, description, command, hint.
   */
  DisableMode(int labelRes, int descRes, String command, int hintRes) {
    this.labelRes = labelRes;
    this.descRes = descRes;
    this.command = command;
    this.hintRes = hintRes;
  }

}
