/*
 * Attaches the PIN dialog's confirm handling at show time. It passes the binding, activity,
 * disable mode and enrollment through to a ClickHandler.
 */
package app.tunnel;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import net.dalvanix.filter.MainActivity;
import net.dalvanix.filter.databinding.DialogPinBinding;

/**
 * Wires the PIN dialog's buttons once the dialog is shown.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final DialogPinBinding pinBinding;
    public final MainActivity activity;
    public final DisableMode mode;
    public final Enrollment enrollment;
    public DialogShowListener(AlertDialog dialog, DialogPinBinding pinBinding, MainActivity activity, DisableMode mode, Enrollment enrollment) { this.dialog = dialog; this.pinBinding = pinBinding; this.activity = activity; this.mode = mode; this.enrollment = enrollment; }
    /**
     * AlertDialog buttons can only be fetched once the dialog is shown, which is why this runs in
     * onShow. Only the positive button gets a listener, but ClickHandler also receives the
     * negative button and the dialog so it can act on both.
     */
    @Override public final void onShow(DialogInterface d) { Button positiveButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE); Button negativeButton = this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE); positiveButton.setOnClickListener(new ClickHandler(pinBinding, activity, positiveButton, negativeButton, dialog, mode, enrollment)); }
}
