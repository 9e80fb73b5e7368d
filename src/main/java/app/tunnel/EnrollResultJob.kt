/*
 * Runs the PIN action on the IO dispatcher, then handles the result back on the caller's context.
 * OkState either forgets the enrollment and returns to the wizard, or reports a pause or mute.
 * RejectedState reopens the dialog for another try.
 */
package app.tunnel

import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import net.dalvanix.filter.databinding.DialogPinBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dalvanix.filter.GuardService
import net.dalvanix.filter.MainActivity
import net.dalvanix.filter.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.Continuation

/**
 * The coroutine that the PIN dialog's button launches: it runs enrollResultJob with these
 * arguments. Like a coroutine body's constructor it also takes a continuation, last, which is not
 * used.
 */
class EnrollResultJob(
    private val dialog: AlertDialog, private val dialogMode: DisableMode, private val activity: MainActivity,
    private val positive: Button, private val negative: Button, private val binding: DialogPinBinding,
    private val isCode: Boolean, private val enrollment: Enrollment, private val pin: String, private val minutes: Int,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) =
        enrollResultJob(dialog, dialogMode, activity, positive, negative, binding, isCode, enrollment, pin, minutes)
}

/** מריץ את פעולת ה-PIN ברקע ומעדכן את הדיאלוג ואת המסך לפי התוצאה. */
suspend fun enrollResultJob(
    dialog: AlertDialog, dialogMode: DisableMode, activity: MainActivity, positive: Button,
    negative: Button, binding: DialogPinBinding, isCode: Boolean, enrollment: Enrollment, pin: String, minutes: Int,
) {
    // Only the network and PIN work happens on IO; every UI change below runs after withContext
    // returns.
    val result = withContext(Dispatchers.IO) { runPinAction(activity, enrollment, dialogMode, isCode, pin, minutes) }
    when (result) {
        is OkState -> {
            dialog.dismiss()
            // FORGET clears the stored enrollment and the token field before the wizard is shown;
            // pendingCode only changes the toast text.
            if (dialogMode == DisableMode.FORGET) {
                GuardService.clearEnrollment(activity)
                activity.binding.portalTokenInput.setText("")
                activity.isReachable = false
                activity.canonicalOvrPart = null
                activity.showToast(activity.getString(if (result.pendingCode != null) R.string.forgot_offline_warn else R.string.forgot_done))
                activity.showScreen(UiScreen.WIZARD)
                activity.updateUi()
            } else {
                val pausedUntil = result.pausedUntil
                // pausedUntil is in epoch seconds, so it is multiplied by 1000; 0 or less means no
                // pause. For example, 1700000000 becomes a Date at 1700000000000 ms, formatted as
                // HH:mm in the device's time zone.
                if (pausedUntil > 0L) {
                    val time = SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(pausedUntil * 1000))
                    activity.showToast(activity.getString(R.string.toast_paused_until, time))
                    activity.refreshPortal()
                } else {
                    if (result.pendingCode != null) activity.showToast(activity.getString(R.string.toast_mute_offline))
                    activity.updateUi()
                    // The follow-up prompt appears only when logged in or lockdown is on, and only
                    // while the activity is not finishing.
                    if ((activity.isLoggedIn || activity.getAppInstance().tunnelManager.isLockdownEnabled()) && !activity.isFinishing) {
                        val builder = MaterialAlertDialogBuilder(activity)
                        builder.setTitle(R.string.unenroll_on_router_title)
                        builder.setMessage(R.string.unenroll_on_router_text)
                        builder.setPositiveButton(R.string.portal_title) { _, _ -> activity.openPortal() }
                        builder.setNegativeButton(R.string.cancel, null)
                        builder.show()
                    }
                }
            }
        }
        is RejectedState -> {
            // The buttons and cancel were disabled earlier, so they are re-enabled here and the
            // PIN field is cleared before the error from msg is shown.
            positive.isEnabled = true
            negative.isEnabled = true
            dialog.setCancelable(true)
            binding.editPin.setText("")
            binding.pinLayout.error = activity.getString(result.msg)
            binding.hintText.setText(if (isCode) dialogMode.hintRes else R.string.confirm_pin_again)
        }
    }
}
