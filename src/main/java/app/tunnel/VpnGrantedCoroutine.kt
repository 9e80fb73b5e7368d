package app.tunnel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dalvanix.filter.MainActivity
import kotlin.coroutines.Continuation

/**
 * The coroutine that the VPN consent launches: it turns the filter on through ResumeActivityJob on
 * the IO dispatcher, shows a failure in the error dialog, and then brings the screen in line with
 * the tunnel. Like a coroutine body's constructor it also takes a continuation, which is not used.
 */
class VpnGrantedCoroutine(
    private val activity: MainActivity,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val result = withContext(Dispatchers.IO) { runJavaBody<Unit>(ResumeActivityJob(activity, null)) }
        result.exceptionOrNull()?.let(activity::showErrorDialog)
        activity.refreshVpnState()
    }
}
