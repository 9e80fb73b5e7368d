// Stand-in for androidx.activity's ActivityResultCallback (served only as AAR).
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
