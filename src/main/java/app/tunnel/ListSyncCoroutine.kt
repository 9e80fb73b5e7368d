package app.tunnel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dalvanix.filter.MainActivity

/** The coroutine that Java callers launch: it runs listSyncCoroutine with these arguments. */
class ListSyncCoroutine
(private val activity: MainActivity, private val items: List<*>, private val mode: DisableMode) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = listSyncCoroutine(activity, items, mode)
}

suspend fun listSyncCoroutine(activity: MainActivity, items: List<*>, mode: DisableMode): Unit {
    withContext(Dispatchers.IO) { sendPendingCodes(activity, items, mode) }
    // Cleared only if sendPendingCodes returns. If it throws, the flag stays set.
    activity.unenrollRunning = false
}
