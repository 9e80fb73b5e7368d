/*
 * Runs UpdateProfileCoroutine on the IO dispatcher. Only when its result succeeds does it mark the
 * profile store as synced and refresh the portal, so a failure leaves both untouched.
 */
package app.tunnel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dalvanix.filter.MainActivity

internal class ProfileSyncCoroutine(
    private val enrollment: Enrollment,
    private val profile: Profile,
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val result = withContext(Dispatchers.IO, UpdateProfileCoroutine(enrollment, profile))

        if (result.isSuccess) {
            activity.appInstance.profileStore.prefs.edit().putBoolean("synced", true).apply()
            activity.refreshPortal()
        }
    }
}
