// Stand-in for zxing-android-embedded's SourceData (served only as AAR): a = the raw image,
// b = the image format, c = the rotation in degrees (members as the merged branch names them).
package com.journeyapps.barcodescanner;

public class SourceData {
    public final RawImageData a;
    public final int b;
    public final int c;

    public SourceData(RawImageData data, int imageFormat, int rotation) {
        this.a = data;
        this.b = imageFormat;
        this.c = rotation;
    }
}
