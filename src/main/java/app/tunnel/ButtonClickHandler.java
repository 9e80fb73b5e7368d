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

/**
 * Kind 0 expects a GuardService, an (address, port) pair and a Button. Any other kind expects a
 * MainActivity, a map from kind names to radio ids, and a model string.
 */
public final class ButtonClickHandler implements View.OnClickListener {
    public final int kind;
    public final ContextWrapper context;
    public final Object data;
    public final Object extra;

    public ButtonClickHandler(ContextWrapper contextWrapper, Object obj, Object obj2, int i) {
        this.kind = i;
        this.context = contextWrapper;
        this.data = obj;
        this.extra = obj2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        Object extra = this.extra;
        Object data = this.data;
        ContextWrapper context = this.context;
        switch (this.kind) {
            case 0:
                Pair bitbItem = (Pair) data;
                String address = (String) bitbItem.getFirst();
                String port = (String) bitbItem.getSecond();
                GuardService service = (GuardService) context;
                service.getClass();
                // The key joins address and port, for example "host:443", and identifies one
                // action.
                String actionKey = address + ":" + port;
                // Only one action runs at a time. A click is ignored while another is pending or
                // when the same key is already active.
                if (service.pendingActionKey == null && !Intrinsics.areEqual(service.activeActionKey, actionKey)) {
                    // The key is set on the click thread before the worker starts, so a second
                    // click in the meantime is ignored.
                    service.pendingActionKey = actionKey;
                    Button button = (Button) extra;
                    // The button is disabled and relabelled here. The worker thread receives it.
                    button.setEnabled(false);
                    button.setText(2131755056);
                    new Thread(new TaskRunnable(service, address, port, actionKey, button)).start();
                    break;
                } else {
                    break;
                }
            default:
                MainActivity activity = (MainActivity) context;
                MainBinding binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("b");
                    throw null;
                }
                Editable txt = binding.nameInput.getText();
                String string = txt != null ? txt.toString() : null;
                // The name is taken after E0. Missing text becomes "", which leads to the error
                // branch.
                String name = string != null ? kotlin.text.StringsKt.trim((CharSequence) string).toString() : null;
                if (name == null) {
                    name = "";
                }
                if (name.length() != 0) {
                    MainBinding binding2 = activity.binding;
                    if (binding2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("b");
                        throw null;
                    }
                    binding2.nameLayout.setError(null);
                    // Takes the first entry whose radio id equals the checked one. If none
                    // matches, for example with nothing checked (-1), the kind falls back to
                    // "phone".
                    Iterator it = ((Map) data).entrySet().iterator();
                    Object obj;
                    while (true) {
                        if (it.hasNext()) {
                            Object next = it.next();
                            int iIntValue = ((Number) ((Map.Entry) next).getValue()).intValue();
                            MainBinding binding3 = activity.binding;
                            if (binding3 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("b");
                                throw null;
                            }
                            if (iIntValue != binding3.kindGroup.getCheckedRadioButtonId()) {
                                continue;
                            } else {
                                obj = next;
                                break;
                            }
                        }
                        obj = null;
                        break;
                    }
                    Map.Entry entry = (Map.Entry) obj;
                    String str;
                    if (entry == null || (str = (String) entry.getKey()) == null) {
                        str = "phone";
                    }
                    ProfileStore profileStoreB = activity.getAppInstance().getProfileStore();
                    MainBinding binding4 = activity.binding;
                    if (binding4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("b");
                        throw null;
                    }
                    boolean zIsChecked = binding4.allowUninstallCheck.isChecked();
                    String kind = (String) extra;
                    Intrinsics.checkNotNullParameter(kind, "model");
                    profileStoreB.getClass();
                    // All keys are written in one apply. This marks the profile done and resets
                    // synced and setup_done to false.
                    profileStoreB.prefs.edit().putBoolean("done", true).putBoolean("synced", false).putBoolean("setup_done", false).putString("name", name).putString("kind", str).putString("model", kind).putBoolean("allow_uninstall", zIsChecked).apply();
                    if (Enrollment.stored(activity) != null) {
                        activity.syncProfileIfNeeded();
                    }
                    activity.showScreen(UiScreen.SETUP);
                    // The pending link is cleared before it is handled, so it is consumed at most
                    // once.
                    String strString = activity.getAppInstance().getProfileStore().prefs.getString("pending_link", null);
                    if (strString != null) {
                        activity.getAppInstance().getProfileStore().prefs.edit().putString("pending_link", null).apply();
                        activity.handleLinkUrl(strString);
                    }
                    activity.updateUi();
                    break;
                } else {
                    MainBinding binding5 = activity.binding;
                    if (binding5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("b");
                        throw null;
                    }
                    // An empty name only shows the error, and nothing is saved.
                    String string2 = activity.getString(2131755346);
                    binding5.nameLayout.setError(string2);
                    break;
                }
        }
    }
}
