package app.tunnel;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.constraints.ConstraintTask;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import net.dalvanix.filter.databinding.DialogPinBinding;
import net.dalvanix.filter.GuardService;
import net.dalvanix.filter.MainActivity;

/**
 * The two constructors fix kind. The shared fields hold different types per kind, and onClick's
 * casts rely on kind matching the constructor used.
 */
public final class ClickHandler implements View.OnClickListener {
    public final KeyEvent.Callback activity;
    public final Button btnSecond;
    public final Button btnUnlock;
    public final Object dialog;
    public final Object input;
    public final int kind;
    public final Object payload;
    public final Object target;

    public ClickHandler(LinearLayout linearLayout, Button button, Button button2, Button button3, Ref.ObjectRef holder, EditText editText, GuardService guardService) {
        this.kind = 0;
        this.target = linearLayout;
        this.btnUnlock = button;
        this.btnSecond = button2;
        this.activity = button3;
        this.dialog = holder;
        this.input = editText;
        this.payload = guardService;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        Object enrollDialog = this.payload;
        Object storage = this.dialog;
        KeyEvent.Callback activity = this.activity;
        Object input = this.input;
        Object customer = this.target;
        switch (this.kind) {
            case 0:
                LinearLayout linearLayout = (LinearLayout) customer;
                // 0 is View.VISIBLE and 8 is View.GONE. The input row is shown and all three
                // buttons are hidden.
                linearLayout.setVisibility(0);
                this.btnUnlock.setVisibility(8);
                this.btnSecond.setVisibility(8);
                ((Button) activity).setVisibility(8);
                Ref.ObjectRef holder = (Ref.ObjectRef) storage;
                Object obj = holder.element;
                // Throws here if root was never set, before the layout changes below take effect.
                if (obj == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("root");
                    throw null;
                }
                ((LinearLayout) obj).setGravity(49);
                EditText editText = (EditText) input;
                editText.requestFocus();
                // Posted rather than run directly, so the task runs on a later pass of the view's
                // message queue, after the focus request.
                editText.post(new ConstraintTask((GuardService) enrollDialog, 9, editText));
                break;
            default:
                DialogPinBinding builder = (DialogPinBinding) customer;
                Editable txt = ((TextInputEditText) builder.codeInput).getText();
                // Missing text is treated as an empty code.
                String string = txt != null ? txt.toString() : null;
                if (string == null) {
                    string = "";
                }
                boolean dnsOnly = MainActivity.isCodeMode(builder);
                DisableMode mode = (DisableMode) input;
                // The duration stays 0 unless the mode is DISABLE and one of the three listed
                // radio buttons is checked. Any other selection also gives 0.
                int i3 = 0;
                if (mode == DisableMode.DISABLE) {
                    RadioGroup radioGroup = (RadioGroup) builder.durationGroup;
                    int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
                    if (checkedRadioButtonId == 2131231047) {
                        i3 = 30;
                    } else if (checkedRadioButtonId == 2131231048) {
                        i3 = 60;
                    } else if (checkedRadioButtonId == 2131231046) {
                        i3 = 180;
                    }
                }
                // When t0 holds for the code, only the error is shown. Buttons and dialog stay
                // interactive so the user can retry.
                if (kotlin.text.StringsKt.isBlank(string)) {
                    ((TextInputLayout) builder.codeLayout).setError(((MainActivity) activity).getString(2131755253));
                    break;
                } else {
                    // Both buttons are disabled and the dialog made non-cancelable before the job
                    // starts, so the request cannot be sent twice or dismissed while pending. The
                    // job receives these views.
                    this.btnUnlock.setEnabled(false);
                    this.btnSecond.setEnabled(false);
                    ((AlertDialog) storage).setCancelable(false);
                    ((MainActivity) activity).linkPending = ((MainActivity) activity).getAppInstance().getEnrollmentStore().current();
                    ((TextInputLayout) builder.codeLayout).setError(null);
                    ((TextView) builder.statusText).setText(2131755249);
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope((MainActivity) activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new EnrollResultJob((AlertDialog) storage, mode, (MainActivity) activity, this.btnUnlock, this.btnSecond, builder, dnsOnly, (Enrollment) enrollDialog, string, i3, null));
                    break;
                }
        }
    }

    public ClickHandler(DialogPinBinding requestBuilder, MainActivity mainActivity, Button button, Button button2, AlertDialog f_2Var, DisableMode disableMode, Enrollment enrollment) {
        this.kind = 1;
        this.target = requestBuilder;
        this.btnUnlock = button;
        this.btnSecond = button2;
        this.activity = mainActivity;
        this.dialog = f_2Var;
        this.input = disableMode;
        this.payload = enrollment;
    }
}
