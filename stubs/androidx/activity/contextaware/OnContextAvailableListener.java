// Stand-in for androidx.activity's OnContextAvailableListener (served only as AAR).
package androidx.activity.contextaware;

import android.content.Context;

public interface OnContextAvailableListener {
    void onContextAvailable(Context context);
}
