/*
 * Runs a WireGuard tunnel through the app's backend and switches between it and the basic mode of
 * FilterVpnService, which cannot both hold the VPN at once. applyConfig is the one path to UP: it
 * rewrites a catch-all AllowedIPs line to leave out the ePDG hosts, skips the call when the tunnel
 * is already up with the same config, stops the filter service, and then records lastConfig and
 * lastBase. up, restart and exitBasic build on applyConfig. down, downForSwitch and enterBasic
 * bring the backend DOWN and clear both fields, so the next apply is never skipped. The methods
 * that change state are synchronized on this instance, and the settings live in the private
 * "tunnel" preferences.
 */
package app.tunnel

import android.content.Context
import android.content.SharedPreferences
import android.net.VpnService
import android.util.Log
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import net.dalvanix.filter.FilterApp
import net.dalvanix.filter.FilterVpnService
import java.io.ByteArrayInputStream

/** מנהל את מנהרת WireGuard ואת המעבר בינה לבין המצב הבסיסי. */
class TunnelManager(val context: Context) {

    /** המפתח של המנהרה מול GoBackend. */
    val tunnelHandle = TunnelStateListener(this)

    /**
     * Set only around a deliberate DOWN, in downForSwitch and enterBasic, and reset in a finally
     * block, so it never stays set when the backend call throws.
     */
    @Volatile var switching = false
    val stateListeners = ArrayList<Any>()
    /**
     * Holds the text that was passed to the backend after the AllowedIPs rewrite; every DOWN path
     * sets it back to null.
     */
    @Volatile var lastConfig: String? = null  // הקונפיגורציה שהועלתה לאחרונה
    /**
     * Holds the config before the rewrite and endpoint change, which is the enrollment config; it
     * is compared only when skipIfSameBase is set.
     */
    @Volatile var lastBase: String? = null
    /**
     * Written by up, restart and exitBasic, but not by enterBasic or down.
     */
    @Volatile var lastChangeAt: Long = 0      // מתי בוצע שינוי אחרון

    /** כתובת ה-LAN שנשמרה, או null אם לא הוגדרה. */
    fun getLanEndpoint(): String? =
        prefs().getString("lan_endpoint", null)?.takeIf { it.isNotBlank() }

    /** רשימת ה-ePDG שמוחרגים מהמנהרה, או ברירת המחדל. */
    fun excludedEndpoints(): List<String> =
        prefs().getString("epdg", null)?.split(',')?.filter { it.isNotBlank() }
            ?: IpAddressUtils.defaultEpdgHosts

    /**
     * Throws ClassCastException if the application object is not a FilterApp.
     */
    fun getFilterApp(): FilterApp = context.applicationContext as FilterApp

