/*
 * Tests the app's content repository, file-safety helpers and settings store under Robolectric,
 * using the app's database, DataStore settings and FileProvider. Each test acts through
 * `app.content`, then reads its inbox and history flows once with first(), and checks the stored
 * rows and, where files are written, the files under filesDir or a chosen folder. State outlives
 * each test's Application in process-wide statics. For that reason reset clears every table,
 * empties FileProvider's path cache and writes default settings before each test, and
 * restoreSettings writes the defaults again afterwards. Tests that use document URIs call
 * StandInDocumentsProvider.install() first.
 */
package com.dortezo.storage

import android.net.Uri
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.dortezo.DorteZoApplication
import com.dortezo.database.DorteZoDatabase
import com.dortezo.model.AppSettings
import com.dortezo.security.RequestPolicy
import com.dortezo.settings.dorteZoSettings
import com.dortezo.stubs.StandInDocumentsProvider
import com.dortezo.transfer.FileSafety
import com.dortezo.transfer.UploadTooLargeException
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    /**
     * JUnit builds a new instance for each test method, so this is the Application of the test
     * that is running.
     */
    private val app = ApplicationProvider.getApplicationContext<DorteZoApplication>()
    /**
     * A getter, not a stored value, so each use reads app.content again.
     */
    private val content get() = app.content

    // The database and DataStore singletons outlive a test's Application, so every test starts empty and with defaults.
    @Before fun reset() = runBlocking(Dispatchers.IO) {
        // clearAllTables blocks and is not allowed on the main thread, which is why reset runs on
        // Dispatchers.IO.
        DorteZoDatabase.get(app).clearAllTables()
        // FileProvider caches the first test's files directory per authority.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Starts every test from the values AppSettings() carries, undoing a port or inbox folder
        // that an earlier test set.
        app.settings.update(AppSettings())
    }
    /**
     * Writes the defaults again after each test, so changed settings are not left behind.
     */
    @After fun restoreSettings() = runBlocking { app.settings.update(AppSettings()) }

    /**
     * Wraps receiveFile with a fixed octet-stream type and the source "test". Whatever receiveFile
     * passes to the trailing lambda is ignored. maxBytes defaults to 1024, well above the payloads
     * used; only the over-limit test lowers it.
     */
    private fun receive(name: String, bytes: ByteArray, maxBytes: Long = 1024) = runBlocking {
        content.receiveFile(name, "application/octet-stream", bytes.inputStream(), maxBytes, null, "test") {}
    }

    /**
     * Source files go under cacheDir, apart from the inbox and staging directories in filesDir.
     */
    private fun folder(name: String) = File(app.cacheDir, name).apply { mkdirs() }

    @Test fun receivedFileLandsInDefaultInboxWithHistory() = runBlocking {
        val item = receive("photo 1.jpg", byteArrayOf(0xff.toByte(), 0xd8.toByte(), 0xff.toByte(), 1))
        // The stored name is the item id, a dash and the original name. The space in "photo 1.jpg"
        // becomes %20 in the URI but stays a plain space in the file name on disk.
        assertEquals("content://com.dortezo.files/inbox/${item.id}-photo%201.jpg", item.uri)
        assertEquals("image/jpeg", item.mime)
        assertEquals(4L, File(app.filesDir, "inbox/${item.id}-photo 1.jpg").length())
        assertTrue(content.inbox.first().any { it.id == item.id })
        val record = content.history.first().single { it.id == item.id }
        // History keeps the direction and status as display strings, plus the source string passed
        // to receiveFile.
        assertEquals(listOf("Received", "Success", "photo 1.jpg", "test"), listOf(record.direction, record.status, record.title, record.source))
    }

    @Test fun overLimitFileFailsWithoutInboxRow() = runBlocking {
        // Ten bytes against a limit of five makes the receive throw. It still leaves a Failed
        // history row and no inbox row.
        assertThrows(UploadTooLargeException::class.java) { receive("too-big.bin", ByteArray(10), maxBytes = 5) }
        assertEquals("Failed", content.history.first().single { it.title == "too-big.bin" }.status)
        assertFalse(content.inbox.first().any { it.title == "too-big.bin" })
        // The inbox directory exists but holds nothing, so the partly written file was removed. If
        // the directory were missing, list() would give null and !! would fail.
        assertEquals(0, File(app.filesDir, "inbox").list()!!.size)
    }

    @Test fun textAndLinkAreReceived() = runBlocking {
        // The stored text keeps its leading spaces and newline, while the title is trimmed and
        // ends at the first line: "  hello\nworld" gives "hello".
        val text = content.receiveText("  hello\nworld", "test")
        // Text that is an https URL is typed text/uri-list instead of text/plain.
        val link = content.receiveText("https://example.com/a", "test")
        assertEquals(listOf("text/plain", "hello"), listOf(text.mime, text.title))
        assertEquals("text/uri-list", link.mime)
        assertEquals(listOf("  hello\nworld", "https://example.com/a"), content.inbox.first().filter { it.id in setOf(text.id, link.id) }.map { it.text!! }.sorted())
        assertTrue(content.history.first().filter { it.id in setOf(text.id, link.id) }.all { it.status == "Success" })
    }

    @Test fun importUriTakesContentAndRefusesFileUri() = runBlocking {
        StandInDocumentsProvider.install()
        val source = File(folder("import"), "notes.txt").apply { writeText("shared") }
        val item = content.importUri(StandInDocumentsProvider.documentUri(source))
        assertEquals("notes.txt", item.title)
        assertTrue(content.inbox.first().any { it.id == item.id })
        val refused = runCatching { content.importUri(Uri.fromFile(source)) }.exceptionOrNull()
        assertEquals("Only Android content documents can be imported.", refused?.message)
    }

    @Test fun deleteInboxRemovesFileAndRow() = runBlocking {
        val item = receive("gone.txt", "bye".toByteArray())
        val file = File(app.filesDir, "inbox/${item.id}-gone.txt")
        assertTrue(file.exists())
        // One call removes both the stored file and its inbox row.
        content.deleteInbox(item)
        assertFalse(file.exists())
        assertFalse(content.inbox.first().any { it.id == item.id })
    }

    @Test fun clearHistoryEmptiesHistory() = runBlocking {
        content.receiveText("note", "test")
        content.clearHistory()
        // clearHistory leaves no record, even for an item that is still in the inbox.
        assertEquals(emptyList<Any>(), content.history.first())
    }

    @Test fun stagingLeftoversBecomeOneCancelledRecordOnNextStart() = runBlocking {
        val staging = File(app.filesDir, "staging")
        // A .part file holds the bytes of an unfinished receive. Its length, 7, is reported as the
        // record's size.
        File(staging, "crashed.part").writeBytes(ByteArray(7))
        // The .pending file holds the target URI. The shared base name "crashed" becomes the
        // record id.
        File(staging, "crashed.pending").writeText("content://com.dortezo.files/inbox/crashed-x.bin")
        // Recovery runs once per process; the flag is reset to stand for a new process start.
        ContentRepository::class.java.getDeclaredField("recoveryStarted").apply { isAccessible = true }
            .let { (it.get(null) as AtomicBoolean).set(false) }
        // Constructing the repository starts recovery without the test waiting for it, so the test
        // polls the history flow.
        val restarted = ContentRepository(app, app.settings)
        // Waits up to 10 seconds for the recovered row to appear.
        val records = withTimeout(10_000) { restarted.history.first { list -> list.any { it.id == "crashed" } } }
        val record = records.single { it.id == "crashed" }
        assertEquals(listOf("Received", "Cancelled", "Interrupted transfer"), listOf(record.direction, record.status, record.title))
        assertEquals(7L, record.size)
        // Recovery also deletes both staging files. The test polls every 20 ms until the directory
        // is empty.
        withTimeout(10_000) { while (staging.list()!!.isNotEmpty()) delay(20) }
    }

    @Test fun chosenInboxFolderReceivesFiles() = runBlocking {
        StandInDocumentsProvider.install()
        val inbox = folder("chosen")
        // With a tree URI as the inbox, files are written into that folder under their original
        // name, without the id prefix the default inbox uses.
        app.settings.update(AppSettings(inboxTreeUri = StandInDocumentsProvider.treeUri(inbox).toString()))
        val item = receive("report.pdf", "%PDF-1.7".toByteArray())
        assertEquals("%PDF-1.7", File(inbox, "report.pdf").readText())
        // The item URI then belongs to the documents provider rather than the app's FileProvider.
        assertEquals(StandInDocumentsProvider.AUTHORITY, Uri.parse(item.uri).authority)
        assertEquals("application/pdf", content.inbox.first().single { it.id == item.id }.mime)
    }

    @Test fun sharedFolderListsFilesAndUnsharingEndsOpenStreams() = runBlocking {
        StandInDocumentsProvider.install()
        val root = folder("album")
        File(root, "b.txt").writeText("bbbb")
        File(root, "sub").mkdirs()
        File(root, "sub/A.txt").writeText("aaaa")
        val single = File(folder("loose"), "single.txt").apply { writeText("ssss") }
        // true adds a folder tree and false adds a single document.
        content.addShared(StandInDocumentsProvider.treeUri(root), true)
        content.addShared(StandInDocumentsProvider.documentUri(single), false)
        val items = content.shared.first()
        assertEquals(setOf("album" to true, "single.txt" to false), items.map { it.name to it.isFolder }.toSet())
        val files = content.availableFiles()
        // Files inside a folder are named by the folder name plus their relative path. The list is
        // ordered so files[0] is album/b.txt and files[2] is single.txt.
        assertEquals(listOf("album/b.txt", "album/sub/A.txt", "single.txt"), files.map { it.name })
        val folderStream = content.openShared(files[0])
        val singleStream = content.openShared(files[2])
        assertEquals('b'.code, folderStream.read())
        assertEquals('s'.code, singleStream.read())
        // Disabling a shared folder makes reads on streams already opened from it throw
        // SecurityException.
        content.setSharedEnabled(items.single { it.isFolder }.id, false)
        assertThrows(SecurityException::class.java) { folderStream.read() }
        content.availableFiles()
        // The single document is still shared, so it opens again.
        val reopened = content.openShared(files[2])
        // Removing the entry also ends its open stream, and with one entry disabled and the other
        // removed, nothing is available.
        content.removeShared(items.single { !it.isFolder }.id)
        assertThrows(SecurityException::class.java) { reopened.read() }
        assertEquals(emptyList<Any>(), content.availableFiles())
    }

    @Test fun sanitizedNamesPassTheRequestPolicy() {
        assertEquals("photo 1.jpg", FileSafety.sanitizeFilename("photo 1.jpg"))
        // Both backslash and slash count as separators, and the leading directories are dropped.
        assertEquals("passwd", FileSafety.sanitizeFilename("..\\..\\etc/passwd"))
        // Covers dot names, control and bidi characters, full-width slashes, leading dots and
        // spaces, an empty name, and 300 two-byte characters. Each result must satisfy
        // RequestPolicy.validFilename.
        listOf(".hidden", "..", "a:b\u0000c.txt", "evil\u202Etxt.exe", "x\u202D.png", "ｄｉｒ／ｆｉｌｅ.txt", " . .x", "", "é".repeat(300))
            .map(FileSafety::sanitizeFilename)
            .forEach { assertTrue("'$it'", RequestPolicy.validFilename(it)) }
    }

    @Test fun detectMimePrefersMagicNumbers() {
        fun mime(name: String, header: String) = FileSafety.detectMime(name, header.toByteArray(Charsets.ISO_8859_1))
        // The header wins over the name: a GIF header in a file named .png gives image/gif.
        assertEquals("image/gif", mime("a.png", "GIF87a"))
        assertEquals("image/gif", mime("a", "GIF89a\u0001\u0000"))
        assertEquals("image/webp", mime("a.bin", "RIFF\u0000\u0000\u0000\u0000WEBPVP8 "))
        assertEquals("image/png", mime("a.gif", "\u0089PNG\r\n\u001a\n"))
        assertEquals("application/pdf", mime("a", "%PDF-"))
        // With an empty header, the extension decides, and it is matched regardless of case.
        assertEquals("image/webp", mime("x.WEBP", ""))
        // The three bytes "GIF" are not taken as a GIF header, so the .webm extension decides.
        assertEquals("video/webm", mime("clip.webm", "GIF"))
        // A RIFF header without the WEBP tag is not taken as WebP, and a name without an extension
        // falls back to octet-stream.
        assertEquals("application/octet-stream", mime("RIFF", "RIFF\u0000\u0000\u0000\u0000WAVE"))
    }

    @Test fun settingsAreValidatedAndSanitized() = runBlocking {
        // update throws for port 80 instead of saving it.
        val refused = assertThrows(IllegalArgumentException::class.java) { runBlocking { app.settings.update(AppSettings(port = 80)) } }
        assertEquals("Choose a port between 1024 and 65535.", refused.message)
        // Turning off both connection approval and the PIN is refused as well.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { app.settings.update(AppSettings(connectionApproval = false, pinEnabled = false)) }
        }
        // Neither refused update changed what is stored.
        assertEquals(AppSettings(), app.settings.settings.first())
        // Writing raw preference keys bypasses update's checks, so the values must be corrected
        // when read.
        app.dorteZoSettings.edit {
            it[intPreferencesKey("port")] = 80
            it[intPreferencesKey("auto_stop")] = 10
            it[booleanPreferencesKey("approval")] = false
            it[booleanPreferencesKey("pin_enabled")] = false
        }
        val read = app.settings.settings.first()
        // On read, port 80 is raised to 1024, auto-stop 10 comes back as 0, and approval is turned
        // back on when both approval and PIN were off.
        assertEquals(listOf(1024, 0, true), listOf(read.port, read.autoStopMinutes, read.connectionApproval))
    }
}
