/*
 * Merges the server controller's settings, state and devices with the content inbox, shared items,
 * history and a transient message into one AppState flow for the UI. UI actions run as
 * view-model-scope coroutines through a wrapper that turns failures into that message, which stays
 * until replaced or dismissed.
 */
package com.dortezo

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dortezo.model.AppSettings
import com.dortezo.model.AppState
import com.dortezo.model.InboxItem
import com.dortezo.server.ServerController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DorteZoViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as DorteZoApplication
    val controller: ServerController = app.controller
    private val messages = MutableStateFlow<String?>(null)
    private val contentState = combine(
        controller.settings,
        controller.state,
        app.content.inbox,
        app.content.shared,
        app.content.history,
    ) { settings, server, inbox, shared, history ->
        AppState(settings, server, inbox, shared, history)
    }
    /**
     * Started eagerly, it holds AppState() until every source has emitted once, then copies
     * devices and message onto the content snapshot.
     */
    val state: StateFlow<AppState> = combine(contentState, controller.devices, messages) { current, devices, message ->
        current.copy(devices = devices, message = message)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, AppState())

    fun report(message: String) { messages.value = message }
    fun dismissMessage() { messages.value = null }

    // Runs the block in the view model scope and reports any non-cancellation failure as a message.
    private fun action(block: suspend () -> Unit) {
        viewModelScope.launch {
            // Cancellation is rethrown so clearing the scope still stops the coroutine; other
            // errors become the message, with fallback text when none is given.
            try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { report(e.message ?: "The action could not be completed.") }
        }
    }

    fun stop() = action { controller.stop() }
    fun startForegroundOnly() = action { controller.start() }
    fun updateSettings(value: AppSettings) = action { controller.updateSettings(value) }
    fun addShared(uri: Uri, folder: Boolean) = action { app.content.addShared(uri, folder) }
    /**
     * Downloads are invalidated first; if that throws, the share is left unchanged.
     */
    fun removeShared(id: String) = action { controller.invalidateDownloads(); app.content.removeShared(id) }
    fun setSharedEnabled(id: String, enabled: Boolean) = action { controller.invalidateDownloads(); app.content.setSharedEnabled(id, enabled) }
    fun deleteInbox(item: InboxItem) = action { app.content.deleteInbox(item) }
    fun clearHistory() = action { app.content.clearHistory() }

    fun importShared(uris: List<Uri>, text: String?) = action {
        var imported = 0
        // Duplicate URIs import once; a failing item is reported and the loop continues, though a
        // later report replaces that message.
        uris.distinct().forEach { uri ->
            try { app.content.importUri(uri); imported++ } catch (e: CancellationException) { throw e } catch (e: Exception) { report("Could not import one item: ${e.message}") }
        }
        // Non-blank text counts as one more imported item.
        if (!text.isNullOrBlank()) { app.content.receiveText(text, "Android share"); imported++ }
        // Two successful imports give "Added 2 items to Inbox."
        if (imported > 0) report("Added $imported item${if (imported == 1) "" else "s"} to Inbox.")
    }
}