    fun prefs(): SharedPreferences = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE)

    /**
     * מעלה את המנהרה עם [config]. אם היא כבר UP עם אותה קונפיגורציה
     * (או עם אותו [base] כש-[skipIfSameBase]) לא עושה כלום.
     */
    @Throws(BackendException::class)
    fun applyConfig(config: String, base: String = config, skipIfSameBase: Boolean = false) {
        // A stored "epdg" value such as "a,,b" gives [a, b]. A stored value that filters down to
        // an empty list stays empty and does not fall back to the default, so no rewrite happens.
        val excluded = excludedEndpoints()
        var text = config
        if (excluded.isNotEmpty()) {
            var replaced = false
            val lines = config.lines().map { line ->
                if (line.substringBefore('=').trim().equals("AllowedIPs", ignoreCase = true) &&
                    line.substringAfter('=').trim() == "0.0.0.0/0, ::/0"
                ) {
                    // מנתב הכול חוץ מכתובות ה-ePDG
                    val ranges = IpAddressUtils.allowedRangesExcluding(excluded).map { "${it.first}/${it.second}" }
                    // If several lines match, all of them are rewritten the same way.
                    replaced = true
                    "AllowedIPs = " + (ranges + "::/0").joinToString(", ")
                } else {
                    line
                }
            }
            // The lines are joined again only when something changed, so a config with no match
            // keeps its original line endings.
            if (replaced) text = lines.joinToString("\n")
        }
        val up = state() == Tunnel.State.UP
        val current = lastConfig
        val currentBase = lastBase
        // && binds tighter than ||, so the call skips when the text is identical, or when
        // skipIfSameBase is set and base equals the recorded base even though the endpoint
        // differs.
        if (up && (text == current || skipIfSameBase && currentBase != null && base == currentBase)) return
        // When the tunnel is up with a different config, it is taken down first with switching
        // raised, waiting up to 1500 ms for the filter service.
        if (up) downForSwitch(true)
        FilterVpnService.stop(context)
        try {
            getFilterApp().backend.setState(
                tunnelHandle, Tunnel.State.UP, Config.parse(ByteArrayInputStream(text.toByteArray()))
            )
        } catch (e: BackendException) {
            // Only UNABLE_TO_START_VPN gets a retry; any other reason propagates, and lastConfig
            // and lastBase stay as they were.
            if (e.reason != BackendException.Reason.UNABLE_TO_START_VPN) throw e
            Log.w(
                "TunnelManager",
                "UP: UNABLE_TO_START_VPN, \u05e0\u05d9\u05e1\u05d9\u05d5\u05df \u05e0\u05d5\u05e1\u05e3 \u05d0\u05d7\u05e8\u05d9 \u05e9\u05d4\u05e9\u05d9\u05e8\u05d5\u05ea \u05e0\u05e1\u05d2\u05e8"
            )
            // Waits up to 5000 ms for the service, stops it again and makes one more attempt; a
            // second failure propagates.
            FilterVpnService.awaitStopped(5000L)
            FilterVpnService.stop(context)
            getFilterApp().backend.setState(
                tunnelHandle, Tunnel.State.UP, Config.parse(ByteArrayInputStream(text.toByteArray()))
            )
        }
        // Recorded only after the backend accepted UP.
        lastConfig = text
        lastBase = base
    }

    /**
     * want_up is cleared first so that ensureUp will not raise the tunnel again; a backend failure
     * is logged, not thrown, and the recorded config is cleared anyway.
     */
    @Synchronized
    fun down() {
        prefs().edit().putBoolean("want_up", false).apply()
        FilterVpnService.stopBasic()
        runCatching { getFilterApp().backend.setState(tunnelHandle, Tunnel.State.DOWN, null) }
            .onFailure { Log.w("TunnelManager", "down failed", it) }
        lastConfig = null
        lastBase = null
    }

    /**
     * With markSwitching false, as in restart, the flag is not raised but is still reset to false.
     * DOWN errors are swallowed.
     */
    fun downForSwitch(markSwitching: Boolean) {
        if (markSwitching) switching = true
        try {
            runCatching { getFilterApp().backend.setState(tunnelHandle, Tunnel.State.DOWN, null) }
        } finally {
            switching = false
        }
        lastConfig = null
        lastBase = null
        FilterVpnService.awaitStopped(1500L)
    }

    /** מעלה את המנהרה ברקע אם המשתמש רוצה אותה למעלה והיא עדיין לא. */
    fun ensureUp() {
        // Returns early so that it never displaces an active basic mode.
        if (FilterVpnService.basicActive) return
        val wantUp = isWantUp()
        val enrolled = getFilterApp().enrollmentStore.current() != null
        // VpnService.prepare returns null once the user has already granted VPN consent.
        val prepared = VpnService.prepare(context) == null
        val up = state() == Tunnel.State.UP
        if (wantUp && enrolled && prepared && !up) {
            // Runs up on a new thread and discards its exceptions; because up is synchronized, it
            // waits for any switch in progress.
            Thread { runCatching { up() } }.start()
        }
    }

    @Synchronized
    fun enterBasic() {
        if (FilterVpnService.basicActive) return
        try {
            // If basic mode cannot start, this tries to bring WireGuard back with restart(null)
            // and then rethrows the original EstablishException.
            FilterVpnService.startBasic(context)
        } catch (e: EstablishException) {
            Log.w(
                "TunnelManager",
                "enterBasic \u05e0\u05db\u05e9\u05dc \u05d0\u05d7\u05e8\u05d9 establish, WireGuard \u05de\u05d7\u05d3\u05e9",
                e
            )
            runCatching { restart(null) }
                .onFailure {
                    Log.e(
                        "TunnelManager",
                        "restart \u05d0\u05d7\u05e8\u05d9 \u05db\u05e9\u05dc \u05d1\u05d1\u05e1\u05d9\u05e1\u05d9",
                        it
                    )
                }
            throw e
        }
        // The backend is taken down only after startBasic has returned.
        switching = true
        try {
            runCatching { getFilterApp().backend.setState(tunnelHandle, Tunnel.State.DOWN, null) }
        } finally {
            switching = false
        }
        lastConfig = null
        lastBase = null
        // Only logs the problem; nothing else is done here.
        if (state() == Tunnel.State.UP) {
            Log.w(
                "TunnelManager",
                "GoBackend \u05dc\u05d0 \u05d9\u05e8\u05d3 \u05d0\u05d7\u05e8\u05d9 enterBasic; exitBasic \u05d9\u05e2\u05e9\u05d4 DOWN \u05dc\u05e4\u05e0\u05d9 UP"
            )
        }
        // last_basic_at is written both on entering and on leaving basic mode.
        prefs().edit().putLong("last_basic_at", System.currentTimeMillis()).apply()
    }

    @Synchronized
    @Throws(BackendException::class)
    fun exitBasic(endpoint: String?) {
        val enrollment = getFilterApp().enrollmentStore.current() ?: throw IllegalStateException("not enrolled")
        // The endpoint variant is what gets applied, while the plain enrollment config is what is
        // recorded as lastBase.
        val config = if (endpoint != null) withEndpoint(enrollment.wgConfig, endpoint) else enrollment.wgConfig
        // Forcing DOWN first means applyConfig cannot skip, even when the text is identical.
        if (state() == Tunnel.State.UP) downForSwitch(true)
        try {
            applyConfig(config, enrollment.wgConfig)
        } catch (e: Exception) {
            Log.w(
                "TunnelManager",
                "exitBasic: UP \u05e0\u05db\u05e9\u05dc, \u05d7\u05d5\u05d6\u05e8\u05d9\u05dd \u05dc\u05d1\u05e1\u05d9\u05e1\u05d9",
                e
            )
            // On failure it restarts basic mode; if that also fails, it tries restart(null). The
            // original exception is always rethrown.
            FilterVpnService.stopBasic()
            if (runCatching { FilterVpnService.startBasic(context) }.isFailure) {
                runCatching { restart(null) }
            }
            throw e
        }
        // Basic mode is stopped only after the tunnel came up.
        FilterVpnService.stopBasic()
        prefs().edit().putLong("last_basic_at", System.currentTimeMillis()).apply()
        lastChangeAt = System.currentTimeMillis()
    }

    /**
     * When want_up was never written, enrollment decides: an enrolled device counts as wanting the
     * tunnel up.
     */
    fun isWantUp(): Boolean =
        if (prefs().contains("want_up")) {
            prefs().getBoolean("want_up", false)
        } else {
            getFilterApp().enrollmentStore.current() != null
        }

    /** כמה זמן עבר מה-handshake האחרון, או null אם לא היה. */
    fun handshakeAgeMillis(): Long? {
        // Returns null when the statistics cannot be read.
        val statistics = runCatching { getFilterApp().backend.getStatistics(tunnelHandle) }.getOrNull() ?: return null
        val peers = statistics.peers()
        // Takes the newest handshake across peers, counting a peer without stats as 0. For
        // example, peers at 1000 and 5000 give an age of now minus 5000. With no peers the result
        // is 0, which returns null.
        val latest = peers.maxOfOrNull { statistics.peer(it)?.latestHandshakeEpochMillis() ?: 0L } ?: 0L
        if (latest <= 0L) return null
        return System.currentTimeMillis() - latest
    }

    /**
     * A backend failure reads as false here and in isLockdownEnabled.
     */
    fun isAlwaysOn(): Boolean =
        runCatching { getFilterApp().backend.isAlwaysOn() }.getOrDefault(false)

    fun isLockdownEnabled(): Boolean =
        runCatching { getFilterApp().backend.isLockdownEnabled() }.getOrDefault(false)

    fun isProtected(): Boolean = state() == Tunnel.State.UP || FilterVpnService.basicActive

    /** מוריד ומעלה מחדש; אם נכשל עם [endpoint], מנסה בלעדיו. */
    @Synchronized
    @Throws(BackendException::class)
    fun restart(endpoint: String?) {
        // Throws IllegalStateException when the device is not enrolled.
        val enrollment = getFilterApp().enrollmentStore.current() ?: throw IllegalStateException("not enrolled")
        // Goes DOWN without raising switching.
        downForSwitch(false)
        val config = if (endpoint != null) withEndpoint(enrollment.wgConfig, endpoint) else enrollment.wgConfig
        try {
            applyConfig(config, enrollment.wgConfig)
        } catch (e: Exception) {
            // With no endpoint there is nothing to fall back to; otherwise the plain enrollment
            // config is tried once, and its failure propagates.
            if (endpoint == null) throw e
            applyConfig(enrollment.wgConfig)
        }
        FilterVpnService.stopBasic()
        lastChangeAt = System.currentTimeMillis()
    }

    fun setNoGateway(mode: String) {
        // Any mode other than "block" is stored as "basic".
        prefs().edit().putString("no_gateway", if (mode != "block") "basic" else "block").apply()
    }

    /**
     * A backend error reads as DOWN, so isProtected then depends only on basic mode.
     */
    fun state(): Tunnel.State =
        runCatching { getFilterApp().backend.getState(tunnelHandle) }.getOrDefault(Tunnel.State.DOWN)

    @Synchronized
    @Throws(BackendException::class)
    fun up() {
        val enrollment = getFilterApp().enrollmentStore.current() ?: throw IllegalStateException("not enrolled")
        val config = enrollment.wgConfig
        // skipIfSameBase leaves a tunnel that is already up from this enrollment alone, even with
        // another endpoint; stopBasic and want_up still run.
        applyConfig(config, config, true)
        FilterVpnService.stopBasic()
        prefs().edit().putBoolean("want_up", true).apply()
        lastChangeAt = System.currentTimeMillis()
    }

    /** The tunnel settings as a property, for callers that read it that way. */
    val prefs: SharedPreferences
        get() = prefs()

    /** The current tunnel state as a property (getState() from Java). */
    val state: Tunnel.State
        get() = state()

    /** The no_gateway setting as a property: "basic" unless set to "block". */
    val noGatewayMode: String
        get() = prefs().getString("no_gateway", null) ?: "basic"

    /** After the VPN consent is given, the tunnel goes up with the enrollment's config. */
    @Throws(BackendException::class)
    fun resume() = up()

    /** After a failed restart the tunnel is down; it is raised again if it is still wanted up. */
    fun onRestartFailed() = ensureUp()

    /** [config] with each Endpoint line replaced by "Endpoint = [endpoint]" (RequestHandler's default kind). */
    fun withEndpoint(config: String, endpoint: String): String =
        config.lines().map(app.dns.RequestHandler(-1, endpoint)).joinToString("\n")
}
