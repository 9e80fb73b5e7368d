/*
 * Radio-group listener that refreshes the PIN dialog's credential form through
 * MainActivity.updateCredentialForm whenever the selection changes. It ignores the checked id, so
 * the form is rebuilt from the binding, activity and disable mode it holds.
 */
package app.tunnel;

import android.widget.RadioGroup;

import net.dalvanix.filter.databinding.DialogPinBinding;

import net.dalvanix.filter.MainActivity;

public final class CredentialTypeListener implements RadioGroup.OnCheckedChangeListener {
    public final DialogPinBinding target;
    public final MainActivity activity;
    public final DisableMode state;
    public CredentialTypeListener(DialogPinBinding target, MainActivity activity, DisableMode state) { this.target = target; this.activity = activity; this.state = state; }
    @Override public final void onCheckedChanged(RadioGroup rg, int id) { MainActivity.updateCredentialForm(target, activity, state); }
}
