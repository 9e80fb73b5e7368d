/*
 * Defines two exit actions. Each pairs label, description and PIN-hint string resources with a
 * short command word.
 */
package app.tunnel;

import net.dalvanix.filter.R;

public enum DisableMode implements ExitAction {
  DISABLE(R.string.action_disable, R.string.action_disable_desc, "off", R.string.pin_hint_disable),
  FORGET(R.string.action_forget, R.string.action_forget_desc, "remove", R.string.pin_hint_forget);

  public final int descRes;
  public final String command;
  public final int hintRes;

  public final int labelRes;

  DisableMode(int labelRes, int descRes, String command, int hintRes) {
    this.labelRes = labelRes;
    this.descRes = descRes;
    this.command = command;
    this.hintRes = hintRes;
  }

}
