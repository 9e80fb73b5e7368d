/*
 * Wraps DevicePolicyManager calls for the FilterAdminReceiver component: building the request
 * intent, removal, the active check, and a background report that hands off to ReportAdminTask,
 * which is throttled by the last stored value.
 */
package app.tunnel

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import net.dalvanix.filter.FilterAdminReceiver
import net.dalvanix.filter.FilterApp
import net.dalvanix.filter.R

/** מנהל את הרשאת מנהל ההתקן שמגינה מפני הסרת האפליקציה. */
class DeviceAdminGuard(val context: Context) {

    val adminComponent = ComponentName(context, FilterAdminReceiver::class.java)

    fun createAddAdminIntent(): Intent =
        Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
            putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent)
            putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.uninstall_admin_explain))
        }

    fun removeAdmin() {
        try {
            // A failure is only logged and never propagates.
            context.getSystemService(DevicePolicyManager::class.java)!!.removeActiveAdmin(adminComponent)
        } catch (t: Throwable) {
            Log.w("UninstallGuard", "removeActiveAdmin", t)
        }
    }

    /** האם מנהל ההתקן פעיל; false אם הבדיקה נכשלה. */
    fun isAdminActive(): Boolean = try {
        context.getSystemService(DevicePolicyManager::class.java)!!.isAdminActive(adminComponent)
    } catch (_: Throwable) { false }

    /** מדווח ברקע על מצב מנהל ההתקן, אם הוא שונה ממה שדווח בפעם האחרונה. */
    fun reportAdminState(active: Boolean) {
        // Nothing is reported before enrollment.
        val enrollment = (context.applicationContext as FilterApp).enrollmentStore.current() ?: return
        // Encodes the state as 1 or 0 and compares it with reported_admin, where the default -1
        // means never reported. For example, a stored 1 with active true returns without any
        // network call.
        if ((context.applicationContext as FilterApp).tunnelManager.prefs.getInt("reported_admin", -1) == (if (active) 1 else 0)) return
        // Each report runs on its own thread, so overlapping calls before the value is stored can
        // both send.
        Thread(ReportAdminTask(this, enrollment, active, if (active) 1 else 0)).start()
    }
}
