// Stand-in for androidx.activity's OnBackPressedDispatcher (served only as AAR); only named by the
// merged branch of ConstraintTask kind 5, no behaviour.
package androidx.activity;

public final class OnBackPressedDispatcher {
}
