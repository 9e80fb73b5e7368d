/*
 * Routes the embedded WebView's events to MainActivity. shouldInterceptRequest and onPageStarted
 * together keep reloadBlocked and lastUrl on the activity: a main-frame POST sets them, and the
 * next page start at a different address, fragment ignored, clears them. Main-frame load errors
 * switch to the panel with an unreachable message and post a recheck. shouldOverrideUrlLoading
 * leaves portal addresses to the WebView, turns filterapp links into app actions, and hands other
 * addresses to the system as a VIEW intent.
 */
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
import net.dalvanix.filter.R;

public final class FilterWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public FilterWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageStarted(WebView view, String url, Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(view, "view");
        MainActivity mainActivity = this.activity;
        // Nothing changes unless a POST was recorded. Example: lastUrl "page#a" and url "page#b"
        // both cut to "page", so the block stays, while a url of "other" or a null lastUrl clears
        // both fields.
        if (mainActivity.reloadBlocked && url != null) {
            String lastUrl = mainActivity.lastUrl;
            if (lastUrl == null ? true : !Intrinsics.areEqual(StringsKt.substringBefore(url, "#", url), StringsKt.substringBefore(lastUrl, "#", lastUrl))) {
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
        // Errors for sub-resources such as images are ignored; only a failed main page changes
        // state.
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
        String message = mainActivity.getString(R.string.portal_unreachable);
        mainBinding.statusText.setText(message);
        this.activity.showScreen(UiScreen.PANEL);
        MainTaskSupplier task = new MainTaskSupplier(this.activity, 6);
        // The recheck gets an absolute deadline 10000 ms from now together with the
        // MainTaskSupplier of kind 6, and is posted to the activity's main handler.
        long recheckAt = System.currentTimeMillis() + 10000;
        RecheckTask recheckTask = new RecheckTask(this.activity, recheckAt, task);
        this.activity.mainHandler.post(recheckTask);
    }

    @Override // android.webkit.WebViewClient
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(req, "req");
        // Only main-frame requests update the flag, and each one overwrites it, so a later GET
        // clears a POST recorded earlier. WebView may call this method off the UI thread, while
        // onPageStarted runs on it.
        if (req.isForMainFrame()) {
            this.activity.reloadBlocked = StringsKt.equals(req.getMethod(), "POST", true);
            MainActivity mainActivity = this.activity;
            mainActivity.lastUrl = mainActivity.reloadBlocked ? req.getUrl().toString() : null;
        }
        // Returning null lets WebView load the request normally; this method only observes.
        return null;
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(req, "req");
        Uri uri = req.getUrl();
        Intrinsics.checkNotNullExpressionValue(uri, "getUrl(...)");
        MainActivity mainActivity = this.activity;
        // Returning false lets WebView itself load portal addresses.
        if (mainActivity.isPortalUri(uri)) {
            return false;
        }
        boolean isAppScheme = Intrinsics.areEqual(uri.getScheme(), "filterapp");
        if (!isAppScheme || !Intrinsics.areEqual(uri.getHost(), "enroll")) {
            if (isAppScheme && Intrinsics.areEqual(uri.getHost(), "app")) {
                String path = uri.getPath();
                if (path == null) {
                    path = "";
                }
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
                        // Uninstall asks for confirmation only when ProfileStore allows it;
                        // otherwise an info dialog with a single OK button is shown.
                        if (!mainActivity.getAppInstance().getProfileStore().isUninstallAllowed()) {
                            MaterialAlertDialogBuilder notice = new MaterialAlertDialogBuilder(mainActivity);
                            notice.setTitle(R.string.uninstall_title);
                            notice.setMessage(R.string.uninstall_blocked);
                            notice.setPositiveButton(R.string.ok, null);
                            notice.show();
                            break;
                        } else {
                            MaterialAlertDialogBuilder confirm = new MaterialAlertDialogBuilder(mainActivity);
                            confirm.setTitle(R.string.uninstall_title);
                            confirm.setMessage(R.string.uninstall_confirm);
                            confirm.setPositiveButton(R.string.uninstall, new DialogClickListener(2, mainActivity));
                            confirm.setNegativeButton(R.string.cancel, null);
                            confirm.show();
                            break;
                        }
                    default:
                        break;
                }
            } else {
                // If no app can handle the address, ActivityNotFoundException is swallowed and the
                // link does nothing.
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    mainActivity.startActivity(intent);
                } catch (ActivityNotFoundException unused) {
                }
            }
            // true stops WebView from loading any of these links itself.
            return true;
        }
        String link = uri.toString();
        Intrinsics.checkNotNullExpressionValue(link, "toString(...)");
        mainActivity.handleLinkUrl(link);
        return true;
    }
}
