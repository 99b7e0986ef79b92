/*
 * Runs an embedded Ktor CIO HTTP server on a private IPv4 address and publishes device sessions,
 * active transfers and running state as StateFlows. start and stop are serialized by a mutex, and
 * a generation counter guarded by statusGate lets a stop event from an engine that is no longer
 * current be ignored. Every request first passes an interceptor that adds response headers and
 * rejects calls failing the origin check, then reaches a route handler that authenticates through
 * SessionManager. Transfers go through runTransfer, which caps concurrency, records each job in
 * active so other paths can cancel it, and reports progress.
 */
package com.dortezo.server

import com.dortezo.model.AppSettings
import com.dortezo.model.DeviceSession
import com.dortezo.model.SharedFile
import com.dortezo.model.TransferActivity
import com.dortezo.model.TransferMode
import com.dortezo.security.RequestPolicy
import com.dortezo.security.SessionManager
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.withCharset
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.ApplicationStopped
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.origin
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * settings is a function rather than a value, so every call here reads the current settings and
 * changes apply without rebuilding the server.
 */
class LocalServer(
    internal val backend: ServerBackend,
    internal val assets: (String) -> ByteArray,
    internal val settings: () -> AppSettings
) {
    internal val auth = SessionManager()
    private val lifecycle = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Permits are taken with tryAcquire in runTransfer, so a fourth concurrent transfer fails at
     * once with 429 instead of waiting.
     */
    internal val limit = Semaphore(3)
    /**
     * Keyed by transfer id; runTransfer adds and removes entries, and the cancel paths look up
     * jobs here by id, session or download flag.
     */
    internal val active = ConcurrentHashMap<String, Active>()
    /**
     * Non-null only between a successful start and stop, and read and written only under
     * lifecycle; start uses it to refuse a second start.
     */
    private var engine: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? = null
    private var maintenance: Job? = null
    /**
     * Incremented under statusGate by each start and stop; each installed application keeps the
     * value it was configured with, so its stop handler acts only if no later start or stop has
     * happened.
     */
    private var generation = 0L
    private val statusGate = Any()
    /**
     * Set by the stop handler; -1 never equals a configured generation, because generation starts
     * at 0 and is incremented before it is used.
     */
    private var terminatedGeneration = -1L
    @Volatile internal var startupNonce = ""
    @Volatile private var expectedHost = ""

    private val _devices = MutableStateFlow<List<DeviceSession>>(emptyList())
    val devices = _devices.asStateFlow()
    private val _transfers = MutableStateFlow<List<TransferActivity>>(emptyList())
    val transfers = _transfers.asStateFlow()
    private val _running = MutableStateFlow(false)
    val running = _running.asStateFlow()
    @Volatile var lastActivity = System.currentTimeMillis()
        internal set
    /**
     * Snapshot of (connectionApproval, pinEnabled); refreshPolicies compares against it to detect
     * a change.
     */
    private var policy = settings().let { it.connectionApproval to it.pinEnabled }
    val pin: String? get() = auth.pin

    suspend fun start(ip: String, port: Int) {
        lifecycle.withLock {
            check(engine == null) { "The server is already running." }
            // Ports below 1024 are rejected, so 80 fails while 8080 passes.
            require(port in 1024..65535) { "Choose a port from 1024 to 65535." }
            val address = InetAddress.getByName(ip)
            require(address is Inet4Address && (address.isSiteLocalAddress || address.isLinkLocalAddress || address.isLoopbackAddress)) {
                "A private local IPv4 address is required."
            }
            // At least one admission gate, approval or PIN, must be on before the server may
            // start.
            check(settings().connectionApproval || settings().pinEnabled) { "Enable connection approval or a session PIN." }
            withContext(Dispatchers.IO) { bindCheck(ip, port) }
            // The generation is bumped before the engine exists, so a stop event from an older
            // engine no longer matches and is ignored.
            val configuredGeneration = synchronized(statusGate) {
                _running.value = false
                ++generation
            }
            val nonce = UUID.randomUUID().toString()
            startupNonce = nonce
            expectedHost = "$ip:$port"
            auth.reset(settings().pinEnabled)
            val current = settings()
            // The policy snapshot is taken here so the first maintenance tick sees no change and
            // does not reset sessions it just created.
            policy = current.connectionApproval to current.pinEnabled
            lastActivity = System.currentTimeMillis()
            val server = embeddedServer(CIO, host = ip, port = port) {
                // The generation is passed explicitly so the stop handler compares against this
                // start's value, not the value when the handler runs.
                installRoutes(this, lifecycleGeneration = configuredGeneration)
            }
            try {
                server.start(wait = false)
                server.engine.resolvedConnectors()
                // awaitListener fails after 8 seconds; that timeout and any bind failure from
                // resolvedConnectors both land in the catch below.
                awaitListener(ip, port, nonce)
                // If the stop handler for this generation already fired during startup,
                // terminatedGeneration equals configuredGeneration and start fails instead of
                // reporting running.
                synchronized(statusGate) {
                    check(terminatedGeneration != configuredGeneration) { "The HTTP server stopped during startup." }
                    _running.value = true
                }
                engine = server
                // Once a second, settings are re-applied, devices republished, and transfers
                // cancelled whose session id no longer appears in auth.devices().
                maintenance = scope.launch {
                    while (isActive) {
                        refreshPolicies()
                        publishDevices()
                        val sessions = auth.devices().map { it.id }.toSet()
                        active.values.filter { it.sessionId !in sessions }
                            .forEach { it.job.cancel(CancellationException("Session expired")) }
                        delay(1_000)
                    }
                }
            } catch (e: Throwable) {
                // Stops with no grace period and a 500 ms timeout; runCatching keeps a stop
                // failure from replacing the original exception rethrown below.
                runCatching { server.stop(0, 500) }
                auth.clear()
                _running.value = false
                startupNonce = ""
                expectedHost = ""
                throw e
            }
        }
    }

    suspend fun stop() = lifecycle.withLock {
        // The generation is bumped first so the ApplicationStopped event raised by stopPrevious
        // below is ignored; this method does the cleanup itself.
        synchronized(statusGate) {
            ++generation
            _running.value = false
        }
        // The maintenance loop is cancelled and joined first, so no tick runs refreshPolicies or
        // publishDevices while the state below is torn down.
        maintenance?.cancelAndJoin()
        maintenance = null
        active.values.forEach { it.job.cancel(CancellationException("Server stopped")) }
        auth.clear()
        publishDevices()
        val current = engine
        engine = null
        withContext(Dispatchers.IO) { stopPrevious(current) }
        // runTransfer's finally removes its own entries; clearing here drops any left once the
        // engine has stopped.
        active.clear()
        _transfers.value = emptyList()
        expectedHost = ""
        startupNonce = ""
    }

    fun approve(id: String) {
        // lastActivity moves only when auth.approve reports success, but the device list is
        // republished either way.
        if (auth.approve(id)) lastActivity = System.currentTimeMillis()
        publishDevices()
    }

    fun disconnect(id: String) {
        auth.disconnect(id)
        // Cancels only that session's transfers; cancelling the job cancels the request coroutine
        // itself, because runTransfer stores the caller's job.
        active.values.filter { it.sessionId == id }.forEach { it.job.cancel(CancellationException("Device disconnected")) }
        publishDevices()
    }

    fun cancelTransfer(id: String) {
        // An unknown or already finished id is a no-op.
        active[id]?.job?.cancel(CancellationException("Transfer cancelled"))
    }

    fun invalidateDownloads() {
        active.values.filter { it.download }.forEach { it.job.cancel(CancellationException("Shared files changed")) }
    }

    /**
     * Called from the maintenance loop and publicly, so it is synchronized to keep the
     * compare-and-reset of policy whole.
     */
    @Synchronized
    fun refreshPolicies() {
        val current = settings()
        val next = current.connectionApproval to current.pinEnabled
        // Any change to either flag cancels every transfer and resets sessions; e.g. (true, false)
        // becoming (true, true) after enabling the PIN triggers the reset.
        if (policy != next) {
            active.values.forEach { it.job.cancel(CancellationException("Authentication settings changed")) }
            auth.reset(current.pinEnabled)
            policy = next
            publishDevices()
        }
        // Runs on every call, so while in RECEIVE_ONLY each maintenance tick cancels any download
        // that has started.
        if (current.mode == TransferMode.RECEIVE_ONLY) invalidateDownloads()
    }

    internal fun publishDevices() {
        _devices.value = auth.devices()
    }

    /**
     * testHost sets expectedHost directly; the default lifecycleGeneration is read when
     * installRoutes is called.
     */
    internal fun installRoutes(application: Application, testHost: String? = null, lifecycleGeneration: Long = generation) {
        if (testHost != null) {
            expectedHost = testHost
        }
        // Acts only if no start or stop has happened since this application was configured; it
        // records terminatedGeneration for start's check, cancels transfers and clears sessions.
        application.monitor.subscribe(ApplicationStopped) {
            synchronized(statusGate) {
                if (lifecycleGeneration == generation) {
                    terminatedGeneration = lifecycleGeneration
                    _running.value = false
                    active.values.forEach { it.job.cancel(CancellationException("HTTP server stopped")) }
                    auth.clear()
                    publishDevices()
                }
            }
        }
        // Every exception, including HttpFailure, goes to handleFailure.
        application.install(StatusPages) {
            exception<Throwable> { call, cause ->
                handleFailure(call, cause)
            }
        }
        // Runs in the Plugins phase before routing, so the headers are appended to every response,
        // the 403 below included.
        application.intercept(ApplicationCallPipeline.ApplicationPhase.Plugins) {
            call.response.headers.apply {
                append("Cache-Control", "no-store")
                append("X-Content-Type-Options", "nosniff")
                append("X-Frame-Options", "DENY")
                append("Referrer-Policy", "no-referrer")
                append(
                    "Content-Security-Policy",
                    "default-src 'none'; script-src 'self'; style-src 'self'; img-src 'self' blob:; " +
                        "connect-src 'self'; base-uri 'none'; frame-ancestors 'none'; form-action 'none'"
                )
                append("Permissions-Policy", "camera=(), microphone=(), geolocation=()")
            }
            // A top-level page load of "/" carries no Origin header, so it is let through separately.
            val initialNavigation = call.request.path() == "/" && call.request.httpMethod == HttpMethod.Get &&
                call.request.headers[HttpHeaders.Host] == expectedHost &&
                call.request.headers[HttpHeaders.Origin] == null &&
                call.request.headers["Sec-Fetch-Mode"] == "navigate" &&
                call.request.headers["Sec-Fetch-Dest"] == "document"
            // Every request except the initial page load must pass RequestPolicy.sameOrigin
            // against expectedHost.
            if (!initialNavigation && !RequestPolicy.sameOrigin(
                    call.request.headers[HttpHeaders.Host],
                    call.request.headers[HttpHeaders.Origin],
                    expectedHost,
                    call.request.headers["Sec-Fetch-Site"]
                )) {
                json(call, buildJsonObject { put("error", "Only this DorteZo address may access the server.") }, HttpStatusCode.Forbidden)
                // finish stops the pipeline, so no route runs after the 403.
                finish()
            }
        }
        application.routing {
            get("/") { serveIndex(this) }
            get("/style.css") { styleCssRoute(this@LocalServer) }
            get("/app.js") { appJsRoute(this@LocalServer) }
            get("/api/info") { authInfoRoute(this@LocalServer) }
            get("/api/health") { probeRoute(this@LocalServer) }
            post("/api/session") {
                loginRoute(this@LocalServer)
            }
            get("/api/session") {
                sessionRoute(this@LocalServer)
            }
            delete("/api/session") { logoutRoute(this@LocalServer) }
            get("/api/state") { deviceStateRoute(this@LocalServer) }
            delete("/api/transfers/{id}") { cancelTransferRoute(this) }
            get("/api/files") { listFiles(this) }
            post("/api/upload") { uploadFile(this) }
            post("/api/text") { postText(this) }
            get("/api/preview/{id}") { getPreview(this) }
            get("/api/download/{id}") {
                // A download started by link navigation cannot send X-DorteZo or X-CSRF-Token,
                // so only the session cookie is checked.
                fileDownloadRoute(this@LocalServer)
            }
        }
    }

    /**
     * Bounds the listener check at 8,000 ms.
     */
    private suspend fun awaitListener(ip: String, port: Int, nonce: String) {
        withTimeout(8_000) { awaitListenerLoop(ip, port, nonce) }
    }

    /**
     * The setting is clamped to 1..1,048,576 MB before conversion; 0 gives 1,048,576 bytes and
     * 5,000 gives 5,242,880,000, and the Long multiplier keeps the product from overflowing Int.
     */
    internal fun maximumBytes() = settings().maxUploadMb.coerceIn(1, 1_048_576) * 1_048_576L

    /**
     * Empty files and files over 262,144 bytes are excluded, as is any type other than the four
     * listed image types.
     */
    internal fun canPreview(file: SharedFile) =
        file.size in 1..256L * 1024 && file.mime in setOf("image/jpeg", "image/png", "image/gif", "image/webp")

    internal fun source(session: SessionManager.Session) = "${session.name} (${session.address})"

    internal fun requireDownloads() {
        // Anything but SEND_RECEIVE gives 403.
        if (settings().mode != TransferMode.SEND_RECEIVE) throw HttpFailure(HttpStatusCode.Forbidden, "Shared downloads are disabled in Receive Only mode.")
    }

    internal fun requireBrowserHeader(call: ApplicationCall) {
        // The header must equal exactly "1".
        if (call.request.headers["X-DorteZo"] != "1") throw HttpFailure(HttpStatusCode.Forbidden, "A same-origin DorteZo request is required.")
    }

    /**
     * Looks up the session from the cookie (401 if none); mutating calls must also carry the
     * custom header and a CSRF token matching the session's, compared with constantEquals (403
     * otherwise).
     */
    internal fun authenticate(call: ApplicationCall, approved: Boolean = true, mutation: Boolean = false): SessionManager.Session {
        val session = auth.authenticate(call.request.cookies[COOKIE], approved) ?: throw HttpFailure(HttpStatusCode.Unauthorized, "Connect to DorteZo and approve this browser on Android.")
        if (mutation) {
            requireBrowserHeader(call)
            if (!SessionManager.constantEquals(session.csrf, call.request.headers["X-CSRF-Token"] ?: "")) {
                throw HttpFailure(HttpStatusCode.Forbidden, "The connection has expired. Connect again.")
            }
        }
        return session
    }

    internal suspend fun <T> runTransfer(
        session: SessionManager.Session,
        title: String,
        total: Long?,
        download: Boolean,
        block: suspend (String, (Long) -> Unit) -> T
    ): T {
        // The non-blocking tryAcquire precedes the try block, so release in finally runs only
        // after a permit was actually taken.
        if (!limit.tryAcquire()) throw HttpFailure(HttpStatusCode.TooManyRequests, "Three transfers are active. Wait for one to finish.")
        val id = UUID.randomUUID().toString()
        // The caller's own job is stored, so cancelling an entry in active cancels the request
        // that owns the transfer.
        val currentJob = coroutineContext.job
        active[id] = Active(currentJob, session.id, download)
        _transfers.update { it + TransferActivity(id, title, 0, total) }
        lastActivity = System.currentTimeMillis()
        var reported = 0L
        try {
            // Each progress report checks for cancellation, re-authenticates the session token,
            // and for downloads re-checks the mode, so revocation or a mode change stops the
            // transfer at its next report.
            return block(id) { bytes ->
                currentJob.ensureActive()
                if (auth.authenticate(session.token) == null) throw CancellationException("Session revoked")
                if (download) requireDownloads()
                val now = System.currentTimeMillis()
                lastActivity = now
                // Progress is published at most every 150 ms, plus the final byte count; reported
                // starts at 0, so the first report always publishes, then one 100 ms later is
                // skipped and one 160 ms later publishes.
                if (now - reported >= 150 || total == bytes) {
                    reported = now
                    _transfers.update { list -> list.map { if (it.id == id) it.copy(bytes = bytes) else it } }
                }
            }
        } finally {
            // Removal, flow update and permit release happen on success, failure and cancellation
            // alike.
            active.remove(id)
            _transfers.update { list -> list.filterNot { it.id == id } }
            limit.release()
            lastActivity = System.currentTimeMillis()
        }
    }

    /**
     * Reads the body into memory with a running size limit before parsing.
     */
    internal suspend fun readJson(call: ApplicationCall, maxBytes: Int): JsonObject {
        val channel = call.receive<ByteReadChannel>()
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4_096)
        while (true) {
            val read = channel.readAvailable(buffer)
            if (read == -1) break
            // The check comes before writing, so with maxBytes 1,024 a 4,096-byte chunk is
            // rejected at once; a body of exactly maxBytes is accepted.
            if (output.size() + read > maxBytes) throw HttpFailure(HttpStatusCode.PayloadTooLarge, "The request is too large.")
            output.write(buffer, 0, read)
        }
        // An empty body, malformed JSON, or valid JSON that is not an object, such as an array,
        // all become 400.
        return try {
            Json.parseToJsonElement(output.toString("UTF-8")).jsonObject
        } catch (_: Exception) {
            throw HttpFailure(HttpStatusCode.BadRequest, "A JSON object is required.")
        }
    }

    internal suspend fun sessionJson(call: ApplicationCall, session: SessionManager.Session) =
        json(call, buildJsonObject {
            put("approved", session.approved); put("csrf", session.csrf); put("name", session.name)
        })

    internal suspend fun json(call: ApplicationCall, value: JsonObject, status: HttpStatusCode = HttpStatusCode.OK) =
        call.respondText(value.toString(), ContentType.Application.Json, status)

    /**
     * A missing key or JSON null yields an empty string; an object or array value makes
     * jsonPrimitive throw.
     */
    internal fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()

    /**
     * Entry of active; download marks the entries that invalidateDownloads and requireDownloads
     * apply to.
     */
    internal data class Active(val job: Job, val sessionId: String, val download: Boolean)
    /**
     * Thrown by the checks in this class carrying the response status, and reaches handleFailure
     * through the StatusPages hook.
     */
    internal class HttpFailure(val status: HttpStatusCode, message: String) : RuntimeException(message)

    /**
     * Name of the cookie whose value authenticate passes to SessionManager.
     */
    companion object { internal const val COOKIE = "dortezo_session" }
}
