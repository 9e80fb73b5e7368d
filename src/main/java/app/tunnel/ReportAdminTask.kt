/*
 * Sends the admin-active flag to the server through ApiClient. Only on success does it store
 * reported under reported_admin, so a failed report is logged and sent again on the next state
 * check.
 */
package app.tunnel

import android.util.Log
import net.dalvanix.filter.FilterApp

/** מדווח לשרת אם מנהל ההתקן פעיל ושומר את הערך שדווח. */
class ReportAdminTask(
    val guard: DeviceAdminGuard,
    val enrollment: Enrollment,
    val active: Boolean,
    val reported: Int,
) : Runnable {
    override fun run() {
        runCatching { ApiClient.reportStatus(ApiClient(enrollment), null, active, 1) }
            .onSuccess { (guard.context.applicationContext as FilterApp).tunnelManager.prefs.edit().putInt("reported_admin", reported).apply() }
            .onFailure { Log.w("UninstallGuard", "report admin: ${it.message}") }
    }
}
