package app.tunnel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dalvanix.filter.MainActivity
import net.dalvanix.filter.R

class StatusRefreshCoroutine

/**
 * Выполняет enrollContinuation в фоне и по результату обновляет экран.
 */
suspend fun statusRefreshCoroutine(activity: MainActivity, bootTunnel: BootTunnel, deviceConfig: DeviceConfig, enrollOptions: EnrollOptions): Unit {
    val result = withContext(Dispatchers.IO) {
        // Catching inside the IO block turns an enrollContinuation failure into a value, so the
        // flag below is still cleared and the error is shown.
        runCatching {
            enrollContinuation(activity, bootTunnel, deviceConfig, enrollOptions)
        }
    }
    activity.enrollDialogShown = false
    result.onSuccess {
        activity.showToast(activity.getString(R.string.enroll_disabled))
        if (activity.screen == UiScreen.SETUP) activity.updateSetupSteps() else activity.requestVpnPermission()
    }
    result.exceptionOrNull()?.let(activity::showErrorDialog)
    // Runs after either outcome.
    activity.updateUi()
}
