package app.tunnel;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import kotlin.jvm.internal.Intrinsics;

import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import net.dalvanix.filter.MainActivity;

public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;
    public DownloadHandler(MainActivity activity) { this.activity = activity; }
    /**
     * Only "/ca.cer" on the portal goes to CertInstallCoroutine. Any other URL opens in a viewer, and
     * if no app can handle it the download is silently dropped.
     */
    @Override public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) { Uri uri = Uri.parse(url); if (activity.isPortalUri(uri) && Intrinsics.areEqual(uri.getPath(), "/ca.cer")) { String portalUrl = activity.getPortalUrl(); BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CertInstallCoroutine(activity, false, portalUrl, null)); } else { try { activity.startActivity(new Intent("android.intent.action.VIEW", uri)); } catch (ActivityNotFoundException e) { } } }
}
