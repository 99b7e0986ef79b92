/*
 * Hosts the Compose screen and routes each UiActions callback to the view model, its controller,
 * or an activity helper that launches pickers, permission prompts, external apps or the server.
 * Incoming share intents are narrowed to content URIs with a checkable read grant before
 * viewModel.importShared receives them. Starting the server runs in a fixed order: requestServer
 * reads settings and asks for any missing permissions, and only then does launchServer choose
 * between ServerService and viewModel.startForegroundOnly. Picked documents pass through persist
 * to take a persistable grant before the view model sees them.
 */
package com.dortezo

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.SideEffect
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.dortezo.model.InboxItem
import com.dortezo.model.ThemeMode
import com.dortezo.service.ServerService
import com.dortezo.ui.DorteZoApp
import com.dortezo.ui.UiActions
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val viewModel: DorteZoViewModel by viewModels()

    /**
     * Each picked file is persisted read-only and then added, even when persist fails. A provider
     * that gives only temporary access still gets its file shared, after the warning message has
     * been reported.
     */
    private val filePicker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        uris.forEach { uri ->
            persist(uri, false)
            viewModel.addShared(uri, false)
        }
    }
    /**
     * A picked folder is added with the folder flag set to true. The result of persist is ignored
     * here, just as in filePicker.
     */
    private val folderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let {
            persist(it, false)
            viewModel.addShared(it, true)
        }
    }
    /**
     * The inbox needs read and write access, so the settings change only when persist returns
     * true. A folder that refuses a persistable write grant leaves inboxTreeUri unchanged.
     */
    private val inboxPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { if (persist(it, true)) viewModel.updateSettings(viewModel.state.value.settings.copy(inboxTreeUri = it.toString())) }
    }
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        // The server needs local network access on newer Android versions.
        val networkPermissionDenied = Build.VERSION.SDK_INT >= 37 &&
            result[LOCAL_NETWORK_PERMISSION] != true &&
            ContextCompat.checkSelfPermission(
                this,
                LOCAL_NETWORK_PERMISSION,
            ) != PackageManager.PERMISSION_GRANTED
        if (networkPermissionDenied) {
            viewModel.report("Allow local network access to start DorteZo.")
        } else {
            launchServer()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // The state is collected only while the lifecycle is active, and each new value
            // recomposes the screen.
            val state = viewModel.state.collectAsStateWithLifecycle().value
            val dark = when (state.settings.theme) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }
            // SideEffect runs after every successful composition, so the bar icons follow theme
            // changes. Dark bar icons are used for a light theme and light icons for a dark theme.
            SideEffect {
                WindowCompat.getInsetsController(window, window.decorView).apply {
                    isAppearanceLightStatusBars = !dark
                    isAppearanceLightNavigationBars = !dark
                }
            }
            // The picker callbacks launch the registered contracts. Approve, disconnect and cancel go
            // straight to viewModel.controller. openShared sends folders with the directory MIME
            // type and otherwise uses the item's own MIME type.
            DorteZoApp(state, UiActions(
                startServer = ::requestServer,
                stopServer = viewModel::stop,
                updateSettings = viewModel::updateSettings,
                addFiles = { filePicker.launch(arrayOf("*/*")) },
                addFolder = { folderPicker.launch(null) },
                chooseInboxLocation = { inboxPicker.launch(null) },
                resetInboxLocation = { viewModel.updateSettings(viewModel.state.value.settings.copy(inboxTreeUri = null)) },
                removeShared = viewModel::removeShared,
                setSharedEnabled = viewModel::setSharedEnabled,
                copyText = ::copy,
                shareUrl = ::shareText,
                openUrl = ::openUrl,
                openInbox = ::openInbox,
                deleteInbox = viewModel::deleteInbox,
                clearHistory = viewModel::clearHistory,
                approveDevice = viewModel.controller::approve,
                disconnectDevice = viewModel.controller::disconnect,
                cancelTransfer = viewModel.controller::cancelTransfer,
                shareInbox = ::shareInbox,
                dismissMessage = viewModel::dismissMessage,
                openShared = { item ->
                    val opened = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(
                            item.uri.toUri(),
                            if (item.isFolder) DocumentsContract.Document.MIME_TYPE_DIR else item.mime,
                        )
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    launchExternal(opened)
                },
            ))
        }
        // When the activity is recreated, savedInstanceState is non-null, so the launch intent is
        // not imported a second time.
        if (savedInstanceState == null) handleShare(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new share, so the ACTION_MAIN rewrite in
        // handleShare applies to the current intent.
        setIntent(intent)
        handleShare(intent)
    }

    private fun handleShare(intent: Intent) {
        if (intent.action !in setOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)) return
        // SEND_MULTIPLE reads a list of EXTRA_STREAM URIs and SEND reads a single one. A missing
        // extra adds nothing.
        val streamUris = buildList {
            if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
                IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)?.let(::addAll)
            } else {
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)?.let(::add)
            }
        }
        // URIs listed in ClipData are the ones covered by the intent's read grant.
        val clipUris = buildSet {
            intent.clipData?.let { clip ->
                repeat(clip.itemCount) { clip.getItemAt(it).uri?.let(::add) }
            }
        }

        // The read flag is checked once for the whole intent and applies to every candidate.
        val hasReadGrant = intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0
        // Stream and ClipData URIs are merged without duplicates. A URI that appears only in
        // EXTRA_STREAM stays a candidate but fails the uri in clipUris test. For example, with two
        // stream URIs of which one is in ClipData, one is kept and one is dropped.
        val candidateUris = (streamUris + clipUris).distinct()
        val uris = candidateUris.filter { uri ->
            // On newer Android versions, also ask the system whether the caller may read this URI.
            val providerGrantsUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // currentCaller is read first, and initialCaller is used when it throws
                // IllegalStateException. A null caller compares unequal to PERMISSION_GRANTED. Any
                // other exception becomes false, so the URI is rejected.
                runCatching {
                    try {
                        currentCaller
                    } catch (_: IllegalStateException) {
                        initialCaller
                    }?.checkContentUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) ==
                        PackageManager.PERMISSION_GRANTED
                }.getOrDefault(false)
            } else {
                true
            }
            // A URI is kept only when it is a content URI, it appears in ClipData, the intent
            // carries the read flag, and its authority is not this package's name followed by
            // .files.
            hasReadGrant && uri in clipUris &&
                uri.scheme == ContentResolver.SCHEME_CONTENT &&
                uri.authority != "${packageName}.files" &&
                providerGrantsUri
        }
        // The same single message is reported whenever at least one candidate was dropped,
        // whatever the number dropped.
        if (uris.size < candidateUris.size) {
            viewModel.report("One shared item did not include a safe read grant. Share it again using the Android Share menu.")
        }
        // The shared text is imported together with the surviving URIs. The import still happens
        // when the list is empty.
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        viewModel.importShared(uris, text)
        // Mark the share intent as consumed so it is not imported again.
        intent.action = Intent.ACTION_MAIN
    }

    private fun requestServer() {
        lifecycleScope.launch {
            // The lifecycle state is checked again after the suspending settings read, because the
            // activity may have stopped while it waited.
            val settings = (application as DorteZoApplication).settings.settings.first()
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@launch
            val permissions = buildList {
                // The local network permission is requested on API level 37 and above. The
                // notification permission is requested on API level 33 and above, and only when
                // background operation is enabled. An empty list starts the server directly, and
                // otherwise permissionRequest decides.
                if (Build.VERSION.SDK_INT >= 37 && ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        LOCAL_NETWORK_PERMISSION,
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    add(LOCAL_NETWORK_PERMISSION)
                }
                if (
                    settings.backgroundEnabled &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.POST_NOTIFICATIONS,
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    add(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
            if (permissions.isEmpty()) launchServer() else permissionRequest.launch(permissions.toTypedArray())
        }
    }

    private fun launchServer() {
        lifecycleScope.launch {
            val settings = (application as DorteZoApplication).settings.settings.first()
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@launch
            // Background operation starts ServerService with the START action. Any exception from
            // the start, such as a foreground-service start the system refuses, is reported with
            // its message instead of crashing.
            if (settings.backgroundEnabled) {
                try {
                    ContextCompat.startForegroundService(
                        this@MainActivity,
                        Intent(this@MainActivity, ServerService::class.java).setAction(ServerService.ACTION_START),
                    )
                } catch (failure: Exception) {
                    viewModel.report("Android could not start background operation: ${failure.message}")
                }
            } else {
                viewModel.startForegroundOnly()
            }
        }
    }

    /**
     * The method returns true after a persistable grant. On a SecurityException it reports a
     * message and returns !write, so read-only picks still count as usable while write requests
     * fail.
     */
    private fun persist(uri: Uri, write: Boolean): Boolean = try {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
            if (write) Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0
        contentResolver.takePersistableUriPermission(uri, flags)
        true
    } catch (_: SecurityException) {
        viewModel.report(
            if (write) {
                "This folder does not grant persistent write access. Choose another folder."
            } else {
                "This provider grants temporary access. You may need to select the file again after restarting."
            }
        )
        !write
    }

    private fun copy(value: String) {
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("DorteZo", value))
    }

    // Only http and https links are handed to an external app.
    private fun openUrl(value: String) {
        // The text is trimmed before parsing, and the scheme is compared exactly against lowercase
        // http and https.
        val uri = value.trim().toUri()
        if (uri.scheme !in setOf("http", "https")) {
            viewModel.report("Only HTTP and HTTPS links can be opened.")
            return
        }
        launchExternal(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun openInbox(item: InboxItem) {
        // A stored URI takes precedence over text. Text of type text/uri-list goes through the
        // scheme check in openUrl, and other text is copied to the clipboard. An item with neither
        // does nothing.
        item.uri?.let {
            Intent(Intent.ACTION_VIEW).setDataAndType(it.toUri(), item.mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .also(::launchExternal)
            return
        }
        item.text?.let { text -> if (item.mime == "text/uri-list") openUrl(text) else copy(text) }
    }

    private fun shareInbox(item: InboxItem) {
        // Items without a URI are shared as text, and a null text becomes an empty string.
        if (item.uri == null) return shareText(item.text.orEmpty())
        val uri = item.uri.toUri()
        val intent = Intent(Intent.ACTION_SEND).setType(item.mime).putExtra(Intent.EXTRA_STREAM, uri)
        // The URI is also placed in ClipData, because the read grant covers URIs listed there, and
        // the chooser passes that grant on to the chosen app.
        intent.clipData = ClipData.newRawUri(item.title, uri)
        val chooser = Intent.createChooser(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share received file")
        launchExternal(chooser)
    }

    private fun shareText(value: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, value)
        launchExternal(Intent.createChooser(intent, "Share with"))
    }

    /**
     * Starts an external activity and reports when no installed application
     * can handle the intent.
     */
    private fun launchExternal(intent: Intent) {
        try {
            startActivity(intent)
        } catch (_: Exception) {
            viewModel.report("No application is available to open this content.")
        }
    }

    companion object {
        /**
         * The permission name is kept as a raw string and is used only in the API level 37 checks.
         */
        private const val LOCAL_NETWORK_PERMISSION = "android.permission.ACCESS_LOCAL_NETWORK"
    }
}
