package app.tunnel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dalvanix.filter.MainActivity

class ListSyncCoroutine

suspend fun listSyncCoroutine(activity: MainActivity, items: List<*>, pendingLink: PendingLink): Unit {
    withContext(Dispatchers.IO) { pendingSyncContinuation(activity, items, pendingLink) }
    // Cleared only if pendingSyncContinuation returns. If it throws, the flag stays set.
    activity.unenrollRunning = false
}
