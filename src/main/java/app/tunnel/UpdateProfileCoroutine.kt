package app.tunnel

import kotlinx.coroutines.CoroutineScope

/** Sends the device profile to the portal (ApiClient.updateProfile); a failure is the Result's. */
internal class UpdateProfileCoroutine(
    private val enrollment: Enrollment,
    private val profile: Profile
) : suspend (CoroutineScope) -> Result<Unit> {

    override suspend fun invoke(scope: CoroutineScope): Result<Unit> =
        runCatching { ApiClient(enrollment).updateProfile(profile) }
}
