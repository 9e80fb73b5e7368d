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

import app.databinding.MainBinding;
import net.dalvanix.filter.MainActivity;

public final class FilterWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public FilterWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageStarted(WebView view, String url, Bitmap bitmap) {
        c2.g_2.e(view, "view");
        MainActivity mainActivity = this.activity;
        if (mainActivity.reloadBlocked && url != null) {
            int i = MainActivity.DEFAULT_FLAG;
            String removePrefix = mainActivity.lastUrl;
            if (removePrefix == null ? true : !c2.g_2.a(C2.d_2.G(url), C2.d_2.G(removePrefix))) {
                mainActivity.reloadBlocked = false;
                mainActivity.lastUrl = null;
            }
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
        c2.g_2.e(view, "view");
        c2.g_2.e(req, "req");
        c2.g_2.e(err, "err");
        if (!req.isForMainFrame()) {
            return;
        }
        MainActivity mainActivity = this.activity;
        mainActivity.accountLoaded = false;
        MainBinding mainBinding = mainActivity.binding;
        if (mainBinding == null) {
            c2.g_2.h("b");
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
        c2.g_2.e(view, "view");
        c2.g_2.e(req, "req");
        if (req.isForMainFrame()) {
            this.activity.reloadBlocked = j2.n_2.h0(req.getMethod(), "POST");
            MainActivity mainActivity = this.activity;
            mainActivity.lastUrl = mainActivity.reloadBlocked ? req.getUrl().toString() : null;
        }
        return null;
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        c2.g_2.e(view, "view");
        c2.g_2.e(req, "req");
        Uri theUri = req.getUrl();
        c2.g_2.d(theUri, "getUrl(...)");
        int i = MainActivity.DEFAULT_FLAG;
        MainActivity mainActivity = this.activity;
        if (mainActivity.isPortalUri(theUri)) {
            return false;
        }
        boolean zA = c2.g_2.a(theUri.getScheme(), "filterapp");
        if (!zA || !c2.g_2.a(theUri.getHost(), "enroll")) {
            if (zA && c2.g_2.a(theUri.getHost(), "app")) {
                String path = theUri.getPath();
                if (path == null) {
                    path = "";
                }
                // Unrecognised paths do nothing but are still consumed.
                switch (j2.f_2.F0(path, '/')) {
                    case "cert":
                        String portalBase = mainActivity.getPortalUrl();
                        k2.t_2.k(androidx.lifecycle.K_2.e(mainActivity), null, new CertInstallCoroutine(mainActivity, false, portalBase, null), 3);
                        break;
                    case "lock":
                        mainActivity.showDisableDialog(true);
                        break;
                    case "settings":
                        mainActivity.showScreen(UiScreen.PANEL);
                        break;
                    case "uninstall":
                        // When uninstall is not allowed, only a single-button notice is shown.
                        // Otherwise a confirm dialog routes to DialogClickListener kind 2.
                        if (!mainActivity.getAppInstance().getProfileStore().isUninstallAllowed()) {
                            H1.i iVar = new H1.i(mainActivity);
                            iVar.h(2131755338);
                            iVar.d(2131755336);
                            iVar.g(2131755248, null);
                            iVar.i();
                            break;
                        } else {
                            H1.i iVar2 = new H1.i(mainActivity);
                            iVar2.h(2131755338);
                            iVar2.d(2131755337);
                            iVar2.g(2131755339, new DialogClickListener(2, mainActivity));
                            iVar2.f(2131755085);
                            iVar2.i();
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
        c2.g_2.d(string, "toString(...)");
        mainActivity.handleLinkUrl(string);
        return true;
    }
}
