// Stand-in for zxing-android-embedded's ScanIntentResult (served only as AAR): what the scanner
// activity returned (contents null when cancelled).
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.content.Intent;

public final class ScanIntentResult {
    private final String contents;
    private final String formatName;
    private final Intent originalIntent;

    ScanIntentResult(String contents, String formatName, Intent originalIntent) {
        this.contents = contents;
        this.formatName = formatName;
        this.originalIntent = originalIntent;
    }

    public String getContents() {
        return contents;
    }

    public String getFormatName() {
        return formatName;
    }

    public Intent getOriginalIntent() {
        return originalIntent;
    }

    /** RESULT_OK carries SCAN_RESULT and SCAN_RESULT_FORMAT; anything else is a cancelled scan. */
    public static ScanIntentResult parseActivityResult(int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return new ScanIntentResult(intent.getStringExtra("SCAN_RESULT"), intent.getStringExtra("SCAN_RESULT_FORMAT"), intent);
        }
        return new ScanIntentResult(null, null, intent);
    }
}
