// Stand-in for zxing-android-embedded's CaptureManager (served only as AAR), with the members the
// merged branches (ConstraintTask kind 4, DialogClickListener default) name: a = the activity,
// d = whether the frame image is saved, a() = close. No scanning happens here.
package com.journeyapps.barcodescanner;

public class CaptureManager {
    public final CaptureActivity a;
    public boolean d;

    public CaptureManager(CaptureActivity activity) {
        this.a = activity;
    }

    /** Closes the scanner activity. */
    public void a() {
        a.finish();
    }

    /** The barcode callback of a CaptureManager; c is the manager it belongs to. */
    public static final class Callback {
        public final Object c;

        public Callback(CaptureManager manager) {
            this.c = manager;
        }
    }
}
