package app.tunnel;

/** DisableMode as ActionRunner names it: the PIN dialog's action, DISABLE or FORGET. */
public interface ExitAction {
    DisableMode DISABLE = DisableMode.DISABLE;
    DisableMode FORGET = DisableMode.FORGET;
}
