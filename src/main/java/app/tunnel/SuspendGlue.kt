package app.tunnel

import net.dalvanix.filter.MainActivity

/*
 * The suspend functions that the Kotlin files call, each running the Java SuspendLambda that does
 * its work through runBody (also runPinAction's and enrollAndSave's).
 */

/** Runs the Java body through runJavaBody: getOrThrow gives the value or throws the failure. */
internal suspend fun <T> runBody(body: Any): T = runJavaBody<T>(body).getOrThrow()

/** Downloads the portal's CA certificate: CaCertDownload. */
suspend fun downloadCaCertificate(portalUrl: String): ByteArray = runBody(CaCertDownload(portalUrl, null))

/** Fetches the device status for the enrollment: FetchStatusJob. */
suspend fun fetchDeviceStatus(enrollment: Enrollment): DeviceStatus = runBody(FetchStatusJob(enrollment, null))

/** Whether the device already trusts the CA certificate: CaTrustCheck. */
suspend fun isCaCertificateTrusted(bytes: ByteArray): Boolean = runBody(CaTrustCheck(bytes, null))

/**
 * Saves the CA certificate to Downloads for the user to install from the security settings:
 * CaCertSave. The activity is the caller's; the file needs no context.
 */
suspend fun saveCaCertificateToDownloads(@Suppress("UNUSED_PARAMETER") activity: MainActivity, bytes: ByteArray): java.io.File =
    runBody(CaCertSave(bytes, null))
