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
    public static final String QR_CODE = "QR_CODE";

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
            Object value = entry.getValue();
            if (value instanceof Integer) {
                intent.putExtra(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(entry.getKey(), (Long) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(entry.getKey(), (Boolean) value);
            } else if (value instanceof Double) {
                intent.putExtra(entry.getKey(), (Double) value);
            } else if (value instanceof Float) {
                intent.putExtra(entry.getKey(), (Float) value);
            } else if (value != null) {
                intent.putExtra(entry.getKey(), value.toString());
            }
        }
        return intent;
    }
}
