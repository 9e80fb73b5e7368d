package app.tunnel;

import android.content.DialogInterface;
import android.widget.Button;

import net.dalvanix.filter.databinding.DialogPinBinding;

import androidx.appcompat.app.AlertDialog;

import net.dalvanix.filter.MainActivity;

/**
 * Wires the PIN dialog's buttons once the dialog is shown.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog tunnelDialog;
    public final DialogPinBinding target;
    public final MainActivity activity;
    public final DisableMode state;
    public final Enrollment session;
    public DialogShowListener(AlertDialog tunnelDialog, DialogPinBinding target, MainActivity activity, DisableMode state, Enrollment session) { this.tunnelDialog = tunnelDialog; this.target = target; this.activity = activity; this.state = state; this.session = session; }
    /**
     * Only the positive button gets a handler here. The negative button is just passed on to
     * ClickHandler. Both come from the panel of the dialog being shown.
     */
    @Override public final void onShow(DialogInterface d) { Button positiveButton = this.tunnelDialog.getButton(DialogInterface.BUTTON_POSITIVE); Button negativeButton = this.tunnelDialog.getButton(DialogInterface.BUTTON_NEGATIVE); positiveButton.setOnClickListener(new ClickHandler(target, activity, positiveButton, negativeButton, tunnelDialog, state, session)); }
}
