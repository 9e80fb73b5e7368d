package app.tunnel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dalvanix.filter.MainActivity
import net.dalvanix.filter.R

internal class LoadStatusCoroutine(
    private val mainActivity: MainActivity,
    private val enrollment: Enrollment
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val value = withContext(Dispatchers.IO, LoadStatusTask(enrollment))

        // The button is re-enabled and the portal refreshed on success and failure alike; only
        // failure shows a toast.
        mainActivity.binding.connectButton.isEnabled = true
        if (value.isFailure) {
            val str = mainActivity.getString(R.string.loading_status)
            mainActivity.showToast(str)
        }
        mainActivity.refreshPortal()
    }
}
