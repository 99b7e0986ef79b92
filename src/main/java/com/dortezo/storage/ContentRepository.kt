package com.dortezo.storage

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.dortezo.database.HistoryEntity
import com.dortezo.database.DorteZoDao
import com.dortezo.database.DorteZoDatabase
import com.dortezo.database.SharedEntity
import com.dortezo.model.InboxItem
import com.dortezo.model.SharedFile
import com.dortezo.model.SharedItem
import com.dortezo.model.TransferRecord
import com.dortezo.settings.SettingsRepository
import com.dortezo.transfer.FileSafety
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
// The members below share these names; the aliases reach the extensions that do the work.
import com.dortezo.storage.addShared as addSharedDocument
import com.dortezo.storage.importUri as importContentUri

class ContentRepository(context: Context, internal val settings: SettingsRepository) {
    internal val app = context.applicationContext
    internal val resolver = app.contentResolver
    internal val dao = DorteZoDatabase.get(app).contentDao()
    /**
     * Construction fails if the Inbox directory can neither be created nor already exists as a
     * directory.
     */
    internal val inboxDir = File(app.filesDir, "inbox").apply { check(mkdirs() || isDirectory) }
    internal val stagingDir = File(app.filesDir, "staging").apply { check(mkdirs() || isDirectory) }
    /**
     * Serializes changes to shared roots with scans, so a listing is never built from a
     * half-applied change.
     */
    internal val sharedMutex = Mutex()
    internal val sharedGate = Any()
    /**
     * Maps file id to document URI for the latest scan. It is guarded by sharedGate rather than
     * the mutex because openShared and stream reads are not suspending.
     */
    internal val authorizedShared = mutableMapOf<String, String>()

    val inbox: Flow<List<InboxItem>> = InboxItemsFlow(dao.inbox())
    val shared: Flow<List<SharedItem>> = flow { dao.shared().collect(SharedItemsCollector(this)) }
    val history: Flow<List<TransferRecord>> = dao.history().map { items -> items.map { it.model() } }

    init {
        // Only one repository per process may clean crash-interrupted staging files.
        if (recoveryStarted.compareAndSet(false, true)) {
            // The leftovers are listed before recovery launches, so only files already staged when
            // the first repository was built are considered.
            val leftovers = stagingDir.listFiles()?.filter(File::isFile).orEmpty()
            // This runs in its own supervised scope, apart from any caller, so a failure here
            // never cancels anything else.
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { recoverInterrupted(leftovers) }
        }
    }

    suspend fun importUri(
        uri: Uri,
        source: String = "Android share"
    ): InboxItem = withContext(Dispatchers.IO) {
        importContentUri(uri, source)
    }

    suspend fun receiveFile(
        name: String,
        mime: String,
        input: InputStream,
        maxBytes: Long,
        expectedBytes: Long?,
        source: String,
        onProgress: (Long) -> Unit
    ): InboxItem = withContext(Dispatchers.IO) {
        receiveFileContent(name, input, maxBytes, expectedBytes, onProgress, source)
    }

    suspend fun receiveText(text: String, source: String): InboxItem = withContext(Dispatchers.IO) {
        receiveTextItem(text, source)
    }

