// Stand-in for AppCompat's AppCompatDelegateImpl (served only as AAR), named by ConstraintReceiver
// kind 1 (a merged branch): AutoNightModeManager.j = onChange. No behaviour.
package androidx.appcompat.app;

public abstract class AppCompatDelegateImpl {
    public abstract static class AutoNightModeManager {
        public void j() {
        }
    }
}
