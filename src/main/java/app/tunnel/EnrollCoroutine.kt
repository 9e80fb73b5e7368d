package app.tunnel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dalvanix.filter.MainActivity
import net.dalvanix.filter.R
import kotlin.coroutines.Continuation

/**
 * The coroutine that confirming a join link launches (EnrollLinkClickListener): it runs
 * enrollCoroutine with the link and profile. Like a coroutine body's constructor it also
 * takes a continuation, first, which is not used.
 */
class EnrollCoroutine
(
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
    private val activity: MainActivity,
    private val link: EnrollLink,
    private val profile: Profile?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = enrollCoroutine(activity, link, profile)
}

/**
 * Выполняет enrollAndSave в фоне и по результату обновляет экран.
 */
suspend fun enrollCoroutine(activity: MainActivity, link: EnrollLink, profile: Profile?): Unit {
    val result = withContext(Dispatchers.IO) {
        // Catching inside the IO block turns an enrollAndSave failure into a value, so the
        // flag below is still cleared and the error is shown.
        runCatching {
            enrollAndSave(activity, link, profile)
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
