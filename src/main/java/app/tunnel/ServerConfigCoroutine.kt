/*
 * Fetches the device status from the server on Dispatchers.IO and, on success, spreads its fields
 * across the tunnel manager, the profile, enrollment and user stores, and the status line. The
 * pending requests are processed right after the user store is updated. On failure only the status
 * text changes, to an unavailable message. Both paths end with refreshVpnState. The class wraps
 * this as a suspend lambda for Java callers.
 */
package app.tunnel

import app.dns.RequestHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dalvanix.filter.MainActivity
import net.dalvanix.filter.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The coroutine that Java callers launch: it runs serverConfigCoroutine with these arguments. */
class ServerConfigCoroutine
(private val activity: MainActivity, private val enrollment: Enrollment) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = serverConfigCoroutine(activity, enrollment)
}

/**
 * Fetches the device status from the server, stores its settings and updates the status line.
 */
suspend fun serverConfigCoroutine(activity: MainActivity, enrollment: Enrollment): Unit {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            fetchDeviceStatus(enrollment)
        }
    }
    result.onSuccess {
        activity.deviceStatus = it
        // A blank or whitespace-only endpoint becomes null and is then stored as an empty string.
        val lanEndpoint = it.lanEndpoint.takeIf(String::isNotBlank)
        activity.appInstance.tunnelManager.prefs.edit().putString("lan_endpoint", lanEndpoint ?: "").apply()
        activity.appInstance.tunnelManager.setNoGateway(it.noGateway)
        activity.appInstance.profileStore.prefs.edit().putBoolean("server_allow_uninstall", it.allowUninstall).apply()
        val parentSecret = it.parentSecret
        // An empty secret from the server never overwrites the stored one.
        if (parentSecret.isNotEmpty()) {
            val prefs = activity.appInstance.enrollmentStore.prefs
            // Секрет обновляется только при уже привязанном портале
            if (prefs.contains("portal") && prefs.getString("parent_secret", "") != parentSecret) {
                prefs.edit().putString("parent_secret", parentSecret).apply()
            }
        }
        activity.userStore.updateState(RequestHandler(3, it))
        activity.processPendingRequests()
        val levelRes = if (it.cert) R.string.policy_level_cert else R.string.policy_level_pac
        val status = activity.getString(R.string.status_template, it.level, activity.getString(levelRes), it.blockedToday)
        // pauseUntil is in seconds. For example, 1000 becomes 1000000 ms. The Long literal keeps
        // the product in Long arithmetic. A zero or past value adds no suffix.
        val pauseUntilMillis = it.pauseUntil * 1000L
        var pausedSuffix = ""
        if (pauseUntilMillis > System.currentTimeMillis()) {
            pausedSuffix = "\n" + activity.getString(
                R.string.paused_until,
                SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(pauseUntilMillis))
            )
        }
        activity.binding.statusText.text = status + pausedSuffix
        activity.updateUi()
        activity.refreshVpnState()
    }
    // On failure deviceStatus and all preferences keep their previous values.
    result.exceptionOrNull()?.let { activity.binding.statusText.text = activity.getString(R.string.parent_unavailable); activity.refreshVpnState() }
}