    suspend fun addShared(uri: Uri, isFolder: Boolean): Unit = withContext(Dispatchers.IO) {
        // Persist read access; a provider refusing it must not crash the caller.
        try {
            app.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (_: SecurityException) {
            // Some local providers do not grant persistable URI permissions. A temporary
            // Activity grant is enough while the picker result remains in memory.
        } catch (_: IllegalArgumentException) {
        }
        addSharedDocument(uri, isFolder)
    }

    suspend fun setSharedEnabled(id: String, enabled: Boolean) = sharedMutex.withLock {
        // Drop authorizations before and after the change so no open relies on a stale listing.
        synchronized(sharedGate) { authorizedShared.clear() }
        dao.enableShared(id, enabled)
        synchronized(sharedGate) { authorizedShared.clear() }
    }

    suspend fun removeShared(id: String) = sharedMutex.withLock {
        synchronized(sharedGate) { authorizedShared.clear() }
        dao.removeShared(id)
        synchronized(sharedGate) { authorizedShared.clear() }
    }

    suspend fun availableFiles(): List<SharedFile> = withContext(Dispatchers.IO) {
        // The scan and the replacement of authorizations happen under the same lock as toggles and
        // removals.
        sharedMutex.withLock {
        val files = mutableListOf<SharedFile>()
        val visitedNodes = HashSet<String>()
        // The one-element array is a counter shared by every recursive visit across all roots.
        val inspected = intArrayOf(0)
        dao.enabledShared().forEach { root ->
            currentCoroutineContext().ensureActive()
            try {
                val rootUri = Uri.parse(root.uri)
                // Roots whose scheme is not content are skipped silently.
                if (rootUri.scheme == ContentResolver.SCHEME_CONTENT) {
                    val document = if (root.isFolder) {
                        DocumentFile.fromTreeUri(app, rootUri)
                    } else {
                        DocumentFile.fromSingleUri(app, rootUri)
                    }
                    document?.let { visit(files, inspected, visitedNodes, root, it, "", 0) }
                }
            } catch (_: SecurityException) {
                // Permission was revoked or is stale. Other authorized roots remain usable;
                // this root disappears from the listing published by this scan.
            } catch (_: IllegalArgumentException) {
                // Corrupted database row or malformed provider URI; never crash the service.
            }
        }
        // Only files from this listing may be opened until the next scan.
        synchronized(sharedGate) {
            authorizedShared.clear()
            // The old map is fully replaced, so a file missing from this scan cannot be opened.
            files.forEach { authorizedShared[it.id] = it.uri }
        }
        // Authorization is published before sorting; the order affects only the returned list.
        files.sortedWith(SharedFileNameComparator())
        }
    }

    suspend fun findSharedFile(id: String): SharedFile? {
        // Only the 64 lowercase hex characters produced by opaqueFileId are accepted. Every lookup
        // rescans and therefore replaces authorizations.
        if (!id.matches(Regex("[a-f0-9]{64}"))) return null
        return availableFiles().firstOrNull { it.id == id }
    }

    fun openShared(file: SharedFile): InputStream {
        synchronized(sharedGate) {
            // Both the id and the exact URI must match the latest scan.
            if (authorizedShared[file.id] != file.uri) throw SecurityException("This file is no longer shared.")
            val stream = resolver.openInputStream(Uri.parse(file.uri))
                ?: throw IOException("This shared file is no longer available.")
            // Keep the lock for the synchronous open, so stop/toggle waits for this open
            // and invalidates later authorizations. Reads re-check that the file is still shared.
            // Clearing the map after a removal or toggle makes an already open stream throw on
            // its next read.
            return SharedFileInputStream(stream, this, file)
        }
    }

    suspend fun deleteInbox(item: InboxItem): Unit = withContext(Dispatchers.IO) {
        val row = dao.findInbox(item.id) ?: return@withContext
        // The file is deleted first and a failure throws, so the row is kept whenever the file
        // survives.
        row.uri?.let { deleteOwnedUri(Uri.parse(it), requireSuccess = true) }
        dao.deleteInbox(row.id)
    }
    suspend fun clearHistory() {
        dao.clearHistory()
    }
    suspend fun recordTransfer(record: TransferRecord) {
        dao.putHistory(HistoryEntity.from(record))
    }

    internal fun deleteOwnedUri(uri: Uri, requireSuccess: Boolean = false): Boolean =
        try {
            // URIs from the app's own provider are resolved inside the Inbox directory. All others
            // go through DocumentFile.
            val deleted = if (uri.authority == "${app.packageName}.files") {
                // Normalize every path against the app-private root and reject crafted
                // names before they can point outside the Inbox.
                val file = File(inboxDir, uri.lastPathSegment ?: throw IOException("Invalid Inbox file."))
                val root = inboxDir.canonicalFile
                // The canonical parent must be exactly the Inbox root, so a segment like ".." is
                // refused.
                if (file.canonicalFile.parentFile?.equals(root) != true) {
                    throw SecurityException("Invalid Inbox file.")
                }
                // A file that is already gone counts as deleted.
                !file.exists() || file.delete()
            } else {
                // A URI that DocumentFile cannot resolve counts as deleted.
                DocumentFile.fromSingleUri(app, uri)?.let { !it.exists() || it.delete() } ?: true
            }
            if (!deleted && requireSuccess) throw IOException("The file could not be deleted. Check folder access.")
            deleted
        } catch (e: Exception) {
            // Without requireSuccess, any failure is reported only as false.
            if (requireSuccess) throw e
            false
        }

    internal fun writePending(file: File, uri: Uri) {
        FileOutputStream(file).use { stream ->
            stream.write(uri.toString().toByteArray(Charsets.UTF_8))
            // The marker is forced to storage so that a crash after this returns still leaves it
            // readable for recovery.
            stream.fd.sync()
        }
    }

    private suspend fun recoverInterrupted(files: List<File>) {
        // "abc.part" and "abc.pending" group under the id "abc".
        files.filter { it.extension == "part" || it.extension == "pending" }
            .groupBy { it.name.substringBeforeLast('.') }
            .forEach { (id, siblings) ->
                try {
                    val committed = dao.findInbox(id) != null
                    val pending = siblings.firstOrNull { it.extension == "pending" }
                    // This is true when the item was committed or has no marker. Otherwise it is
                    // true only if the marked content URI was actually deleted. A non-content
                    // scheme keeps the marker.
                    val deletionProven = pending?.takeIf { !committed }?.let { marker ->
                        runCatching {
                            val uri = Uri.parse(marker.readText())
                            uri.scheme == ContentResolver.SCHEME_CONTENT && deleteOwnedUri(uri)
                        }.getOrDefault(false)
                    } ?: true
                    // At most one history record is written per id across repeated recoveries.
                    if (!committed && dao.findHistory(id) == null) {
                        // The size is the length of the partial file, or 0 if only a marker
                        // remained.
                        val bytes = siblings.firstOrNull { it.extension == "part" }?.length() ?: 0L
                        recordTransfer(
                            TransferRecord(
                                id,
                                direction = "Received",
                                kind = "application/octet-stream",
                                title = "Interrupted transfer",
                                size = bytes,
                                status = "Cancelled",
                                source = "Recovered after app interruption"
                            )
                        )
                    }
                    // Never discard a marker before its cleanup action has succeeded;
                    // a failed provider delete retries on the next scan.
                    siblings.filter { it.extension == "part" || deletionProven }.forEach { it.delete() }
                } catch (_: Exception) {
                    // A failure on one entry must not stop recovery of the others.
                }
            }
    }

    private fun visit(
        files: MutableList<SharedFile>,
        inspected: IntArray,
        visitedNodes: HashSet<String>,
        root: SharedEntity,
        document: DocumentFile,
        parentPath: String,
        depth: Int
    ) {
        // These limits apply to the whole scan: depth 12, 2000 files and 5000 inspected documents
        // across all roots.
        if (depth > 12 || files.size >= 2000 || inspected[0] >= 5000) return
        // The count is taken before the duplicate and readability checks, so skipped documents
        // also use up the budget.
        inspected[0]++
        // Visited keys are per root: one root lists each document once, while two
        // roots may both list the same document.
        if (!visitedNodes.add("${root.id}:${document.uri}") || !document.exists() || !document.canRead()) return
        val rawName = document.name ?: "Shared file"
        // Each path segment is sanitized separately, so names in the listing cannot add
        // separators.
        val name = FileSafety.sanitizeFilename(rawName)
        val path = if (parentPath.isEmpty()) name else "$parentPath/$name"
        if (document.isDirectory) {
            document.listFiles().forEach { child -> visit(files, inspected, visitedNodes, root, child, path, depth + 1) }
        } else if (document.isFile) {
            // The id is an opaque hash of the root and the document URI.
            files += SharedFile(opaqueFileId(root.id, document.uri.toString()), path, FileSafety.detectMime(name, ByteArray(0)), document.length(), document.uri.toString())
        }
    }

    /**
     * The NUL separator keeps the root and URI boundary unambiguous. A 32-byte digest becomes 64
     * lowercase hex characters.
     */
    private fun opaqueFileId(root: String, uri: String) =
        MessageDigest.getInstance("SHA-256")
            .digest((root + "\u0000" + uri).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * This is process-wide, so several repositories still start recovery only once.
     */
    private companion object { val recoveryStarted = AtomicBoolean(false) }
}
