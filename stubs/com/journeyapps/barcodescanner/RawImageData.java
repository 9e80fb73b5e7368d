// Stand-in for zxing-android-embedded's RawImageData (served only as AAR): a = the bytes,
// b = width, c = height (members as the merged branch names them).
package com.journeyapps.barcodescanner;

public class RawImageData {
    public final byte[] a;
    public final int b;
    public final int c;

    public RawImageData(byte[] data, int width, int height) {
        this.a = data;
        this.b = width;
        this.c = height;
    }
}
