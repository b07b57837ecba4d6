/*
 * STAND-IN, not product code. A small working replacement for the phone system's app API
 * (`<base>/app/v1/...`) that app/enrollment/ApiClient.kt talks to; the real server can't be had
 * here. It keeps real state in memory (sign-in codes it issued, devices and their bearer tokens,
 * account config, presence, directory, voicemail, uploaded phone contacts, meeting rooms and
 * rosters, call history) and serves it over plain HTTP, or HTTPS with a certificate it makes, on
 * loopback only. Every answer is computed from that state and from what the app sent.
 *
 * Use from a test (in process, free port):
 *
 *     val server = PhoneSystemStub(https = false).start()         // server.baseUrl = http://localhost:<port>
 *     val code = server.issueCode("display_name" to "Ann", "presence_enabled" to true)  // config overrides
 *     val ext = server.extensionOf(code)                           // sip_user of that code ("201", "202", ...)
 *     ApiClient.redeemCode(context, EnrollLink(server.baseUrl, code), null)  // or the link server.signInLink(code)
 *     server.addColleague("301", "Bob", state = "away", note = "lunch")      // directory + presence list
 *     server.addVoicemail(ext, from = "301", fromName = "Bob")               // returns the message id
 *     server.addCall(ext, number = "301", name = "Bob", missed = true)       // call history (recents)
 *     server.addRoom("800", "Board room", video = true); server.joinRoom("800", "301", "Bob")
 *     server.updateConfig(code, "sip_port" to 5070)  // what the next GET config returns
 *     server.revoke(code)                            // that device now gets 401 everywhere
 *     server.presenceOf(ext); server.storedContacts(code); server.received
 *     server.stop()
 *
 * HTTPS: PhoneSystemStub(https = true) presents a self-signed certificate for "localhost", so the app's
 * pinning path runs: without a pin the handshake fails (ServerCertificateException carries the
 * certificate); with pin = server.certificatePin (Base64 SHA-256 of its public key) it is accepted.
 *
 * By hand: mvn -o -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=phonesystem.PhoneSystemStub -Dexec.arguments=--https,--port=8443
 * (both arguments optional; prints the base URL, a sign-in link, the pin and the certificate's SHA-256 fingerprint;
 * Enter issues another code, q stops).
 * Use exec.arguments, not exec.args: the latter would also reach the build's own aapt exec step.
 *
 * The API (JSON in and out; every action but enroll needs "Authorization: Bearer <api_token>" and
 * "X-Mirafen-Domain: <domain>"; 401 for a missing, unknown or revoked token, 403 for another domain):
 *   POST enroll {code, device{...}}  403 unknown code, 404 used or withdrawn code; else
 *        {ok, api_token, domain, email, display_name, sip_user, sip_password, auth_user, sip_host, sip_port,
 *         proxy, sip_transport, srtp, stun, ice, verify_tls, register_expires, presence_enabled,
 *         voicemail_enabled, recents_enabled}
 *   GET  config                      the same fields without api_token
 *   GET  presence                    {ok, state, message}
 *   POST presence {state, message}   {ok, published, state, message}; published = the account's presence_enabled
 *   GET  presence/list               {ok, people[{extension, state, presence, note}]}  (everyone but the caller)
 *   GET  directory                   {ok, colleagues[{extension, name, email, state, presence, note}]}
 *   GET  recents                     {ok, calls[{number, name, outgoing, missed, started_at, duration}]} newest
 *                                    first; started_at in epoch seconds, duration in seconds
 *   GET  voicemail                   {ok, enabled, new, messages[{id, new, urgent, from, from_name, received_at, duration}]}
 *   POST voicemail {id, action}      action read | unread | delete; {ok, new}; 404 for an unknown id
 *   GET  voicemail/audio/<id>        audio/wav (a short tone)
 *   POST contacts {chunk, final, contacts[{name, number, type}]}  {ok, stored} (contacts with a number in
 *                                    this chunk); chunk 0 starts an upload, final replaces the stored set;
 *                                    409 for a chunk out of order.  POST contacts {remove: true} {ok, removed}
 *   GET  meetings                    {ok, video, rooms[{extension, name, video, recording, pin}],
 *                                     group_video{maxParticipants, defaultTier, tiers[{tier, label, detail,
 *                                     width, height, framerate, maxBitrateKbps}]}}
 *   GET  meetings/roster/<extension> {ok, count, full, participants[{id, name, highlighted, host}]}
 * Errors: {"ok": false, "message": text}; 401 and the enrolment refusals carry no text, so the app words them.
 */
