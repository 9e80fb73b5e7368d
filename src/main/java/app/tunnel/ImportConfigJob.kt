/*
 * Runs LoadConfigWorker on the IO dispatcher, assigns the result to activity.listener back on the
 * caller's context, and only then refreshes the setup steps so they see the new value.
 */
package app.tunnel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dalvanix.filter.MainActivity

/** The coroutine that Java callers launch: it runs importConfigJob with these arguments. */
class ImportConfigJob(private val activity: MainActivity, private val bytes: ByteArray) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = importConfigJob(activity, bytes)
}

/** מריץ את הטעינה ברקע, שומר את התוצאה ומעדכן את שלבי ההגדרה. */
suspend fun importConfigJob(activity: MainActivity, udpPacket: ByteArray) {
    activity.listener = withContext(Dispatchers.IO) { configBytesContinuation(udpPacket) }
    activity.updateSetupSteps()
}
