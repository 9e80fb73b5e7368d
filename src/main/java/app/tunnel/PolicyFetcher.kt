/*
 * Loads the device policy over HTTP, either once (any mode other than 0) or, in mode 0, through a
 * nested mode 1 fetcher with up to three attempts. After a successful attempt, mode 0 pushes the
 * policy's gateway flag and excluded endpoint list into the app's tunnel manager and stores the
 * list in preferences when it differs. It may also restart the tunnel on a new thread.
 */
package app.tunnel

import android.os.SystemClock
import com.wireguard.android.backend.Tunnel
import net.dalvanix.filter.FilterApp
import org.json.JSONObject

class PolicyFetcher(
    val source: ApiClient,
    val sourceHolder: PolicySync,
    val mode: Int
) : () -> DevicePolicy {

    override fun invoke(): DevicePolicy {
        when (mode) {
            // Fetches the policy with up to three attempts and applies it to the tunnel
            0 -> {
                val fetcher = PolicyFetcher(source, sourceHolder, 1)
                var exception: Exception? = null
                var attempt = 0
                // Attempts 0, 1 and 2 run, with a 4 second wait only after the first two failures.
                // Three failures therefore take about 8 seconds of waiting before the last
                // exception is rethrown.
                while (attempt < 3) {
                    val fetched: DevicePolicy
                    try {
                        fetched = fetcher.invoke()
                    } catch (error: Exception) {
                        exception = error
                        if (attempt < 2) {
                            Thread.sleep(4000L)
                        }
                        attempt++
                        continue
                    }
                    val app = sourceHolder.context.applicationContext as FilterApp
                    val manager = app.tunnelManager
                    manager.setNoGateway(fetched.noGateway)
                    val epdg = fetched.epdg
                    if (epdg != null) {
                        var changed = false
                        val excluded = manager.excludedEndpoints()
                        // A restart is considered only when a currently excluded endpoint is
                        // missing from the new list. Entries that are only added, such as [a]
                        // becoming [a, b], just update preferences.
                        if (excluded.any { it !in epdg }) {
                            changed = true
                        }
                        if (epdg != manager.excludedEndpoints()) {
                            manager.prefs.edit().putString("epdg", epdg.joinToString(",")).apply()
                        }
                        if (changed && !KeyUtils.paused && manager.state == Tunnel.State.UP) {
                            Thread(TunnelRestartTask(manager, 1)).start()
                        }
                    }
                    return fetched
                }
                throw exception!!
            }
            // Performs a single policy request
            else -> {
                // The boot count, elapsed realtime and wall-clock time all go to
                // DevicePolicy.fromJson with the response body, and use closes the response even
                // if parsing throws.
                val bootCount = BootCount.read(sourceHolder.context)
                val request = source.newRequest("/api/mobile/policy")
                request.method("GET", null)
                val built = request.build()
                val httpResponse = source.http.newCall(built).execute()
                return httpResponse.use { response ->
                    DevicePolicy.fromJson(
                        JSONObject(ApiClient.readBody(response)),
                        SystemClock.elapsedRealtime(),
                        System.currentTimeMillis(),
                        bootCount
                    )
                }
            }
        }
    }
}
