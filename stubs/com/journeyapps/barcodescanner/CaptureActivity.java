// Stand-in for zxing-android-embedded's CaptureActivity (served only as AAR). The camera is a
// device that is not here: this activity shows nothing and scans nothing. What a scan reads comes
// back to the caller as this activity's result (RESULT_OK with the text in SCAN_RESULT), as on a
// phone; on this host the runner or a test delivers that result. Started on its own, it closes as
// a cancelled scan.
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
