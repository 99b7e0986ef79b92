/*
 * Runs each phone job through MainActivity under Robolectric, driving it with Phone's text
 * commands such as "tap Start server", "pick", "share" and "wait 1". The tests check what the
 * screen shows through screenText and waitFor, and lines recorded in said, such as VIEW and SEND
 * intents and notifications. Each test takes a free port from a throwaway ServerSocket and writes
 * it into settings in fresh(). The app then serves on StandInNetwork.LOOPBACK at that port, which
 * is the url the screen must show. fresh() clears statics that outlive a test's Application, and
 * close() launches the controller's stop on the app scope before closing the phone.
 */
package com.dortezo.ui

import android.content.ClipboardManager
import android.content.ContentResolver
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.dortezo.DorteZoApplication
import com.dortezo.database.DorteZoDatabase
import com.dortezo.model.AppSettings
import com.dortezo.model.TransferMode
import com.dortezo.stubs.Phone
import com.dortezo.stubs.StandInDocumentsProvider
import com.dortezo.stubs.StandInNetwork
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver

/** A provider that gives only temporary access: every persistable grant is refused. */
@Implements(ContentResolver::class)
class RefusingGrants : ShadowContentResolver() {
    /**
     * While this shadow is active, Robolectric calls this method instead of the real one, so no
     * grant can ever be persisted.
     */
    @Implementation
    override fun takePersistableUriPermission(uri: Uri, modeFlags: Int): Unit = throw SecurityException("No persistable grant")
}

