/*
 * Runs a local HTTP server and publishes its status as a ServerState flow, with start and stop
 * serialized by one mutex so they cannot interleave. Start finds a private network address, starts
 * the server with a 15 second timeout, checks the network again and only then reports RUNNING.
 * Coroutines launched in init watch the server's running flag, transfers, settings, the network
 * and idle time, and call stop when a running server should end. The server reaches stored content
 * through a backend that forwards each call to ContentRepository. A completed stop or a failed
 * start also asks Android to stop ServerService.
 */
package com.dortezo.server

import android.content.Context
import android.content.Intent
import com.dortezo.model.AppSettings
import com.dortezo.model.ServerState
import com.dortezo.model.ServerStatus
import com.dortezo.model.SharedFile
import com.dortezo.model.TransferRecord
import com.dortezo.network.NetworkMonitor
import com.dortezo.service.ServerService
import com.dortezo.settings.SettingsRepository
import com.dortezo.storage.ContentRepository
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ServerController(
    private val context: Context,
    private val scope: CoroutineScope,
    private val settingsRepository: SettingsRepository,
    content: ContentRepository,
    private val network: NetworkMonitor,
) {
    /**
     * Shared eagerly so settings.value stays current for the server's settings lambda and the idle
     * timer; it holds default AppSettings until the repository emits.
     */
    val settings = settingsRepository.settings.stateIn(scope, SharingStarted.Eagerly, AppSettings())
    private val _state = MutableStateFlow(ServerState())
    val state = _state.asStateFlow()
    private val lifecycle = Mutex()
    /**
     * Set by start; a stop that passes an owner returns early unless it matches this value, while
     * a stop without an owner always proceeds.
     */
    private var backgroundOwner: String? = null
    /**
     * Kept so the network watcher can stop the server when the interface changes even though the
     * IP address stays the same.
     */
    private var boundInterface: String? = null

    /**
     * Web assets are read whole from the app's assets under web/, and settings come from the
     * shared flow's current value.
     */
    private val server = LocalServer(
        object : ServerBackend {
            override suspend fun receiveFile(name: String, mime: String, input: InputStream, maxBytes: Long, expectedBytes: Long?, source: String, onProgress: (Long) -> Unit) =
                content.receiveFile(name, mime, input, maxBytes, expectedBytes, source, onProgress)
            override suspend fun receiveText(text: String, source: String) = content.receiveText(text, source)
            override suspend fun availableFiles() = content.availableFiles()
            override suspend fun findSharedFile(id: String) = content.findSharedFile(id)
            override fun openShared(file: SharedFile) = content.openShared(file)
            override suspend fun recordTransfer(record: TransferRecord) {
                content.recordTransfer(record)
            }
        },
        { path -> context.assets.open("web/$path").use(InputStream::readBytes) },
        { settings.value },
    )
    val devices = server.devices

    init {
        scope.launch {
            server.running.collect { running ->
                if (!running && _state.value.status == ServerStatus.RUNNING) stop("The HTTP server stopped unexpectedly. Start it again to reconnect.")
            }
        }
        scope.launch { server.transfers.collect { transfers -> _state.update { it.copy(transfers = transfers) } } }
        scope.launch {
            settings.collect {
                server.refreshPolicies()
                // The pin is read again after the policies are refreshed and is cleared whenever
                // the server is not RUNNING.
                _state.update { state -> state.copy(pin = if (state.status == ServerStatus.RUNNING) server.pin else null) }
            }
        }
        scope.launch {
            network.network.collect { current ->
                if (_state.value.status == ServerStatus.RUNNING &&
                    (current?.ip != _state.value.ip || current?.interfaceName != boundInterface)
                ) stop("The local network changed or disconnected. Start the server again when connected.")
            }
        }
        // Stops an idle server once the configured number of minutes has passed without a transfer.
        scope.launch {
            while (isActive) {
                delay(1_000)
                val limit = settings.value.autoStopMinutes
                // With autoStopMinutes of 10 the limit is 600,000 ms, checked once a second; a
                // limit of 0 or any active transfer disables the stop.
                if (_state.value.status == ServerStatus.RUNNING && limit > 0 && server.transfers.value.isEmpty() &&
                    System.currentTimeMillis() - server.lastActivity >= limit * 60_000L
                ) stop("Server stopped after $limit minutes without a transfer.")
            }
        }
    }

    suspend fun start(owner: String? = null): Unit = lifecycle.withLock {
        // Repeated starts are ignored, and the owner is only recorded for a start that actually
        // proceeds.
        if (_state.value.status in setOf(ServerStatus.RUNNING, ServerStatus.STARTING)) return
        backgroundOwner = owner
        // Takes the repository's latest value, then waits for the shared flow to reach it, so the
        // server reads the same settings whose port is used here.
        val desired = settingsRepository.settings.first()
        settings.first { it == desired }
        _state.value = ServerState(status = ServerStatus.STARTING, port = desired.port)
        try {
            // A null result becomes an exception, which the catch turns into an ERROR state.
            val address = withContext(Dispatchers.IO) { network.detect() } ?: throw IllegalStateException(
                "Connect to Wi-Fi, Ethernet or a supported Android hotspot. No suitable private local network was found."
            )
            boundInterface = address.interfaceName
            withContext(Dispatchers.IO) { withTimeout(15_000) { server.start(address.ip, desired.port) } }
            // The network must still be the same one the server was bound to.
            val verified = withContext(Dispatchers.IO) { network.detect() }
            if (verified != address) throw IllegalStateException("The local network changed while starting. Try again.")
            if (!server.running.value) throw IllegalStateException("The HTTP server did not remain available after startup.")
            _state.value = ServerState(ServerStatus.RUNNING, address.ip, desired.port, "http://${address.ip}:${desired.port}", pin = server.pin)
        } catch (error: Exception) {
            // Any failure, the timeout included, tears down a partly started server in a
            // non-cancellable context so cleanup finishes even if the caller is cancelled.
            withContext(NonCancellable + Dispatchers.IO) { server.stop() }
            _state.value = ServerState(ServerStatus.ERROR, port = desired.port, error = "Could not start server. ${error.message ?: "Check the network and choose another port."}")
            backgroundOwner = null
            stopService()
        }
    }

    suspend fun stop(reason: String? = null, owner: String? = null): Unit = lifecycle.withLock {
        if (owner != null && backgroundOwner != owner) return
        // The server is only stopped when something was active; otherwise just the state and owner
        // are reset.
        if (_state.value.status in setOf(ServerStatus.RUNNING, ServerStatus.STARTING, ServerStatus.STOPPING)) {
            _state.update { it.copy(status = ServerStatus.STOPPING, url = null, pin = null) }
            withContext(NonCancellable + Dispatchers.IO) { server.stop() }
        }
        boundInterface = null
        backgroundOwner = null
        // Returns to the default idle state, keeping the configured port and storing the reason as
        // the error text.
        _state.value = ServerState(port = settings.value.port, error = reason)
        stopService()
    }

    suspend fun updateSettings(value: AppSettings) {
        // A running server is stopped before the new background setting is saved.
        if (value.backgroundEnabled != settings.value.backgroundEnabled &&
            _state.value.status == ServerStatus.RUNNING
        ) stop("Background mode changed. Start the server again to apply it.")
        settingsRepository.update(value)
        // Waits until the shared flow shows the saved value before refreshing policies, so the
        // server reads the new settings.
        settings.first { it == value }
        server.refreshPolicies()
        _state.update { it.copy(pin = if (it.status == ServerStatus.RUNNING) server.pin else null) }
    }

    fun approve(id: String) = server.approve(id)
    fun disconnect(id: String) = server.disconnect(id)
    fun cancelTransfer(id: String) = server.cancelTransfer(id)
    fun invalidateDownloads() = server.invalidateDownloads()

    private fun stopService() {
        context.stopService(Intent(context, ServerService::class.java))
    }
}
