/*
 * Handles two kinds of button click. In a GuardService it starts one background request per action
 * key, and in MainActivity it saves the setup form and moves to the setup screen. The kind-0
 * branch shares pendingActionKey and activeActionKey with the service and does nothing while
 * either blocks the key. The other branch reads the bound views and writes every profile field in
 * one preference edit. It then may sync, switches screen, consumes any stored pending link and
 * refreshes the UI, in that order.
 */
package app.tunnel;

import android.content.ContextWrapper;
import android.text.Editable;
import android.view.View;
import android.widget.Button;

import java.util.Iterator;
import java.util.Map;

import net.dalvanix.filter.databinding.MainBinding;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import net.dalvanix.filter.GuardService;
import net.dalvanix.filter.MainActivity;
import net.dalvanix.filter.R;

/**
 * Kind 0 expects a GuardService, a (tag, package name) pair and a Button. Any other kind expects a
 * MainActivity, a map from kind names to radio ids, and a model string.
 */
public final class ButtonClickHandler implements View.OnClickListener {
    /**
     * Chooses the branch in onClick. The constructor checks no types, so data and extra must match
     * what that branch casts them to, or the click fails with ClassCastException.
     */
    public final int kind;
    public final ContextWrapper context;
    public final Object data;
    public final Object extra;

    public ButtonClickHandler(ContextWrapper context, Object data, Object extra, int kind) {
        this.kind = kind;
        this.context = context;
        this.data = data;
        this.extra = extra;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                Pair request = (Pair) data;
                String tag = (String) request.getFirst();
                String packageName = (String) request.getSecond();
                GuardService service = (GuardService) context;
                // The key joins tag and package, e.g. "time:com.example.app", and identifies one
                // action.
                String actionKey = tag + ":" + packageName;
                // A click is ignored while any request is pending, for any key, or when this exact
                // key is already the active one. So repeated taps start at most one thread while a
                // key is pending.
                if (service.pendingActionKey == null && !Intrinsics.areEqual(service.activeActionKey, actionKey)) {
                    // The key is recorded before the thread starts, so a second tap arriving
                    // before the worker runs already sees it pending.
                    service.pendingActionKey = actionKey;
                    Button button = (Button) extra;
                    button.setEnabled(false);
                    button.setText(R.string.request_sending);
                    // The request runs on a new thread, which receives the disabled button along
                    // with tag, package and key.
                    new Thread(new TaskRunnable(service, tag, packageName, actionKey, button)).start();
                    break;
                } else {
                    break;
                }
            default:
                MainActivity activity = (MainActivity) context;
                MainBinding binding = activity.binding;
                // A click before binding is assigned throws the Kotlin uninitialized-property
                // exception named "b"; the same check repeats before each later read of binding.
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("b");
                    throw null;
                }
                Editable txt = binding.nameInput.getText();
                String text = txt != null ? txt.toString() : null;
                // The name is trimmed. Missing text becomes "", which leads to the error
                // branch.
                String name = text != null ? kotlin.text.StringsKt.trim((CharSequence) text).toString() : null;
                if (name == null) {
                    name = "";
                }
                // Example: "  Ann " becomes "Ann" and continues, while input of only spaces trims
                // to "" and sets the name_required error instead.
                if (name.length() != 0) {
                    MainBinding binding2 = activity.binding;
                    if (binding2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("b");
                        throw null;
                    }
                    binding2.nameLayout.setError(null);
                    // Finds the first map entry, in the map's iteration order, whose radio id
                    // equals the checked button. With nothing checked, getCheckedRadioButtonId
                    // returns -1, so no entry matches unless one maps to -1.
                    Iterator it = ((Map) data).entrySet().iterator();
                    Object found;
                    while (true) {
                        if (it.hasNext()) {
                            Object next = it.next();
                            int radioId = ((Number) ((Map.Entry) next).getValue()).intValue();
                            MainBinding binding3 = activity.binding;
                            if (binding3 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("b");
                                throw null;
                            }
                            if (radioId != binding3.kindGroup.getCheckedRadioButtonId()) {
                                continue;
                            } else {
                                found = next;
                                break;
                            }
                        }
                        found = null;
                        break;
                    }
                    Map.Entry entry = (Map.Entry) found;
                    String deviceKind;
                    // No match falls back to "phone". For example, an entry "tablet" mapped to the
                    // checked id yields "tablet".
                    if (entry == null || (deviceKind = (String) entry.getKey()) == null) {
                        deviceKind = "phone";
                    }
                    ProfileStore profileStore = activity.getAppInstance().getProfileStore();
                    MainBinding binding4 = activity.binding;
                    if (binding4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("b");
                        throw null;
                    }
                    boolean allowUninstall = binding4.allowUninstallCheck.isChecked();
                    String model = (String) extra;
                    // Throws when extra is null, so nothing is saved without a model.
                    Intrinsics.checkNotNullParameter(model, "model");
                    // One apply() writes all fields together and marks the profile done but
                    // neither synced nor set up. apply() updates memory at once and writes to disk
                    // in the background.
                    profileStore.prefs.edit().putBoolean("done", true).putBoolean("synced", false).putBoolean("setup_done", false).putString("name", name).putString("kind", deviceKind).putString("model", model).putBoolean("allow_uninstall", allowUninstall).apply();
                    // A sync is attempted only when an enrollment is already stored.
                    if (Enrollment.stored(activity) != null) {
                        activity.syncProfileIfNeeded();
                    }
                    activity.showScreen(UiScreen.SETUP);
                    // A link saved earlier is cleared before it is handled, so this path consumes
                    // it once.
                    String pendingLink = activity.getAppInstance().getProfileStore().prefs.getString("pending_link", null);
                    if (pendingLink != null) {
                        activity.getAppInstance().getProfileStore().prefs.edit().putString("pending_link", null).apply();
                        activity.handleLinkUrl(pendingLink);
                    }
                    activity.updateUi();
                    break;
                } else {
                    MainBinding binding5 = activity.binding;
                    if (binding5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("b");
                        throw null;
                    }
                    binding5.nameLayout.setError(activity.getString(R.string.name_required));
                    break;
                }
        }
    }
}
