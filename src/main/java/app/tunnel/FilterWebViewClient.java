package app.tunnel;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.LifecycleOwnerKt;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import net.dalvanix.filter.databinding.MainBinding;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import net.dalvanix.filter.MainActivity;

public final class FilterWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public FilterWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageStarted(WebView view, String url, Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(view, "view");
        MainActivity mainActivity = this.activity;
        if (mainActivity.reloadBlocked && url != null) {
            String removePrefix = mainActivity.lastUrl;
            if (removePrefix == null ? true : !Intrinsics.areEqual(StringsKt.substringBefore(url, "#", url), StringsKt.substringBefore(removePrefix, "#", removePrefix))) {
                mainActivity.reloadBlocked = false;
                mainActivity.lastUrl = null;
            }
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(req, "req");
        Intrinsics.checkNotNullParameter(err, "err");
        if (!req.isForMainFrame()) {
            return;
        }
        MainActivity mainActivity = this.activity;
        mainActivity.accountLoaded = false;
        MainBinding mainBinding = mainActivity.binding;
        if (mainBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("b");
            throw null;
        }
        String string = mainActivity.getString(2131755340);
        mainBinding.statusText.setText(string);
        this.activity.showScreen(UiScreen.PANEL);
        MainTaskSupplier task = new MainTaskSupplier(this.activity, 6);
        // The recheck deadline is 10 000 ms, 10 s from now.
        long jCurrentTimeMillis = System.currentTimeMillis() + 10000;
        RecheckTask recheckTaskE = new RecheckTask(this.activity, jCurrentTimeMillis, task);
        this.activity.mainHandler.post(recheckTaskE);
    }

    @Override // android.webkit.WebViewClient
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(req, "req");
        if (req.isForMainFrame()) {
            this.activity.reloadBlocked = StringsKt.equals(req.getMethod(), "POST", true);
            MainActivity mainActivity = this.activity;
            mainActivity.lastUrl = mainActivity.reloadBlocked ? req.getUrl().toString() : null;
        }
        return null;
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(req, "req");
        Uri theUri = req.getUrl();
        Intrinsics.checkNotNullExpressionValue(theUri, "getUrl(...)");
        MainActivity mainActivity = this.activity;
        if (mainActivity.isPortalUri(theUri)) {
            return false;
        }
        boolean zA = Intrinsics.areEqual(theUri.getScheme(), "filterapp");
        if (!zA || !Intrinsics.areEqual(theUri.getHost(), "enroll")) {
            if (zA && Intrinsics.areEqual(theUri.getHost(), "app")) {
                String path = theUri.getPath();
                if (path == null) {
                    path = "";
                }
                // Unrecognised paths do nothing but are still consumed.
                switch (StringsKt.trim(path, '/')) {
                    case "cert":
                        String portalBase = mainActivity.getPortalUrl();
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CertInstallCoroutine(mainActivity, false, portalBase, null));
                        break;
                    case "lock":
                        mainActivity.showProtectDialog(true);
                        break;
                    case "settings":
                        mainActivity.showScreen(UiScreen.PANEL);
                        break;
                    case "uninstall":
                        // When uninstall is not allowed, only a single-button notice is shown.
                        // Otherwise a confirm dialog routes to DialogClickListener kind 2.
                        if (!mainActivity.getAppInstance().getProfileStore().isUninstallAllowed()) {
                            MaterialAlertDialogBuilder iVar = new MaterialAlertDialogBuilder(mainActivity);
                            iVar.setTitle(2131755338);
                            iVar.setMessage(2131755336);
                            iVar.setPositiveButton(2131755248, null);
                            iVar.show();
                            break;
                        } else {
                            MaterialAlertDialogBuilder iVar2 = new MaterialAlertDialogBuilder(mainActivity);
                            iVar2.setTitle(2131755338);
                            iVar2.setMessage(2131755337);
                            iVar2.setPositiveButton(2131755339, new DialogClickListener(2, mainActivity));
                            iVar2.setNegativeButton(2131755085, null);
                            iVar2.show();
                            break;
                        }
                    default:
                        break;
                }
            } else {
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", theUri);
                    mainActivity.startActivity(intent);
                } catch (ActivityNotFoundException unused) {
                }
            }
            return true;
        }
        String string = theUri.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        mainActivity.handleLinkUrl(string);
        return true;
    }
}
