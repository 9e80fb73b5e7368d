// Stand-in for zxing-android-embedded's BarcodeResult (served only as AAR): a = the decoded
// result, b = the preview frame it came from (members as the merged branch names them).
package com.journeyapps.barcodescanner;

import com.google.zxing.Result;

public class BarcodeResult {
    public final Result a;
    public final SourceData b;

    public BarcodeResult(Result result, SourceData sourceData) {
        this.a = result;
        this.b = sourceData;
    }
}
