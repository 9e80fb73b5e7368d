// Stand-in for zxing-android-embedded's ScanIntentResult (served only as AAR): what the scanner
// activity returned (contents null when cancelled).
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.content.Intent;

public final class ScanIntentResult {
    private final String contents;

    ScanIntentResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }

    /** RESULT_OK carries SCAN_RESULT; anything else is a cancelled scan. */
    public static ScanIntentResult parseActivityResult(int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return new ScanIntentResult(intent.getStringExtra("SCAN_RESULT"));
        }
        return new ScanIntentResult(null);
    }
}
