// Stand-in for androidx.activity's ActivityResultLauncher (served only as AAR). Made by
// ComponentActivity.registerForActivityResult: launch starts the contract's intent for result.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
