/*
 * Downloads a CA certificate from the portal and then tries, in order, to get it trusted on the
 * device. The download runs on Dispatchers.IO, and the bytes are stored in the enrollment
 * preferences. If the certificate is already trusted, setup is marked done. Below Android 11 the
 * bytes go to the system KeyChain installer. Otherwise the file is saved to Downloads, and the
 * user is sent to security settings either directly or through a dialog. The class lets Java
 * callers launch this as a suspend lambda.
 */
package app.tunnel

import android.content.ActivityNotFoundException
import android.os.Build
import android.security.KeyChain
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dalvanix.filter.MainActivity
import net.dalvanix.filter.R
import java.util.Base64
import kotlin.coroutines.Continuation

/**
 * The coroutine that Java callers launch: it runs certInstallCoroutine with these arguments. Like a
 * coroutine body's constructor it also takes a continuation, which is not used.
 */
class CertInstallCoroutine
(
    private val activity: MainActivity,
    private val openSettingsDirectly: Boolean,
    private val portalUrl: String,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = certInstallCoroutine(activity, openSettingsDirectly, portalUrl)
}

/**
 * Загружает сертификат, сохраняет его и пытается установить; при неудаче
 * ведёт пользователя к ручной установке.
 */
suspend fun certInstallCoroutine(activity: MainActivity, openSettingsDirectly: Boolean, portalUrl: String): Unit {
    // runCatching inside the IO block turns any download failure into a Result, so the check below
    // can show a toast instead of letting the exception escape the coroutine.
    val download = withContext(Dispatchers.IO) {
        runCatching {
            downloadCaCertificate(portalUrl)
        }
    }
    val downloadError = download.exceptionOrNull()
    if (downloadError != null) {
        // Returning here means nothing is stored and no flag is set when the download fails.
        activity.showToast(activity.getString(R.string.cert_download_failed, portalUrl)); return
    }
    val bytes = download.getOrThrow()
    // SharedPreferences holds no byte arrays, so the raw certificate bytes are kept as a Base64
    // string; apply writes asynchronously.
    activity.appInstance.enrollmentStore.prefs.edit()
        .putString("ca_der", Base64.getEncoder().encodeToString(bytes)).apply()
    // certPending is set before the trust check, so it stays set on every later path, including
    // the successful early return.
    activity.certPending = true
    val installed = withContext(Dispatchers.IO) { isCaCertificateTrusted(bytes) }
    if (installed) {
        activity.certDone = true
        activity.showToast(activity.getString(R.string.cert_installed_user))
        activity.updateSetupSteps()
        return
    }
    // До Android 11 сертификат можно установить системным мастером
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        // On API 29 and lower a started installer ends the coroutine. If no activity handles the
        // intent, the exception is swallowed and control falls through to the Downloads fallback.
        try {
            activity.startActivity(
                KeyChain.createInstallIntent()
                    .putExtra(KeyChain.EXTRA_CERTIFICATE, bytes)
                    .putExtra(KeyChain.EXTRA_NAME, activity.getString(R.string.app_name))
            )
            return
        } catch (_: ActivityNotFoundException) {
        }
    }
    val saveResult = withContext(Dispatchers.IO) {
        runCatching { saveCaCertificateToDownloads(activity, bytes) }
    }
    // A save failure only shows a toast, with an empty message if the exception has none. The flow
    // still goes on to settings or the dialog.
    saveResult.exceptionOrNull()?.let { activity.showToast(activity.getString(R.string.cert_install_user_error, it.message.orEmpty())) }
    if (openSettingsDirectly) {
        activity.openSecuritySettings()
        return
    }
    val builder = MaterialAlertDialogBuilder(activity)
    builder.setTitle(R.string.cert_install_title)
    builder.setMessage(R.string.cert_install_message)
    builder.setPositiveButton(R.string.done) { _, _ -> activity.openSecuritySettings() }
    // A null listener makes Later just dismiss the dialog, leaving certPending set.
    builder.setNegativeButton(R.string.later, null)
    builder.show()
}
