/*
 * Runs LoadConfigWorker on the IO dispatcher, assigns the result to activity.listener back on the
 * caller's context, and only then refreshes the setup steps so they see the new value.
 */
package app.tunnel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dalvanix.filter.MainActivity

/** מריץ את הטעינה ברקע, שומר את התוצאה ומעדכן את שלבי ההגדרה. */
suspend fun importConfigJob(activity: MainActivity, udpPacket: ByteArray) {
    activity.listener = withContext(Dispatchers.IO) { LoadConfigWorker.run(udpPacket) }
    activity.updateSetupSteps()
}
