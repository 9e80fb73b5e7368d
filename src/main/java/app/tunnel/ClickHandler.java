/*
 * Handles two click paths through one set of loosely typed fields, whose meaning depends on the
 * constructor used. The kind-0 path, built from GuardService views, swaps the visible buttons for
 * a code-entry row, pins the root layout's content to the top and focuses the code field. The
 * kind-1 path, built for a PIN dialog in MainActivity, checks the entered code and works out a
 * pause length. It then locks the dialog and launches EnrollResultJob in the activity's lifecycle
 * scope.
 */
package app.tunnel;

import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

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
import net.dalvanix.filter.R;

public final class ClickHandler implements View.OnClickListener {
    /**
     * activity, dialog, input and payload change type with kind. For kind 0 they hold the third
     * button, a Ref to the root layout, the code EditText and the GuardService. For kind 1 they
     * hold the MainActivity, the AlertDialog, the DisableMode and the Enrollment.
     */
    public final KeyEvent.Callback activity;
    public final Button btnSecond;
    public final Button btnUnlock;
    public final Object dialog;
    public final Object input;
    public final int kind;
    public final Object payload;
    public final Object target;

    public ClickHandler(LinearLayout codeRow, Button unlock, Button askTime, Button askApp, Ref.ObjectRef rootRef, EditText codeInput, GuardService guardService) {
        this.kind = 0;
        this.target = codeRow;
        this.btnUnlock = unlock;
        this.btnSecond = askTime;
        this.activity = askApp;
        this.dialog = rootRef;
        this.input = codeInput;
        this.payload = guardService;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                LinearLayout linearLayout = (LinearLayout) target;
                // The input row is shown and all three buttons are hidden.
                linearLayout.setVisibility(View.VISIBLE);
                this.btnUnlock.setVisibility(View.GONE);
                this.btnSecond.setVisibility(View.GONE);
                ((Button) activity).setVisibility(View.GONE);
                Ref.ObjectRef holder = (Ref.ObjectRef) dialog;
                Object obj = holder.element;
                // root must be assigned through the Ref before this click. If it is still null,
                // the Kotlin uninitialized-property exception for "root" is thrown after the
                // buttons are already hidden.
                if (obj == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("root");
                    throw null;
                }
                ((LinearLayout) obj).setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                EditText editText = (EditText) input;
                editText.requestFocus();
                // ConstraintTask kind 9 is posted rather than run, so it executes on the UI thread
                // after this click returns and after the focus request.
                editText.post(new ConstraintTask((GuardService) payload, 9, editText));
                break;
            default:
                DialogPinBinding pinBinding = (DialogPinBinding) target;
                Editable txt = pinBinding.editPin.getText();
                String code = txt != null ? txt.toString() : null;
                if (code == null) {
                    code = "";
                }
                boolean isCode = MainActivity.isCodeMode(pinBinding);
                DisableMode mode = (DisableMode) input;
                int pauseMinutes = 0;
                // Only DISABLE reads the duration group: pause_30, pause_60 and pause_180 give 30,
                // 60 and 180 minutes. Any other checked id, none checked, or another mode leaves
                // 0.
                if (mode == DisableMode.DISABLE) {
                    RadioGroup radioGroup = pinBinding.durationGroup;
                    int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
                    if (checkedRadioButtonId == R.id.pause_30) {
                        pauseMinutes = 30;
                    } else if (checkedRadioButtonId == R.id.pause_60) {
                        pauseMinutes = 60;
                    } else if (checkedRadioButtonId == R.id.pause_180) {
                        pauseMinutes = 180;
                    }
                }
                // When the code is blank, only the error is shown. Buttons and dialog stay
                // interactive so the user can retry.
                if (kotlin.text.StringsKt.isBlank(code)) {
                    pinBinding.pinLayout.setError(((MainActivity) activity).getString(R.string.pin_empty));
                    break;
                } else {
                    // Both buttons are disabled and the dialog made non-cancelable before the job
                    // launches, so this dialog cannot submit the same code again while it runs.
                    this.btnUnlock.setEnabled(false);
                    this.btnSecond.setEnabled(false);
                    ((AlertDialog) dialog).setCancelable(false);
                    ((MainActivity) activity).linkPending = ((MainActivity) activity).getAppInstance().getEnrollmentStore().current();
                    pinBinding.pinLayout.setError(null);
                    pinBinding.hintText.setText(R.string.pin_checking);
                    // The job runs in the activity's lifecycleScope, so it is cancelled if the
                    // activity is destroyed. It receives the untrimmed code, the pause minutes and
                    // the enrollment passed at construction.
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope((MainActivity) activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new EnrollResultJob((AlertDialog) dialog, mode, (MainActivity) activity, this.btnUnlock, this.btnSecond, pinBinding, isCode, (Enrollment) payload, code, pauseMinutes, null));
                    break;
                }
        }
    }

    public ClickHandler(DialogPinBinding pinBinding, MainActivity mainActivity, Button button, Button button2, AlertDialog dialog, DisableMode disableMode, Enrollment enrollment) {
        this.kind = 1;
        this.target = pinBinding;
        this.btnUnlock = button;
        this.btnSecond = button2;
        this.activity = mainActivity;
        this.dialog = dialog;
        this.input = disableMode;
        this.payload = enrollment;
    }
}
