/*
 * Checks on the IO dispatcher whether the stored CA certificate is trusted, assigns the result to
 * activity.caTrusted back on the caller's context, and only then refreshes the setup steps so they see the new value.
 */
package app.tunnel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dalvanix.filter.MainActivity

/** The coroutine that Java callers launch: it runs caTrustCheckJob with these arguments. */
class CaTrustCheckJob(private val activity: MainActivity, private val bytes: ByteArray) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = caTrustCheckJob(activity, bytes)
}

/** מריץ את הטעינה ברקע, שומר את התוצאה ומעדכן את שלבי ההגדרה. */
suspend fun caTrustCheckJob(activity: MainActivity, certBytes: ByteArray) {
    activity.caTrusted = withContext(Dispatchers.IO) { isCaCertificateTrusted(certBytes) }
    activity.updateSetupSteps()
}