package phonesystem

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import kotlin.math.PI
import kotlin.math.sin

class PhoneSystemStub(
    val https: Boolean = false,
    val domain: String = "mirafen.test",
    private val port: Int = 0,
    /** A path before `/a/` and `/app/v1/`, as a phone system served under a tenant path has ("" for none). */
    private val basePath: String = "",
) {
    /** One request as the app sent it (body null for GET or a body that is not JSON). */
    data class Received(
        val method: String,
        val action: String,
        val authorization: String?,
        val domain: String?,
        val body: JSONObject?,
    )

    private class Code(val config: JSONObject) {
        var device: Device? = null
        var withdrawn = false
    }

    private class Device(val token: String, val code: Code) {
        val contacts = mutableListOf<JSONObject>()
        val staged = mutableListOf<JSONObject>()
        var nextChunk = 0
        val extension: String get() = code.config.optString("sip_user")
    }

    private class Person(val extension: String) {
        var name = ""
        var email = ""
        var state = "available"
        var note = ""
        /** Set for seeded colleagues; enrolled people are online while a device of theirs is signed in. */
        var presence: String? = null
        val voicemail = mutableListOf<JSONObject>()
        val calls = mutableListOf<JSONObject>()
    }

    private val random = SecureRandom()
    private val codes = linkedMapOf<String, Code>()
    private val devices = linkedMapOf<String, Device>()
    private val people = sortedMapOf<String, Person>()
    private val rooms = mutableListOf<JSONObject>()
    private val rosters = mutableMapOf<String, MutableList<JSONObject>>()
    private val log = mutableListOf<Received>()
    private var nextExtension = 201
    private var nextVoicemailId = 1L

    @Volatile var meetingsVideo = true
    @Volatile var maxParticipants = 6
    @Volatile var defaultTier = "medium"
    val tiers = mutableListOf(
        tier("low", "Low", "360p · up to 300 kbps", 480, 360, 15, 300),
        tier("medium", "Medium", "480p · up to 600 kbps", 640, 480, 24, 600),
        tier("high", "High", "720p · up to 1500 kbps", 1280, 720, 30, 1500),
    )

    private val held: HeldCertificate? = if (https) {
        HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").build()
    } else {
        null
    }

    /** The certificate the HTTPS server presents (null over plain HTTP). */
    val certificate: X509Certificate? get() = held?.certificate

    /** Base64 SHA-256 of the server's public key, the pin the app stores (null over plain HTTP). */
    val certificatePin: String?
        get() = held?.let {
            Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(it.certificate.publicKey.encoded))
        }

    private var server: HttpServer? = null

    val baseUrl: String
        get() = "${if (https) "https" else "http"}://localhost:${server?.address?.port ?: error("not started")}$basePath"

    /** The sign-in link the phone system would hand out for [code]. */
    fun signInLink(code: String) = "$baseUrl/a/$code"

    fun start(): PhoneSystemStub {
        val address = InetSocketAddress(InetAddress.getLoopbackAddress(), port)
        val created = if (held != null) {
            val tls = HandshakeCertificates.Builder().heldCertificate(held).build()
            HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(tls.sslContext()) }
        } else {
            HttpServer.create(address, 0)
        }
        created.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                exchange.sendResponseHeaders(500, -1)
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

    // ---- what tests and main() use to set things up and read what the app sent ----

    /** Issues a one-time sign-in code for a new account; [overrides] replace config fields. */
    @Synchronized
    fun issueCode(vararg overrides: Pair<String, Any?>): String {
        val ext = overrides.firstOrNull { it.first == "sip_user" }?.second?.toString() ?: (nextExtension++).toString()
        val config = JSONObject()
            .put("domain", domain).put("email", "$ext@$domain").put("display_name", "User $ext")
            .put("sip_user", ext).put("sip_password", hex(12)).put("auth_user", ext)
            .put("sip_host", domain).put("sip_port", 5061).put("proxy", "").put("sip_transport", "tls")
            .put("srtp", "sdes").put("stun", "").put("ice", false).put("verify_tls", true)
            .put("register_expires", 600).put("presence_enabled", true).put("voicemail_enabled", true)
            .put("recents_enabled", true)
        overrides.forEach { (key, value) -> config.put(key, value ?: JSONObject.NULL) }
        var code = hex(4).uppercase()
        while (code in codes) code = hex(4).uppercase()
        codes[code] = Code(config)
        person(config.optString("sip_user")).apply {
            name = config.optString("display_name")
            email = config.optString("email")
        }
        return code
    }

    @Synchronized
    fun extensionOf(code: String): String = codeOf(code).config.optString("sip_user")

    /** Changes the account config that the next GET config (and the enrolment, if not yet done) returns. */
    @Synchronized
    fun updateConfig(code: String, vararg changes: Pair<String, Any?>) {
        val config = codeOf(code).config
        changes.forEach { (key, value) -> config.put(key, value ?: JSONObject.NULL) }
        people[config.optString("sip_user")]?.apply {
            name = config.optString("display_name")
            email = config.optString("email")
        }
    }

    /** Withdraws the code and signs its device out: every later call of that device gets 401. */
    @Synchronized
    fun revoke(code: String) {
        val entry = codeOf(code)
        entry.withdrawn = true
        entry.device?.let { devices.remove(it.token) }
    }

    @Synchronized
    fun tokenOf(code: String): String? = codeOf(code).device?.token

    @Synchronized
    fun addColleague(
        extension: String,
        name: String,
        state: String = "available",
        note: String = "",
        presence: String = "online",
        email: String = "",
    ) {
        person(extension).also {
            it.name = name; it.state = state; it.note = note; it.presence = presence; it.email = email
        }
    }

    @Synchronized
    fun setPresence(extension: String, state: String, note: String = "") {
        person(extension).also { it.state = state; it.note = note }
    }

    /** (state, note) as the server holds it for [extension]. */
    @Synchronized
    fun presenceOf(extension: String): Pair<String, String> = person(extension).let { it.state to it.note }

    /** Leaves a voicemail for [extension]; returns its id. */
    @Synchronized
    fun addVoicemail(
        extension: String,
        from: String,
        fromName: String = "",
        urgent: Boolean = false,
        isNew: Boolean = true,
        duration: Int = 5,
        receivedAt: Long = System.currentTimeMillis() / 1000,
    ): Long {
        val id = nextVoicemailId++
        person(extension).voicemail.add(
            0,
            JSONObject().put("id", id).put("new", isNew).put("urgent", urgent).put("from", from)
                .put("from_name", fromName).put("received_at", receivedAt).put("duration", duration),
        )
        return id
    }

    /** The messages the server holds for [extension], newest first. */
    @Synchronized
    fun voicemail(extension: String): List<JSONObject> = person(extension).voicemail.map { JSONObject(it.toString()) }

    @Synchronized
    fun addCall(
        extension: String,
        number: String,
        name: String = "",
        outgoing: Boolean = false,
        missed: Boolean = false,
        duration: Int = 0,
        startedAt: Long = System.currentTimeMillis() / 1000,
    ) {
        val calls = person(extension).calls
        calls.add(
            JSONObject().put("number", number).put("name", name).put("outgoing", outgoing).put("missed", missed)
                .put("started_at", startedAt).put("duration", duration),
        )
        calls.sortByDescending { it.optLong("started_at") }
    }

    /** The phone contacts the device of [code] has shared (after its last final chunk). */
    @Synchronized
    fun storedContacts(code: String): List<JSONObject> =
        codeOf(code).device?.contacts?.map { JSONObject(it.toString()) }.orEmpty()

    @Synchronized
    fun addRoom(extension: String, name: String, video: Boolean = true, recording: Boolean = false, pin: Boolean = false) {
        rooms.removeAll { it.optString("extension") == extension }
        rooms.add(
            JSONObject().put("extension", extension).put("name", name).put("video", video)
                .put("recording", recording).put("pin", pin),
        )
        rosters.getOrPut(extension) { mutableListOf() }
    }

    @Synchronized
    fun joinRoom(room: String, id: String, name: String, highlighted: Boolean = false, host: Boolean = false) {
        val roster = rosters[room] ?: error("no room $room")
        roster.removeAll { it.optString("id") == id }
        roster.add(JSONObject().put("id", id).put("name", name).put("highlighted", highlighted).put("host", host))
    }

    /** Every request the app made, oldest first. */
    val received: List<Received> @Synchronized get() = log.toList()

    // ---- the API ----

    private class Reply(val status: Int, val json: JSONObject? = null, val bytes: ByteArray? = null)

    private fun ok(json: JSONObject = JSONObject()) = Reply(200, json.put("ok", true))

    private fun fail(status: Int, message: String? = null) =
        Reply(status, JSONObject().put("ok", false).apply { if (message != null) put("message", message) })

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.removePrefix(basePath)
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = try { JSONObject(text) } catch (_: Exception) { null }
        val reply = synchronized(this) {
            val action = path.removePrefix("/app/v1/")
            log.add(
                Received(
                    method,
                    action,
                    exchange.requestHeaders.getFirst("Authorization"),
                    exchange.requestHeaders.getFirst("X-Mirafen-Domain"),
                    body,
                ),
            )
            when {
                !path.startsWith("/app/v1/") -> fail(404, "Not found.")
                method == "POST" && body == null -> fail(400, "The request body is not JSON.")
                action == "enroll" -> if (method == "POST") enroll(body!!) else fail(405, "Use POST.")
                else -> authorised(exchange)
                    ?.let { route(method, action, it, body, exchange.requestHeaders.getFirst("X-Mirafen-Domain")) }
                    ?: fail(401)
            }
        }
        val bytes = reply.bytes ?: reply.json!!.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", if (reply.bytes != null) "audio/wav" else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** The device whose bearer token the request carries, or null (401). */
    private fun authorised(exchange: HttpExchange): Device? {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return null
        if (!header.startsWith("Bearer ")) return null
        return devices[header.removePrefix("Bearer ")]
    }

    private fun route(method: String, action: String, device: Device, body: JSONObject?, headerDomain: String?): Reply {
        val config = device.code.config
        if (headerDomain != config.optString("domain")) {
            return fail(403, "This phone does not belong to ${headerDomain ?: "any domain"}.")
        }
        val me = person(device.extension)
        val get = method == "GET"
        return when {
            action == "config" && get -> ok(JSONObject(config.toString()))
            action == "presence" && get -> ok(JSONObject().put("state", me.state).put("message", me.note))
            action == "presence" && !get -> setPresence(me, config, body!!)
            action == "presence/list" && get -> ok(JSONObject().put("people", JSONArray(others(me).map {
                JSONObject().put("extension", it.extension).put("state", it.state)
                    .put("presence", presenceOf(it)).put("note", it.note)
            })))
            action == "directory" && get -> ok(JSONObject().put("colleagues", JSONArray(others(me).map {
                JSONObject().put("extension", it.extension).put("name", it.name).put("email", it.email)
                    .put("state", it.state).put("presence", presenceOf(it)).put("note", it.note)
            })))
            action == "recents" && get -> ok(JSONObject().put("calls", JSONArray(me.calls.map { JSONObject(it.toString()) })))
            action == "voicemail" && get -> voicemailList(me, config)
            action == "voicemail" && !get -> voicemailAction(me, body!!)
            action.startsWith("voicemail/audio/") && get -> {
                val id = action.removePrefix("voicemail/audio/").toLongOrNull()
                val message = me.voicemail.firstOrNull { it.optLong("id") == id }
                    ?: return fail(404, "No such message.")
                Reply(200, bytes = wav(message.optInt("duration"), message.optLong("id")))
            }
            action == "contacts" && !get -> contacts(device, body!!)
            action == "meetings" && get -> ok(
                JSONObject().put("video", meetingsVideo)
                    .put("rooms", JSONArray(rooms.map { JSONObject(it.toString()) }))
                    .put("group_video", JSONObject().put("maxParticipants", maxParticipants)
                        .put("defaultTier", defaultTier).put("tiers", JSONArray(tiers))),
            )
            action.startsWith("meetings/roster/") && get -> {
                val roster = rosters[action.removePrefix("meetings/roster/")] ?: return fail(404, "No such room.")
                ok(JSONObject().put("count", roster.size).put("full", roster.size >= maxParticipants)
                    .put("participants", JSONArray(roster.map { JSONObject(it.toString()) })))
            }
            else -> fail(404, "No such action: $method $action")
        }
    }

    private fun enroll(body: JSONObject): Reply {
        val code = codes[body.optString("code").trim().uppercase()] ?: return fail(403)
        if (code.withdrawn || code.device != null) return fail(404)
        val device = Device(hex(16), code)
        code.device = device
        devices[device.token] = device
        return ok(JSONObject(code.config.toString()).put("api_token", device.token))
    }

    private fun setPresence(me: Person, config: JSONObject, body: JSONObject): Reply {
        val state = body.optString("state")
        if (state !in STATES) return fail(400, "Unknown status \"$state\".")
        val published = config.optBoolean("presence_enabled")
        if (published) {
            me.state = state
            me.note = body.optString("message")
        }
        return ok(JSONObject().put("published", published).put("state", me.state).put("message", me.note))
    }

    private fun voicemailList(me: Person, config: JSONObject): Reply {
        val enabled = config.optBoolean("voicemail_enabled")
        val messages = if (enabled) me.voicemail else emptyList()
        return ok(
            JSONObject().put("enabled", enabled).put("new", messages.count { it.optBoolean("new") })
                .put("messages", JSONArray(messages.map { JSONObject(it.toString()) })),
        )
    }

    private fun voicemailAction(me: Person, body: JSONObject): Reply {
        val id = body.optLong("id")
        val action = body.optString("action")
        val message = me.voicemail.firstOrNull { it.optLong("id") == id } ?: return fail(404, "No such message.")
        when (action) {
            "read" -> message.put("new", false)
            "unread" -> message.put("new", true)
            "delete" -> me.voicemail.remove(message)
            else -> return fail(400, "Unknown action \"$action\".")
        }
        return ok(JSONObject().put("new", me.voicemail.count { it.optBoolean("new") }))
    }

    private fun contacts(device: Device, body: JSONObject): Reply {
        if (body.optBoolean("remove")) {
            val removed = device.contacts.size
            device.contacts.clear()
            device.staged.clear()
            device.nextChunk = 0
            return ok(JSONObject().put("removed", removed))
        }
        val chunk = body.optInt("chunk", -1)
        if (chunk == 0) {
            device.staged.clear()
            device.nextChunk = 0
        }
        if (chunk != device.nextChunk) return fail(409, "Chunk $chunk arrived out of order.")
        val list = body.optJSONArray("contacts") ?: JSONArray()
        var stored = 0
        for (i in 0 until list.length()) {
            val contact = list.optJSONObject(i) ?: continue
            if (contact.optString("number").isBlank()) continue
            device.staged.add(
                JSONObject().put("name", contact.optString("name")).put("number", contact.optString("number"))
                    .put("type", contact.optString("type")),
            )
            stored++
        }
        device.nextChunk++
        if (body.optBoolean("final")) {
            device.contacts.clear()
            device.contacts.addAll(device.staged)
            device.staged.clear()
            device.nextChunk = 0
        }
        return ok(JSONObject().put("stored", stored))
    }

    // ---- helpers ----

    private fun codeOf(code: String) = codes[code] ?: error("no code $code")

    private fun person(extension: String) = people.getOrPut(extension) { Person(extension) }

    private fun others(me: Person) = people.values.filter { it !== me }

    private fun presenceOf(person: Person): String = person.presence
        ?: if (devices.values.any { it.extension == person.extension }) "online" else "offline"

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun tier(id: String, label: String, detail: String, width: Int, height: Int, fps: Int, kbps: Int) =
        JSONObject().put("tier", id).put("label", label).put("detail", detail).put("width", width)
            .put("height", height).put("framerate", fps).put("maxBitrateKbps", kbps)

    /** A mono 16-bit 8 kHz tone, as long as the message (at most 5 s); its pitch tells messages apart. */
    private fun wav(seconds: Int, id: Long): ByteArray {
        val rate = 8000
        val samples = rate * seconds.coerceIn(1, 5)
        val out = ByteArrayOutputStream()
        fun int(v: Int, size: Int) = repeat(size) { out.write((v shr (8 * it)) and 0xff) }
        out.write("RIFF".toByteArray()); int(36 + samples * 2, 4); out.write("WAVEfmt ".toByteArray())
        int(16, 4); int(1, 2); int(1, 2); int(rate, 4); int(rate * 2, 4); int(2, 2); int(16, 2)
        out.write("data".toByteArray()); int(samples * 2, 4)
        val pitch = 440.0 + 110.0 * (id % 4)
        for (i in 0 until samples) int((sin(2 * PI * pitch * i / rate) * 8000).toInt(), 2)
        return out.toByteArray()
    }

    companion object {
        private val STATES = setOf("available", "away", "busy", "dnd", "oncall", "offline")

        /** Starts the stand-in by hand with a little sample data (see the top of this file). */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstNotNullOfOrNull { it.removePrefix("--port=").takeIf { p -> p != it }?.toIntOrNull() } ?: 0
            val stub = PhoneSystemStub(https = "--https" in args, port = port).start()
            stub.addColleague("301", "Bob Baker", state = "away", note = "At lunch")
            stub.addColleague("302", "Carla Diaz", state = "busy")
            stub.addRoom("800", "Board room", video = true, recording = true)
            stub.joinRoom("800", "301", "Bob Baker")
            val code = stub.issueCode("display_name" to "Ann Adams")
            stub.addVoicemail(stub.extensionOf(code), from = "301", fromName = "Bob Baker", duration = 4)
            stub.addCall(stub.extensionOf(code), number = "302", name = "Carla Diaz", missed = true)
            println("Phone system stand-in at ${stub.baseUrl}")
            stub.certificatePin?.let { println("certificate pin: $it") }
            // As the app's certificate dialog shows it, so a person can compare the two.
            stub.certificate?.let { cert ->
                println("certificate fingerprint: " + MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString(":") { "%02X".format(it) })
            }
            println("sign-in link: ${stub.signInLink(code)}   (Enter: another code, q: stop)")
            while (true) {
                // Without a console (stdin closed) it serves until the process is stopped.
                val line = readlnOrNull() ?: return Thread.currentThread().join()
                if (line.trim() == "q") break
                println("sign-in link: ${stub.signInLink(stub.issueCode())}")
            }
            stub.stop()
        }
    }
}
