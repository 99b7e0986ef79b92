/*
 * Tests the app's HTTP server end to end under Robolectric: the real ServerController is started
 * on a free loopback port, and plain HttpURLConnection or raw socket requests act as browsers. A
 * typical test calls start, then login or connect to get a session cookie and CSRF token, then
 * checks status codes, headers, bodies and the rows left in the app's inbox and history flows. Any
 * blocking or suspending work goes through pump, which keeps the main looper idling while a
 * background thread waits. reset before each test clears the shared database and the FileProvider
 * cache, and stop afterwards shuts the server down.
 */
package com.dortezo.server

import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.dortezo.DorteZoApplication
import com.dortezo.database.DorteZoDatabase
import com.dortezo.model.AppSettings
import com.dortezo.model.ServerStatus
import com.dortezo.model.TransferMode
import com.dortezo.stubs.StandInDocumentsProvider
import com.dortezo.stubs.StandInNetwork
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The web jobs and their rules, over real HTTP on loopback, through the app's own ServerController. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val app = ApplicationProvider.getApplicationContext<DorteZoApplication>()
    /**
     * A getter, so each use reads the application's current controller instead of holding one
     * captured at construction.
     */
    private val controller get() = app.controller
    /**
     * Zero until start picks a free port; host is built from it on each use.
     */
    private var port = 0
    private val host get() = "${StandInNetwork.LOOPBACK}:$port"

    private class Reply(val code: Int, val body: ByteArray, val headers: Map<String?, List<String>>) {
        val text get() = String(body)
        val json get() = Json.parseToJsonElement(text).jsonObject
        /**
         * Case-insensitive lookup that returns only the first value. HttpURLConnection lists the
         * status line under a null key, hence the nullable key type.
         */
        fun header(name: String) = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
    }

    /**
     * The session cookie's value and the CSRF token returned in the login body.
     */
    private class Browser(val cookie: String, val csrf: String)

    @Before fun reset() {
        /**
         * Every test starts with the loopback network connected, whatever an earlier test set;
         * losingTheNetworkStopsTheServer sets it to null.
         */
        StandInNetwork.connect(app, StandInNetwork.LOOPBACK)
        // The database and FileProvider's path cache outlive a test's Application.
        runBlocking(Dispatchers.IO) { DorteZoDatabase.get(app).clearAllTables() }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * Runs after each test, so the next test starts the server again on a fresh port.
     */
    @After fun stop() = pump { controller.stop() }

    /** Runs [block] off the main thread while the test thread keeps Android's main loop going. */
    private fun <T> pump(block: suspend () -> T): T {
        val result = CompletableFuture<T>()
        // Any failure, assertion errors included, lands in the future; get then rethrows it
        // wrapped in an ExecutionException.
        thread { runCatching { runBlocking { block() } }.fold(result::complete, result::completeExceptionally) }
        // Polls every 2 ms and idles the main looper in between, so work the block waits for on
        // the main thread gets to run.
        while (!result.isDone) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(2) }
        return result.get()
    }

    private fun start(settings: AppSettings = AppSettings(mode = TransferMode.SEND_RECEIVE)) {
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the
        // server can bind that port.
        port = ServerSocket(0).use { it.localPort }
        pump { controller.updateSettings(settings.copy(port = port)); controller.start() }
        // On failure the controller's error text becomes the assertion message.
        assertEquals(controller.state.value.error, ServerStatus.RUNNING, controller.state.value.status)
    }

    private fun request(method: String, path: String, body: ByteArray? = null, browser: Browser? = null,
                        headers: Map<String, String> = emptyMap(), chunked: Boolean = false): Reply = pump {
        val connection = URL("http://$host$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        // A browser always sends its cookie and CSRF token, on reads as well as writes.
        browser?.let { connection.setRequestProperty("Cookie", "dortezo_session=${it.cookie}"); connection.setRequestProperty("X-CSRF-Token", it.csrf) }
        // Anonymous GETs, such as /api/info, go out without the X-DorteZo header.
        if (browser != null || body != null) connection.setRequestProperty("X-DorteZo", "1")
        // Extra headers are applied last, so a test can override X-DorteZo, for example with "0".
        headers.forEach(connection::setRequestProperty)
        if (body != null) {
            connection.doOutput = true
            // The fixed-length mode sends a Content-Length; the chunked mode (8192-byte chunks)
            // sends none, which the upload limit test needs.
            if (chunked) connection.setChunkedStreamingMode(8_192) else connection.setFixedLengthStreamingMode(body.size)
            // A write failure is ignored, so the reply can still be read when the server answers
            // before taking the whole body.
            runCatching { connection.outputStream.use { it.write(body) } }
        }
        // HttpURLConnection throws from inputStream on codes of 400 and above, so those use
        // errorStream. That may be null, which gives an empty body.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        Reply(connection.responseCode, stream?.use(InputStream::readBytes) ?: ByteArray(0), connection.headerFields)
    }

    /**
     * json("text" to "hi") gives the bytes of {"text":"hi"}; every value is a JSON string.
     */
    private fun json(vararg pairs: Pair<String, String>) =
        JsonObject(pairs.associate { it.first to kotlinx.serialization.json.JsonPrimitive(it.second) }).toString().toByteArray()

    private fun login(name: String = "Laptop", pin: String? = null): Pair<Reply, Browser?> {
        // The pin field is sent only when a pin is given.
        val reply = request("POST", "/api/session", json(*listOfNotNull("name" to name, pin?.let { "pin" to it }).toTypedArray()))
        // The cookie value is the text between "dortezo_session=" and the first ';'; it is null
        // when the reply sets no cookie.
        val cookie = reply.header("Set-Cookie")?.substringAfter("dortezo_session=")?.substringBefore(';')
        // A refused login sets no cookie, so the Browser is null.
        return reply to cookie?.let { Browser(it, reply.json["csrf"]!!.jsonPrimitive.content) }
    }

    /** Logs in and approves the browser on the phone. */
    private fun connect(): Browser {
        // single throws unless exactly one device is waiting. A second connect in the same test
        // still works, because the first browser is already approved.
        val browser = login().second!!
        controller.approve(controller.devices.value.single { !it.approved }.id)
        return browser
    }

    /**
     * URL encoding turns "Café notes.txt" into "Caf%C3%A9+notes.txt".
     */
    private fun upload(browser: Browser?, name: String, bytes: ByteArray, chunked: Boolean = false) =
        request("POST", "/api/upload", bytes, browser, mapOf("X-Filename" to URLEncoder.encode(name, "UTF-8")), chunked)

    /** Shares files of this machine through the stand-in document provider, as the Shared page does. */
    private fun share(vararg files: File) = pump {
        StandInDocumentsProvider.install()
        files.forEach { app.content.addShared(StandInDocumentsProvider.documentUri(it), false) }
        // Returns the available files, whose ids the tests use in preview and download paths.
        app.content.availableFiles()
    }

    private fun tempFile(name: String, size: Long): File = File(app.cacheDir, name).apply {
        // setLength makes a sparse file of the full size, so 256 MiB costs almost nothing to
        // create; only the first three bytes are written.
        RandomAccessFile(this, "rw").use { it.setLength(size); it.write(byteArrayOf(1, 2, 3)) }
    }

    /** Starts a download and reads its first bytes, leaving the rest unread so the transfer stays active. */
    private fun holdDownload(browser: Browser, id: String): InputStream = pump {
        val connection = URL("http://$host/api/download/$id").openConnection() as HttpURLConnection
        connection.setRequestProperty("Cookie", "dortezo_session=${browser.cookie}")
        // Reading one byte makes sure the response has begun. The stream is returned open, which
        // keeps the server side busy.
        connection.inputStream.also { it.read() }
    }

    private fun drain(stream: InputStream): Long = pump {
        var total = 0L
        // skip may return 0 before the end, so read() decides between end of stream and
        // continuing. The runCatching covers a connection closed mid-body by a cancel.
        runCatching { stream.use { while (true) { val n = it.skip(1 shl 20); if (n <= 0 && it.read() < 0) break; total += n } } }
        total
    }

    @Test fun pageStylesAndScriptLoadUnderCsp() {
        start()
        val page = request("GET", "/", headers = mapOf("Sec-Fetch-Mode" to "navigate", "Sec-Fetch-Dest" to "document"))
        assertEquals(200, page.code)
        assertTrue(page.header("Content-Security-Policy")!!.contains("script-src 'self'; style-src 'self'"))
        // The page must contain no inline script (a script tag without src), no style element and
        // no style attribute.
        assertFalse(Regex("<script(?![^>]*src=)|<style|style=").containsMatchIn(page.text))
        assertTrue(request("GET", "/style.css").header("Content-Type")!!.startsWith("text/css"))
        assertTrue(request("GET", "/app.js").header("Content-Type")!!.contains("javascript"))
    }

    @Test fun connectWaitForApprovalAndDisconnect() {
        start()
        val info = request("GET", "/api/info").json
        assertTrue(info["approvalRequired"]!!.jsonPrimitive.boolean)
        assertFalse(info["pinRequired"]!!.jsonPrimitive.boolean)
        val (reply, browser) = login("Laptop")
        assertFalse(reply.json["approved"]!!.jsonPrimitive.boolean)
        assertFalse(request("GET", "/api/session", browser = browser!!).json["approved"]!!.jsonPrimitive.boolean)
        controller.approve(controller.devices.value.single().id)
        assertTrue(request("GET", "/api/session", browser = browser).json["approved"]!!.jsonPrimitive.boolean)
        assertEquals(200, request("DELETE", "/api/session", browser = browser).code)
        // After DELETE the same cookie is no longer accepted.
        assertEquals(401, request("GET", "/api/session", browser = browser).code)
        assertTrue(controller.devices.value.isEmpty())
    }

    @Test fun stateShowsModeLimitDevicesAndSlots() {
        start(AppSettings(mode = TransferMode.RECEIVE_ONLY, maxUploadMb = 5))
        val state = request("GET", "/api/state", browser = connect()).json
        assertEquals("RECEIVE_ONLY", state["mode"]!!.jsonPrimitive.content)
        // The limit is reported in bytes: 5 MiB is 5 × 1,048,576.
        assertEquals(5L * 1_048_576, state["maxUploadBytes"]!!.jsonPrimitive.content.toLong())
        assertEquals(1, state["connectedDevices"]!!.jsonPrimitive.int)
        // With nothing running, all three transfer slots are free; atMostThreeTransfersRunAtOnce
        // fills them.
        assertEquals(3, state["availableTransferSlots"]!!.jsonPrimitive.int)
        assertTrue(state["downloads"]!!.jsonArray.isEmpty())
    }

    @Test fun uploadLandsInInboxAndHistory() {
        start()
        val reply = upload(connect(), "Café notes.txt", "hello".toByteArray())
        assertEquals(reply.text, 201, reply.code)
        // Matched on the name the server reports, not the name that was sent.
        val inbox = pump { app.content.inbox.first() }.filter { it.title == reply.json["name"]!!.jsonPrimitive.content }
        assertEquals(5L, inbox.single().size)
        assertTrue(pump { app.content.history.first() }.any { it.title == inbox.first().title && it.direction == "Received" && it.status == "Success" })
    }

    @Test fun textOrLinkBecomesInboxText() {
        start()
        val reply = request("POST", "/api/text", json("text" to "https://example.org/a"), connect())
        assertEquals(reply.text, 201, reply.code)
        assertTrue(pump { app.content.inbox.first() }.any { it.text == "https://example.org/a" })
        // Text of only spaces is refused.
        assertEquals(400, request("POST", "/api/text", json("text" to "   "), connect()).code)
    }

    @Test fun sharedFilesListedOnlyInSendAndReceive() {
        val file = tempFile("report.pdf", 10)
        start()
        share(file)
        val browser = connect()
        val files = request("GET", "/api/files", browser = browser).json["files"]!!.jsonArray
        assertEquals("report.pdf", files.single().jsonObject["name"]!!.jsonPrimitive.content)
        // The mode is changed while the server runs. The same browser then gets 403 even for the
        // unknown id "abc".
        pump { controller.updateSettings(controller.settings.value.copy(mode = TransferMode.RECEIVE_ONLY)) }
        assertEquals(403, request("GET", "/api/files", browser = browser).code)
        assertEquals(403, request("GET", "/api/preview/abc", browser = browser).code)
        assertEquals(403, request("GET", "/api/download/abc", browser = browser).code)
    }

    @Test fun previewServesSmallImagesOnly() {
        val image = File(app.cacheDir, "photo.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 13, 10, 26, 10, 1, 2)) }
        // 300,000 bytes is too large for a preview, so the same request that served the small file
        // returns 404.
        val big = tempFile("poster.png", 300_000)
        start()
        val ids = share(image, big).associate { it.name to it.id }
        val browser = connect()
        val preview = request("GET", "/api/preview/${ids["photo.png"]}", browser = browser)
        assertEquals(200, preview.code)
        assertEquals("image/png", preview.header("Content-Type"))
        assertTrue(preview.body.contentEquals(image.readBytes()))
        assertEquals(404, request("GET", "/api/preview/${ids["poster.png"]}", browser = browser).code)
    }

    @Test fun downloadIsRecordedAsSent() {
        val file = File(app.cacheDir, "notes.txt").apply { writeText("shared text") }
        start()
        val id = share(file).single().id
        val reply = request("GET", "/api/download/$id", browser = connect())
        assertEquals("shared text", reply.text)
        // The header must end with the UTF-8 extended filename form.
        assertTrue(reply.header("Content-Disposition")!!.endsWith("filename*=UTF-8''notes.txt"))
        // The record is written once the copy ends, which may be just after the body arrived.
        val record = pump { app.content.history.first { list -> list.any { it.title == "notes.txt" } } }.single()
        assertEquals(listOf("Sent", "notes.txt", "Success", 11L), listOf(record.direction, record.title, record.status, record.size))
    }

    @Test fun browserCancelsItsOwnTransfer() {
        // 256 MiB, so the held download cannot finish while the test runs.
        val file = tempFile("movie.bin", 256L shl 20)
        start()
        val id = share(file).single().id
        val owner = connect()
        val stream = holdDownload(owner, id)
        val transfer = request("GET", "/api/state", browser = owner).json["downloads"]!!.jsonArray.single().jsonObject["id"]!!.jsonPrimitive.content
        // Another browser cannot see or cancel it.
        assertEquals(404, request("DELETE", "/api/transfers/$transfer", browser = connect()).code)
        assertEquals(200, request("DELETE", "/api/transfers/$transfer", browser = owner).code)
        // Cancelling cut the body short, so less than the whole file arrives.
        assertTrue(drain(stream) < file.length())
        val record = pump { app.content.history.first { list -> list.any { it.title == "movie.bin" } } }.single { it.title == "movie.bin" }
        assertEquals("Cancelled", record.status)
    }

    @Test fun startupProbeNeedsTheNonce() {
        start()
        // Without the probe header, and with a wrong value, the health route answers 404 as if it
        // did not exist.
        assertEquals(404, request("GET", "/api/health").code)
        assertEquals(404, request("GET", "/api/health", headers = mapOf("X-DorteZo-Probe" to "guess")).code)
        assertFalse(healthProbe(StandInNetwork.LOOPBACK, port, "guess"))
    }

    @Test fun losingTheNetworkStopsTheServer() {
        start()
        StandInNetwork.connect(app, null)
        val state = pump { controller.state.first { it.status == ServerStatus.STOPPED } }
        assertTrue(state.error!!.startsWith("The local network changed"))
    }

    @Test fun originHostAndFetchSiteMustMatch() {
        start()
        fun raw(headers: String) = pump {
            // A raw socket lets the test send any Host and Origin; HttpURLConnection does not send
            // a custom Host header by default.
            Socket(StandInNetwork.LOOPBACK, port).use { socket ->
                socket.getOutputStream().write("GET /api/info HTTP/1.1\r\n$headers\r\nConnection: close\r\n\r\n".toByteArray())
                socket.getInputStream().readBytes().decodeToString().substringBefore("\r\n")
            }
        }
        // Same Host alone, and with a matching Origin and same-origin fetch site, pass. A foreign
        // Origin, a foreign Host or a cross-site fetch gets 403.
        assertTrue(raw("Host: $host").contains("200"))
        assertTrue(raw("Host: $host\r\nOrigin: http://$host\r\nSec-Fetch-Site: same-origin").contains("200"))
        assertTrue(raw("Host: $host\r\nOrigin: http://evil.example").contains("403"))
        assertTrue(raw("Host: evil.example:$port").contains("403"))
        assertTrue(raw("Host: $host\r\nSec-Fetch-Site: cross-site").contains("403"))
    }

    @Test fun writesNeedTheBrowserHeaderAndCsrfToken() {
        start()
        val browser = connect()
        val text = json("text" to "hi")
        // A wrong token or X-DorteZo set to "0" gives 403, even on the anonymous login route,
        // while an unknown cookie gives 401.
        assertEquals(403, request("POST", "/api/text", text, Browser(browser.cookie, "wrong")).code)
        assertEquals(403, request("POST", "/api/text", text, browser, mapOf("X-DorteZo" to "0")).code)
        assertEquals(403, request("POST", "/api/session", json("name" to "x"), headers = mapOf("X-DorteZo" to "0")).code)
        assertEquals(401, request("POST", "/api/text", text, Browser("stolen", browser.csrf)).code)
        assertEquals(201, request("POST", "/api/text", text, browser).code)
    }

    @Test fun approvalGuardsEveryRouteAndDisconnectEndsTheSession() {
        start()
        val (_, waiting) = login()
        // A browser still waiting for approval gets 401 on reads and uploads, and again after it
        // is disconnected.
        assertEquals(401, request("GET", "/api/state", browser = waiting).code)
        assertEquals(401, upload(waiting, "a.txt", byteArrayOf(1)).code)
        val device = controller.devices.value.single()
        controller.approve(device.id)
        assertEquals(200, request("GET", "/api/state", browser = waiting).code)
        controller.disconnect(device.id)
        assertEquals(401, request("GET", "/api/state", browser = waiting).code)
    }

    @Test fun pinIsCheckedAndAttemptsAreLimited() {
        start(AppSettings(mode = TransferMode.SEND_RECEIVE, pinEnabled = true, connectionApproval = false))
        val pin = controller.state.value.pin!!
        assertTrue(request("GET", "/api/info").json["pinRequired"]!!.jsonPrimitive.boolean)
        // Putting "x" in front of the real PIN makes a value that is surely wrong.
        assertEquals(401, login(pin = "x$pin").first.code)
        val (reply, browser) = login(pin = pin)
        assertTrue(reply.json["approved"]!!.jsonPrimitive.boolean)
        assertEquals(200, request("GET", "/api/state", browser = browser).code)
        repeat(6) { assertEquals(401, login(pin = "wrong").first.code) }
        // The ninth attempt within a minute is refused even with the right PIN.
        assertEquals(429, login(pin = pin).first.code)
    }

    @Test fun atMostThreeTransfersRunAtOnce() {
        val file = tempFile("big.bin", 256L shl 20)
        start()
        val id = share(file).single().id
        val browser = connect()
        // Three held downloads fill every slot.
        val held = List(3) { holdDownload(browser, id) }
        assertEquals(0, request("GET", "/api/state", browser = browser).json["availableTransferSlots"]!!.jsonPrimitive.int)
        // Downloads and uploads share the slots, so both are refused with 429.
        assertEquals(429, request("GET", "/api/download/$id", browser = browser).code)
        assertEquals(429, upload(browser, "late.txt", byteArrayOf(1)).code)
        request("GET", "/api/state", browser = browser).json["downloads"]!!.jsonArray.forEach {
            request("DELETE", "/api/transfers/${it.jsonObject["id"]!!.jsonPrimitive.content}", browser = browser)
        }
        // The transfers were cancelled above, and draining closes their connections so the slots
        // can be taken again.
        held.forEach(::drain)
        assertEquals(201, upload(browser, "late.txt", byteArrayOf(1)).code)
    }

    @Test fun uploadLimitIsEnforcedWithAndWithoutLength() {
        start(AppSettings(mode = TransferMode.SEND_RECEIVE, maxUploadMb = 1))
        val browser = connect()
        val tooBig = ByteArray(1_048_576 + 1)
        // The limit is 1,048,576 bytes. One byte over is refused whether or not a length is sent,
        // and exactly the limit is accepted.
        assertEquals(413, upload(browser, "big.bin", tooBig).code)
        assertEquals(413, upload(browser, "big.bin", tooBig, chunked = true).code)
        assertEquals(201, upload(browser, "fits.bin", ByteArray(1_048_576)).code)
        // Refused uploads leave no inbox item behind.
        assertTrue(pump { app.content.inbox.first() }.none { it.title.startsWith("big") })
    }

    @Test fun fileNamesAndIdsAreValidated() {
        start()
        val browser = connect()
        // Path separators, a leading dot, a colon, a direction override, an empty name and 181
        // characters are all refused; 180 characters pass below.
        listOf("../x.txt", "a/b.txt", "a\\b.txt", ".hidden", "c:d", "a\u202Etxt.exe", "x".repeat(181), "").forEach {
            assertEquals(it, 400, upload(browser, it, byteArrayOf(1)).code)
        }
        // The name is sent without URL encoding, so the broken percent sequence reaches the server
        // as it is.
        assertEquals(400, request("POST", "/api/upload", byteArrayOf(1), browser, mapOf("X-Filename" to "%zz")).code)
        assertEquals(201, upload(browser, "x".repeat(180), byteArrayOf(1)).code)
        // Ids with bad characters, of 64 characters or of 129 characters give 404 rather than 400.
        assertEquals(404, request("GET", "/api/download/bad!id", browser = browser).code)
        assertEquals(404, request("GET", "/api/download/${"a".repeat(64)}", browser = browser).code)
        assertEquals(404, request("GET", "/api/preview/${"a".repeat(129)}", browser = browser).code)
    }
}
