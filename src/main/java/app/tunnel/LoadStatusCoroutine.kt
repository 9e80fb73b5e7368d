/*
 * Fetches the device status for the enrollment on the IO dispatcher, then, back on the caller's
 * context, re-enables the status button, shows a toast only if the fetch threw, and refreshes the
 * portal.
 */
package app.tunnel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dalvanix.filter.MainActivity
import net.dalvanix.filter.R
import kotlin.coroutines.Continuation

internal class LoadStatusCoroutine(
    private val mainActivity: MainActivity,
    private val enrollment: Enrollment
) : suspend (CoroutineScope) -> Unit {

    /** The form the Java caller uses: a continuation first, as a coroutine body takes; not used. */
    constructor(@Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?, mainActivity: MainActivity, enrollment: Enrollment) :
        this(mainActivity, enrollment)

    override suspend fun invoke(scope: CoroutineScope) {
        val value = withContext(Dispatchers.IO) { runCatching { fetchDeviceStatus(enrollment) } }

        // The button is re-enabled on success and failure alike, because runCatching turns any
        // thrown exception into a failed result instead of ending the coroutine.
        mainActivity.binding.statusButton.isEnabled = true
        if (value.isFailure) {
            val str = mainActivity.getString(R.string.loading_status)
            mainActivity.showToast(str)
        }
        mainActivity.refreshPortal()
    }
}
