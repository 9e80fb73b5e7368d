// Stand-in for AppCompat's AlertDialog (served only as AAR): here it is the platform's
// android.app.AlertDialog, so dismiss, setCancelable and getButton are the platform's.
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {
    public AlertDialog(Context context) {
        super(context);
    }
}
