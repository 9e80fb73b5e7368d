// Stand-in for Material's TextInputLayout (served only as AAR): a vertical LinearLayout holding
// the field, with the error text shown in a TextView below it.
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputLayout extends LinearLayout {
    private TextView errorView;
    private CharSequence error;

    public TextInputLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public TextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    /** Shows the error under the field, or hides it when null or empty. */
    public void setError(CharSequence error) {
        this.error = error;
        boolean shown = error != null && error.length() > 0;
        if (shown && errorView == null) {
            errorView = new TextView(getContext());
            errorView.setTextColor(0xFFB00020);
            addView(errorView);
        }
        if (errorView != null) {
            errorView.setText(shown ? error : null);
            errorView.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    public CharSequence getError() {
        return error;
    }
}
