package app.tunnel;

import android.content.DialogInterface;
import android.widget.Button;

import ui.RequestBuilder;

import h.e_2;
import h.f_2;

import net.dalvanix.filter.MainActivity;

/**
 * Wires the tunnel dialog's buttons once the dialog is shown.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final f_2 tunnelDialog;
    public final RequestBuilder target;
    public final MainActivity activity;
    public final DisableMode state;
    public final Enrollment session;
    public DialogShowListener(f_2 tunnelDialog, RequestBuilder target, MainActivity activity, DisableMode state, Enrollment session) { this.tunnelDialog = tunnelDialog; this.target = target; this.activity = activity; this.state = state; this.session = session; }
    /**
     * Only the positive button gets a handler here. The negative button is just passed on to
     * ClickHandler. Both come from the panel of the dialog being shown.
     */
    @Override public final void onShow(DialogInterface d) { e_2 tunnelPanel = this.tunnelDialog.h_3; Button positiveButton = tunnelPanel.i; Button negativeButton = tunnelPanel.l; positiveButton.setOnClickListener(new ClickHandler(target, activity, positiveButton, negativeButton, tunnelDialog, state, session)); }
}
