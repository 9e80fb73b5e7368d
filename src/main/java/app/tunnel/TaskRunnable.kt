/*
 * Packs four background jobs into one Runnable, chosen by mode and fed through untyped fields that
 * each mode casts to its own types. Modes 0 and 1 run off the main thread against the filter
 * service and post their outcome to the views through the service's main handler. Mode 2 pumps one
 * direction of a socket stream pair and counts down a latch when done. Any other mode answers one
 * UDP packet through the SOCKS5 server's DNS handler.
 */
package app.tunnel

import android.widget.Button
import android.widget.TextView
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import net.dalvanix.filter.FilterApp
import net.dalvanix.filter.GuardService

class TaskRunnable : Runnable {
    /**
     * Selects the job in run, and any value other than 0, 1 or 2 takes the UDP reply path.
     */
    val mode: Int
    val owner: Any?
    val extra: Any?
    val data: Any?
    val target: Any?
    val payload: Any?

    constructor(owner: Any?, extra: Any?, data: Any?, target: Any?, payload: Any?, mode: Int) {
        this.mode = mode
        this.owner = owner
        this.extra = extra
        this.data = data
        this.target = target
        this.payload = payload
    }

    /**
     * Builds a mode 1 task: tag is the request tag, packageName the package, and actionKey the
     * string handed to ButtonStateUpdater.
     */
    constructor(service: GuardService, tag: String, packageName: String, actionKey: String, button: Button) {
        mode = 1
        owner = service
        data = tag
        extra = packageName
        payload = actionKey
        target = button
    }

    override fun run() {
        when (mode) {
            // Checks the release state and posts the result to the views
            0 -> {
                val service = owner as GuardService
                val enrollment = extra as Enrollment
                val code = data as String
                val button = target as Button
                val status = payload as TextView

                // Starts at NONE so the views still get a definite state if the query throws
                // before setting one.
                val marker = Ref.ObjectRef<StateMarker>()
                marker.element = StateMarker.NONE
                runCatching {
                    val action = DnsQueryAction(enrollment, code, marker)
                    // DnsQueryAction writes its outcome into marker, and a throw is swallowed by
                    // runCatching, leaving whatever marker last held.
                    UsageStore(service.applicationContext).updateState(action)
                }

                // A matched code records the release time; commit writes synchronously,
                // which is acceptable on this background thread.
                if (marker.element is CounterOk || marker.element == StateMarker.RECOVERED) {
                    val store = service.policyStore.value as PolicyStore
                    val now = System.currentTimeMillis()
                    store.prefs.edit().putLong("released_at", now).commit()
                }

                // The marker is passed as a reference, so the posted task reads the final state
                // reached above.
                service.mainHandler.post(BackgroundTask(button, marker, service, status, 0))
            }
            // Sends a request for the given package and posts whether it succeeded
            1 -> {
                val service = owner as GuardService
                val app = service.application as FilterApp
                val enrollment = app.enrollmentStore.current()
                val tag = data as String
                val packageName = extra as String

                // The label is looked up only for the "app" tag, and an unknown package or any
                // other failure leaves it empty.
                var appName = ""
                if (tag == "app") {
                    appName = runCatching {
                        val pm = service.packageManager
                        val appInfo = pm.getApplicationInfo(packageName, 0)
                        pm.getApplicationLabel(appInfo).toString()
                    }.getOrDefault("")
                }

                // ok stays false both when no enrollment exists and when createRequest throws, so
                // the button update reports failure in either case.
                var ok = false
                if (enrollment != null) {
                    val result = runCatching {
                        // Only the "time" tag carries a value, 30, and every other tag passes
                        // null.
                        ApiClient.createRequest(ApiClient(enrollment), tag, packageName, appName, if (tag == "time") 30 else null)
                    }
                    if (result.isSuccess) {
                        ok = true
                    }
                }

                val button = target as Button
                val actionKey = payload as String
                service.mainHandler.post(ButtonStateUpdater(service, ok, actionKey, button))
            }
            // Copies one direction of a stream pair until it ends
            2 -> {
                val socket = payload as Socket
                val inputStream = extra as InputStream
                val outputStream = data as OutputStream

                // Reads up to 32768 bytes per call and flushes each chunk, so data is forwarded
                // without waiting for the buffer to fill.
                val buffer = ByteArray(32768)
                try {
                    while (true) {
                        val read = inputStream.read(buffer)
                        if (read < 0) break
                        outputStream.write(buffer, 0, read)
                        outputStream.flush()
                    }
                } catch (e: Exception) {
                    // Ignored
                }
                // Half-closing output tells the peer this direction has ended while the opposite
                // copy may still run, and the latch then lets a waiter learn that one direction
                // finished.
                runCatching {
                    socket.shutdownOutput()
                }
                (target as CountDownLatch).countDown()
            }
            // Answers a UDP request and sends the wrapped reply back to the client
            else -> {
                val socket = target as DatagramSocket
                val clientAddress = payload as SocketAddress
                val server = owner as Socks5Server
                val request = extra as ByteArray

                // A null response means nothing is sent. Otherwise the reply is wrapped with the
                // address from the request's SOCKS UDP header before it goes to the client.
                val response = (server.dnsHandler as (ByteArray) -> Any?).invoke(request) as ByteArray?
                if (response != null) {
                    val header = data as SocksUdpHeader
                    val packet = SocksUdpHeader.wrap(header.address, response, response.size)
                    // Send errors are dropped, so a failed reply is lost without notice.
                    runCatching {
                        val datagramPacket = DatagramPacket(packet, packet.size, clientAddress)
                        socket.send(datagramPacket)
                    }
                }
            }
        }
    }
}
