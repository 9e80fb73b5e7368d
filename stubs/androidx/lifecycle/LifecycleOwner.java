// Stand-in for androidx.lifecycle's LifecycleOwner (served only as AAR).
package androidx.lifecycle;

public interface LifecycleOwner {
    Lifecycle getLifecycle();
}
