/*
 * Tests the enrollment API client against a local phone-system stub. Redeeming a sign-in code
 * stores an account and token under the Robolectric application context, and later calls such as
 * config fetch, presence and contact upload use them. stub() records every stub it starts, so the
 * @After hook stops all of them, plus the one bare HttpServer if a test created it.
 */
package app.enrollment

import app.calls.ContactItem
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import phonesystem.PhoneSystemStub
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val context = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<PhoneSystemStub>()
    private var bare: HttpServer? = null

    @After
    fun stop() {
        servers.forEach { it.stop() }
        bare?.stop(0)
    }

    /**
     * Plain HTTP by default. With https=true the stub serves a certificate the client does not yet
     * trust, which the certificate test needs.
     */
    private fun stub(https: Boolean = false) = PhoneSystemStub(https).start().also { servers += it }

    /**
     * Returns the thrown ApiException so the test can check its code and message. Any other
     * exception, or none at all, fails the test.
     */
    private fun failure(block: () -> Unit): ApiException = assertThrows(ApiException::class.java) { block() }

    @Test
    fun callsCarryTheBearerAndDomainAndARevokedDeviceGets401() {
        val server = stub()
        val code = server.issueCode()
        ApiClient.redeemCode(context, EnrollLink(server.baseUrl, code), null)
        val token = server.tokenOf(code)
        // The port changes only after redeeming, so a 5070 result can come only from fetchConfig's
        // own request.
        server.updateConfig(code, "sip_port" to 5070)

        assertEquals(5070, ApiClient.fetchConfig(context)!!.port)
        // received is in arrival order, so last() is the config call just made.
        val sent = server.received.last()
        assertEquals("config", sent.action)
        assertEquals("Bearer $token", sent.authorization)
        assertEquals(server.domain, sent.domain)

        // Revoking the code kills its token on the stub. The next authenticated call must turn the
        // 401 into an ApiException carrying the sign-out text, not the generic unreachable
        // message.
        server.revoke(code)
        val revoked = failure { ApiClient.fetchConfig(context) }
        assertEquals(401, revoked.code)
        assertEquals("This phone has been signed out. Ask your administrator for a new code.", revoked.message)
    }

    @Test
    fun theErrorTextIsErrorThenMessageThenTheStatusText() {
        val server = stub()
        val account = ApiClient.redeemCode(context, EnrollLink(server.baseUrl, server.issueCode()), null)
        var status = 200
        var reply = ""
        // Port 0 lets the system pick a free loopback port. The handler reads status and reply on
        // each request, so answer() can change the response between calls without a restart.
        bare = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val bytes = reply.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
                exchange.close()
            }
            start()
        }
        // The redeemed account with only its base URL changed, so requests reach the bare server
        // and only the client's error-text rules are exercised.
        val elsewhere = account.copy(baseUrl = "http://localhost:${bare!!.address.port}")
        fun answer(code: Int, body: String) {
            status = code
            reply = body
        }
        fun message(code: Int, body: String): String? {
            answer(code, body)
            return failure { ApiClient.apiRequest(elsewhere, "t", "presence", null) }.message
        }

        // Precedence traced: a non-empty error wins (A); an empty error falls back to message (B);
        // a body that is not JSON falls back to the status text with its HTTP code (502).
        assertEquals("A", message(400, """{"error":"A","message":"B"}"""))
        assertEquals("B", message(400, """{"error":"","message":"B"}"""))
        assertEquals("The phone system could not be reached (HTTP 502).", message(502, "<html>"))
        // A success status whose body says ok:false fails too; one without "ok" follows the status.
        assertEquals("The phone system could not be reached (HTTP 200).", message(200, """{"ok":false}"""))
        answer(200, """{"state":"away"}""")
        assertEquals("away", ApiClient.apiRequest(elsewhere, "t", "presence", null).getString("state"))
    }

    @Test
    fun anUnknownCertificateIsReportedAndThePinOfItsKeyIsStored() {
        val server = stub(https = true)
        val link = EnrollLink(server.baseUrl, server.issueCode())

        val refused = assertThrows(ServerCertificateException::class.java) {
            ApiClient.redeemCode(context, link, null)
        }
        assertEquals(server.certificate, refused.certificate)

        val account = ApiClient.redeemCode(context, link, server.certificatePin)
        assertEquals(server.certificatePin, account.pin)
        // Later calls trust the server through the stored pin.
        assertEquals(account, ApiClient.fetchConfig(context))
    }

    @Test
    fun contactsGoInChunksOf500WithOnlyTheLastFinal() {
        val server = stub()
        val code = server.issueCode()
        ApiClient.redeemCode(context, EnrollLink(server.baseUrl, code), null)
        val items = (1..1201).map { ContactItem("Name $it", "+1555$it", "mobile") }

        assertEquals(1201, ApiClient.uploadContacts(context, items))
        val chunks = server.received.filter { it.action == "contacts" }.map { it.body!! }
        assertEquals(listOf(0, 1, 2), chunks.map { it.getInt("chunk") })
        assertEquals(listOf(false, false, true), chunks.map { it.getBoolean("final") })
        assertEquals(listOf(500, 500, 201), chunks.map { it.getJSONArray("contacts").length() })
        assertEquals(1201, server.storedContacts(code).size)

        ApiClient.clearContacts(context)
        assertTrue(server.storedContacts(code).isEmpty())
    }
}
