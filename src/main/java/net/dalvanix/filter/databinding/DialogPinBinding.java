package net.dalvanix.filter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import net.dalvanix.filter.R;

/**
 * The views of the PIN dialog (res/layout/dialog_pin.xml): the parent's password or code
 * (editPin in pinLayout), whether a password or a code is typed (credentialGroup), the pause
 * duration (durationGroup) and the hint and status line (hintText).
 */
public final class DialogPinBinding {
    public final View root;
    public final TextView hintText;
    public final RadioGroup credentialGroup;
    public final TextInputLayout pinLayout;
    public final TextInputEditText editPin;
    public final RadioGroup durationGroup;

    private DialogPinBinding(View root) {
        this.root = root;
        hintText = root.findViewById(R.id.hint_text);
        credentialGroup = root.findViewById(R.id.credential_group);
        pinLayout = root.findViewById(R.id.pin_layout);
        editPin = root.findViewById(R.id.edit_pin);
        durationGroup = root.findViewById(R.id.duration_group);
    }

    public static DialogPinBinding inflate(LayoutInflater inflater) {
        return new DialogPinBinding(inflater.inflate(R.layout.dialog_pin, null, false));
    }
}