/** Each phone job as its user does it: MainActivity as the app builds it, driven through the screen's own controls. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2400dp")
class PhoneTest {
    /**
     * Holds the files that pick and share commands use, and is removed after each test.
     */
    @get:Rule val folder = TemporaryFolder()
    /**
     * A getter, because each test runs with a new Application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as DorteZoApplication
    /**
     * Binding port 0 picks a free port. The socket is closed at once so the app can bind that port
     * itself.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val url get() = "http://${StandInNetwork.LOOPBACK}:$port"
    /**
     * One Phone per test instance, closed in close().
     */
    private val phone = Phone()

    @Before fun fresh() {
        // Statics outlive each test's Application: the view-model factory, FileProvider's roots, the database.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Settings start from the defaults, changed only in the port this test uses.
        runBlocking(Dispatchers.IO) { DorteZoDatabase.get(app).clearAllTables(); app.settings.update(AppSettings(port = port)) }
    }

    @After fun close() {
        // Blocking the main thread here could stall a stop that resumes on it: the phone's closing runs it.
        app.appScope.launch { app.controller.stop() }
        phone.close()
    }

    /**
     * Each change starts from the defaults with this test's port, not from the settings currently
     * stored.
     */
    private fun settings(change: (AppSettings) -> AppSettings) = runBlocking(Dispatchers.IO) { app.settings.update(change(AppSettings(port = port))) }
    private fun file(name: String, text: String) = File(folder.root, name).apply { writeText(text) }

    @Test fun startShowsUrlAndPinThenCopyShareOpenAndStop() {
        settings { it.copy(pinEnabled = true) }
        phone.open()
        phone.does("tap Start server")
        phone.waitFor("Server: Running")
        assertTrue(phone.screenText().contains(url))
        // The six-digit PIN appears only because pinEnabled was set before the app was opened.
        assertTrue(Regex("PIN: \\d{6}").containsMatchIn(phone.screenText()))
        phone.does("tap Copy")
        assertEquals(url, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        phone.does("tap Share")
        // Share goes through a chooser that carries the URL as text.
        assertTrue(phone.said.contains("CHOOSER") && phone.said.contains("text=$url"))
        phone.does("tap Open")
        assertTrue(phone.said.contains("VIEW data=$url"))
        phone.does("tap Stop server")
        phone.waitFor("Server: Stopped")
    }

    @Test fun startErrorsAreShown() {
        phone.open()
        // With no network at all, starting fails with this message.
        StandInNetwork.connect(app, null)
        phone.does("tap Start server")
        phone.waitFor("No suitable private local network was found.")
        StandInNetwork.connect(app, StandInNetwork.LOOPBACK)
        // Holding the port on the loopback address makes the app's own bind fail, which gives the
        // generic error. use closes the socket afterwards.
        ServerSocket(port, 1, InetAddress.getByName(StandInNetwork.LOOPBACK)).use {
            phone.does("tap Start server")
            phone.waitFor("Could not start server.")
        }
    }

    @Test fun backgroundModeRunsInTheServiceAndItsStopActionStops() {
        settings { it.copy(backgroundEnabled = true) }
        phone.open()
        phone.does("tap Start server")
        // Accepts the prompt that appears before the background server starts.
        phone.does("allow")
        phone.waitFor("Server: Running")
        // The service's notification shows the URL and a single Stop Server action.
        assertTrue(phone.said.contains("Notification: DorteZo running | $url | actions: Stop Server"))
        phone.does("notification-stop")
        phone.waitFor("Server: Stopped")
        phone.does("tap Start server")
        phone.waitFor("Server: Running")
        // When Android ends the service, the screen reports it instead of staying on Running.
        phone.does("kill-service")
        phone.waitFor("Background service stopped by Android.")
    }

    @Test fun networkChangeAndLeavingTheAppStopTheServer() {
        phone.open()
        phone.does("tap Start server")
        phone.waitFor("Server: Running")
        // Losing the network stops the server. After reconnecting, it must be started again by
        // hand.
        phone.does("network off")
        phone.waitFor("The local network changed or disconnected.")
        phone.does("network ${StandInNetwork.LOOPBACK}")
        phone.does("tap Start server")
        phone.waitFor("Server: Running")
        phone.does("background")
        // Each test has its own Application, but ProcessLifecycleOwner is process-wide and follows the first test's
        // activities; here Android's "the app went to the background" is dispatched to it directly.
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).apply { handleLifecycleEvent(Lifecycle.Event.ON_START); handleLifecycleEvent(Lifecycle.Event.ON_STOP) }
        phone.does("wait 1")
        // No URL after a second means the server stopped once the app went to the background.
        assertNull(app.controller.state.value.url)
    }

    @Test fun settingsAreSavedAndABadPortIsRefused() {
        phone.open()
        phone.does("tap Settings")
        phone.does("type Port = 80")
        phone.does("tap Save port")
        // Saving in the screen shows the same message that the settings store throws for a bad
        // port.
        phone.waitFor("Choose a port between 1024 and 65535.")
        phone.does("tap Send & receive")
        phone.does("tap Require a session PIN")
        phone.does("tap 15 min")
        phone.does("tap Dark")
        // Each tap after the refused port saves at once, and the stored port stays this test's
        // own.
        val saved = runBlocking { app.settings.settings.first() }
        assertEquals(AppSettings(port = port, mode = TransferMode.SEND_RECEIVE, pinEnabled = true, autoStopMinutes = 15,
            theme = com.dortezo.model.ThemeMode.DARK), saved)
    }

    @Test fun inboxFolderIsChosenAndReset() {
        val inbox = folder.newFolder("inbox")
        phone.open()
        phone.does("tap Settings")
        phone.does("tap Choose folder")
        phone.does("pick ${inbox.path}")
        // Once the folder is taken, its tree URI is shown in settings.
        phone.waitFor(StandInDocumentsProvider.treeUri(inbox).toString())
        phone.does("share ${file("note.txt", "hello").path}")
        phone.waitFor("Added 1 item to Inbox.")
        // A file shared into the app lands in the chosen folder under its own name.
        assertEquals("hello", File(inbox, "note.txt").readText())
        phone.does("tap Use default")
        // "Use default" clears the choice and shows the app-private inbox again.
        phone.waitFor("App-private Inbox")
    }

    @Test @Config(shadows = [RefusingGrants::class])
    fun aFolderWithoutAPersistentWriteGrantIsNotTakenAsInbox() {
        phone.open()
        phone.does("tap Settings")
        phone.does("tap Choose folder")
        phone.does("pick ${folder.root.path}")
        phone.waitFor("This folder does not grant persistent write access.")
        // Without a persistable grant, the folder is not saved and inboxTreeUri stays null.
        assertNull(runBlocking { app.settings.settings.first() }.inboxTreeUri)
    }

    @Test fun changingBackgroundModeStopsARunningServer() {
        phone.open()
        phone.does("tap Start server")
        phone.waitFor("Server: Running")
        phone.does("tap Settings")
        phone.does("tap Keep running in background")
        phone.does("tap Home")
        // Switching background mode while the server runs stops it. The notice shows once the user
        // is back on Home.
        phone.waitFor("Background mode changed. Start the server again to apply it.")
    }

    @Test fun sharedFilesAndFoldersAreAddedOpenedAndRemoved() {
        val a = file("a.txt", "a")
        val b = file("b.png", "b")
        phone.open()
        phone.does("tap Shared")
        phone.does("tap Add files")
        // Two files picked in one go become two entries.
        phone.does("pick ${a.path}, ${b.path}")
        phone.waitFor("b.png")
        phone.does("tap Add folder")
        phone.does("pick ${folder.root.path}")
        phone.waitFor("Folder · includes accessible files")
        // "Share a.txt" is a toggle. Turning it off hides a.txt while b.png stays marked [on].
        phone.does("tap Share a.txt")
        phone.waitFor("[on] Share b.png")
        assertTrue("a.txt" !in phone.screenText())
        phone.does("tap Open / Share")
        // Open / Share acts on b.png and opens its document URI.
        assertTrue(phone.said.contains("VIEW data=${StandInDocumentsProvider.documentUri(b)}"))
        phone.does("tap Remove")
        // Remove asks first, and Stop sharing confirms, after which b.png leaves the list.
        phone.does("tap Stop sharing")
        assertTrue("b.png" !in phone.screenText())
    }

    @Test fun sharedIntoTheAppAndInboxActions() {
        phone.open()
        phone.does("share ${file("one.txt", "1").path}, ${file("two.txt", "2").path}")
        // Two files shared at once give the plural message.
        phone.waitFor("Added 2 items to Inbox.")
        phone.does("share-ungranted ${file("three.txt", "3").path}")
        // A share that carries no read grant is refused with this message.
        phone.waitFor("did not include a safe read grant")
        // Only content URIs of another app pass handleShare's filter.
        phone.does("share-uri content://${app.packageName}.files/inbox/x.txt")
        // An app-owned content URI and a file URI both end with the same advice.
        phone.waitFor("Share it again using the Android Share menu.")
        phone.does("tap Dismiss")
        phone.does("share-uri file:///etc/hosts")
        phone.waitFor("Share it again using the Android Share menu.")
        phone.does("share-text https://example.org/page")
        phone.does("tap Inbox")
        phone.waitFor("https://example.org/page")
        phone.does("tap 复制")
        // 复制 copies the link text to the clipboard.
        assertEquals("https://example.org/page", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        phone.does("tap 网页")
        // 网页 opens the link with a VIEW intent.
        assertTrue(phone.said.contains("VIEW data=https://example.org/page"))
        phone.does("tap 转发")
        // 转发 sends the link on as plain text.
        assertTrue(phone.said.contains("SEND data=null type=text/plain [text=https://example.org/page]"))
        phone.does("tap 详情")
        // 详情 shows the item's details, where a link has type text/uri-list.
        phone.waitFor("Type: text/uri-list")
        phone.does("tap Close")
        phone.does("tap 删除")
        // 删除 asks first, and Delete confirms.
        phone.does("tap Delete")
        assertTrue("example.org" !in phone.screenText())
        phone.does("tap 打开")
        // 打开 on a remaining file item opens its FileProvider URI.
        assertTrue(phone.said.contains("VIEW data=content://com.dortezo.files/inbox/"))
    }

    @Test fun onlyLowercaseHttpLinksAreOpened() {
        phone.open()
        phone.does("share-text HTTP://EXAMPLE.ORG/")
        phone.does("tap Inbox")
        phone.does("tap 网页")
        phone.waitFor("Only HTTP and HTTPS links can be opened.")
        // An uppercase scheme is refused, and no VIEW intent is sent.
        assertTrue("VIEW" !in phone.said)
    }

    @Test fun historyListsRecordsAndClears() {
        phone.open()
        phone.does("share-text hello")
        phone.does("tap History")
        phone.waitFor("Received · Success")
        phone.does("tap Clear history")
        // After clearing, the count reads 0 records.
        phone.waitFor("0 records")
    }

    @Test fun browserIsApprovedAndDisconnectedFromHome() {
        phone.open()
        phone.does("tap Start server")
        phone.waitFor("Server: Running")
        val login = URL("$url/api/session").openConnection() as HttpURLConnection
        login.requestMethod = "POST"; login.doOutput = true
        // The session request carries the X-DorteZo header and a JSON body that names the device.
        login.setRequestProperty("X-DorteZo", "1"); login.setRequestProperty("Content-Type", "application/json")
        login.outputStream.use { it.write("""{"name":"Laptop"}""".toByteArray()) }
        assertEquals(200, login.responseCode)
        // The new device appears on Home, waiting for approval.
        phone.waitFor("Laptop")
        phone.does("tap Approve")
        assertTrue(app.controller.devices.value.single().approved)
        // The cookie and CSRF token from the login reply authorize the upload that follows.
        val cookie = login.getHeaderField("Set-Cookie").substringBefore(';')
        val csrf = Regex("\"csrf\":\"([^\"]+)").find(login.inputStream.bufferedReader().readText())!!.groupValues[1]
        // An upload that stalls halfway stays on Home until its Cancel button ends it.
        val upload = URL("$url/api/upload").openConnection() as HttpURLConnection
        // The declared length is 1,000,000, but only 100,000 bytes are written, so the upload
        // stays open mid-transfer.
        upload.requestMethod = "POST"; upload.doOutput = true; upload.setFixedLengthStreamingMode(1_000_000)
        listOf("Cookie" to cookie, "X-DorteZo" to "1", "X-CSRF-Token" to csrf, "X-Filename" to "slow.bin").forEach { (k, v) -> upload.setRequestProperty(k, v) }
        upload.outputStream.write(ByteArray(100_000))
        upload.outputStream.flush()
        phone.waitFor("slow.bin")
        phone.does("tap Cancel")
        // Cancel ends the stalled upload, and Home lists no transfers.
        phone.waitFor("No active transfers.")
        phone.does("tap Disconnect")
        phone.does("wait 1")
        // One second after Disconnect, the controller lists no devices.
        assertTrue(app.controller.devices.value.isEmpty())
    }
}
