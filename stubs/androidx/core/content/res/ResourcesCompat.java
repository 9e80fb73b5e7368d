// Stand-in for androidx.core's ResourcesCompat (served only as AAR), named by ConstraintTask kind 1
// (a merged branch): FontCallback.h = onFontRetrieved. No behaviour.
package androidx.core.content.res;

import android.graphics.Typeface;

public final class ResourcesCompat {
    private ResourcesCompat() {
    }

    public abstract static class FontCallback {
        public void h(Typeface typeface) {
        }
    }
}
