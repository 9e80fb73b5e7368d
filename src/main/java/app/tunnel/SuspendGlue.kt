package app.tunnel

import net.dalvanix.filter.MainActivity

/*
 * The suspend functions that the Kotlin files call, each running the Java SuspendLambda that does
 * its work through runBody (also runPinAction's and enrollContinuation's).
 */

/** Runs the Java body through runJavaBody: getOrThrow gives the value or throws the failure. */
internal suspend fun <T> runBody(body: Any): T = runJavaBody<T>(body).getOrThrow()

/** Downloads the portal's CA certificate: ResolveAddressSuspend. */
suspend fun resolveAddressSuspend(url: String): ByteArray = runBody(ResolveAddressSuspend(url, null))

/** Fetches the device status for the enrollment: SetupSuspend. */
suspend fun setupSuspend(enrollment: Enrollment): DeviceStatus = runBody(SetupSuspend(enrollment, null))

/** Whether the device already trusts the CA certificate: ByteConversion. */
suspend fun configBytesContinuation(bytes: ByteArray): Boolean = runBody(ByteConversion(bytes, null))

/**
 * Saves the CA certificate to Downloads for the user to install from the security settings:
 * ByteDigest. The activity is the caller's; the file needs no context.
 */
suspend fun applyConfigContinuation(@Suppress("UNUSED_PARAMETER") activity: MainActivity, bytes: ByteArray): java.io.File =
    runBody(ByteDigest(bytes, null))
