/*
 * STAND-IN, not the licence server, and it ALWAYS REFUSES. The real licence server is not rebuilt
 * here: this one answers the two calls app.enrollment.LicenceService makes, on loopback, and
 * refuses every one of them with 403 {"ok": false, "error": REFUSAL}. No key passes it, and no
 * release is ever offered.
 *   POST /api/licence/validate {key, app_version}
 *   POST /api/licence/release  {key}
 *
 * The app finds its licence server in prefs "mirafen.settings"/"licence_server" (default: the
 * string licence_server_url, http://localhost:8790). Use from a test (in process, free port):
 *
 *     val server = LicenceServerStub().start()       // server.baseUrl = http://localhost:<port>
 *     context.getSharedPreferences("mirafen.settings", 0).edit().putString("licence_server", server.baseUrl).commit()
 *     server.received                                 // what the app sent (path, body), oldest first
 *     server.stop()
 *
 * By hand: mvn -o -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=licenceserver.LicenceServerStub -Dexec.arguments=--port=8790
 */
package licenceserver

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress

class LicenceServerStub(private val port: Int = 0) {
    private var server: HttpServer? = null
    private val log = mutableListOf<Pair<String, JSONObject?>>()

    val baseUrl: String
        get() = "http://localhost:${server?.address?.port ?: error("not started")}"

    /** Every request the app made (path, JSON body), oldest first. */
    val received: List<Pair<String, JSONObject?>> @Synchronized get() = log.toList()

    fun start(): LicenceServerStub {
        val created = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        created.createContext("/") { exchange ->
            try {
                val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                synchronized(this) { log.add(exchange.requestURI.path to runCatching { JSONObject(text) }.getOrNull()) }
                val bytes = JSONObject().put("ok", false).put("error", REFUSAL).toString().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                exchange.sendResponseHeaders(403, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            } finally {
                exchange.close()
            }
        }
        created.start()
        server = created
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    companion object {
        const val REFUSAL = "This licence server stand-in accepts no licence key."

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstNotNullOfOrNull { it.removePrefix("--port=").takeIf { p -> p != it }?.toIntOrNull() } ?: 8790
            val stub = LicenceServerStub(port).start()
            println("Licence server stand-in (refuses everything) at ${stub.baseUrl}; Enter stops it")
            readlnOrNull() ?: Thread.currentThread().join()
            stub.stop()
        }
    }
}
