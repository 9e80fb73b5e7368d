// Stand-in for zxing-android-embedded's ScanOptions (served only as AAR): the formats wanted and
// the extras that go on the scan intent.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ScanOptions {
    private final Map<String, Object> moreExtras = new HashMap<>();
    private Collection<String> desiredBarcodeFormats;

    public final Map<String, ?> getMoreExtras() {
        return moreExtras;
    }

    public final ScanOptions setDesiredBarcodeFormats(Collection<String> formats) {
        this.desiredBarcodeFormats = formats;
        return this;
    }

    /** The intent that opens CaptureActivity with these options. */
    public Intent createScanIntent(Context context) {
        Intent intent = new Intent(context, CaptureActivity.class);
        intent.setAction("com.google.zxing.client.android.SCAN");
        if (desiredBarcodeFormats != null) {
            intent.putExtra("SCAN_FORMATS", String.join(",", new ArrayList<>(desiredBarcodeFormats)));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (Map.Entry<String, Object> entry : moreExtras.entrySet()) {
            // The app puts a String and Booleans.
            if (entry.getValue() instanceof Boolean) {
                intent.putExtra(entry.getKey(), (Boolean) entry.getValue());
            } else {
                intent.putExtra(entry.getKey(), (String) entry.getValue());
            }
        }
        return intent;
    }
}
