/*
 * Stand-in for the phone and its user (not a real device): starts the app under Robolectric as Android starts it
 * (DorteZoApplication, then MainActivity), keeps Android's main loop running, prints the screen's texts and plays
 * the user's part from the console or a commands file (-Ddortezo.commands=FILE). Type "help" for the commands.
 * The stand-in network carries the address set by -Ddortezo.address (default: this machine's loopback).
 */
package com.dortezo.stubs

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.startup.InitializationProvider
import com.dortezo.MainActivity
import com.dortezo.service.ServerService
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity

fun main() {
    val result = JUnitCore.runClasses(PhoneSession::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Robolectric hosts the app only inside a test runner, so the phone session is one long "test". */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2400dp")
class PhoneSession {
    @Test
    fun run() = Phone().run()
}

class Phone {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val input = LinkedBlockingQueue<String>()
    private lateinit var screen: ActivityController<MainActivity>
    private var service: ServiceController<ServerService>? = null
    private var lastTick = System.nanoTime()
    private var lastNotification = ""
    private var lastClip: CharSequence? = null
    private var answered: ShadowActivity.PermissionsRequest? = null

    /** What the phone printed, for a test to read. */
    val said = StringBuilder()

    fun run() {
        open()
        Thread {
            val file = setting("dortezo.commands")
            val reader = if (file != null) File(file).bufferedReader() else System.`in`.bufferedReader()
            reader.lineSequence().forEach(input::put)
            if (file == null) input.put("quit")
        }.apply { isDaemon = true }.start()
        printScreen()
        while (true) {
            val line = input.poll(100, TimeUnit.MILLISECONDS)
            tick()
            if (line.isNullOrBlank()) continue
            if (line.trim() == "quit") break
            runCatching { does(line.trim()) }.onFailure { say("! ${it.message}") }
            printScreen()
        }
        close()
    }

    /** Android starts the app (DorteZoApplication is already created), then MainActivity with the given intent. */
    fun open(intent: Intent = Intent(Intent.ACTION_MAIN)) {
        StandInDocumentsProvider.install()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dortezo.androidx-startup")
        StandInNetwork.connect(app, setting("dortezo.address") ?: StandInNetwork.LOOPBACK)
        screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
    }

    fun close() {
        service?.destroy()
        screen.pause().stop().destroy()
        settle()
    }

    /** One user step (see HELP); a step that can't be done throws. */
    fun does(line: String) {
        say("> $line")
        command(line)
        settle()
    }

    /** The texts on the screen now, one control or text a line. */
    fun screenText(): String = screenLines().joinToString("\n")

    /** Lets time pass until the screen shows the text. */
    fun waitFor(text: String, seconds: Int = 20) {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (text !in screenText()) {
            check(System.nanoTime() < end) { "The screen never showed \"$text\":\n${screenText()}" }
            Thread.sleep(50)
            tick()
        }
    }

    private fun setting(name: String) = System.getProperty(name)?.takeIf { it.isNotBlank() }

    private fun command(line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (word) {
            "help" -> say(HELP)
            "screen" -> Unit
            "tap" -> find(rest).config[SemanticsActions.OnClick].action?.invoke()
            "type" -> {
                val node = find(rest.substringBefore('=').trim(), editable = true)
                node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(rest.substringAfter('=', "").trim()))
            }
            "pick" -> StandInDocumentsProvider.answerPicker(screen.get(), rest.split(',').map { File(it.trim()).absoluteFile })
                ?: throw IllegalStateException("No picker is open.")
            "cancel-pick" -> shadowOf(screen.get()).nextStartedActivityForResult?.let {
                shadowOf(screen.get()).receiveResult(it.intent, Activity.RESULT_CANCELED, null)
            }
            "allow", "deny" -> answerPermissions(word == "allow")
            "share" -> share(rest.split(',').map { it.trim() }.filter { it.isNotEmpty() }, grant = true)
            "share-ungranted" -> share(listOf(rest), grant = false)
            "share-uri" -> share(emptyList(), grant = true, Uri.parse(rest))
            "share-text" -> screen.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest))
            "notification" -> say(notificationText())
            "notification-stop" -> app.getSystemService(NotificationManager::class.java).activeNotifications
                .firstOrNull()?.notification?.actions?.firstOrNull()?.actionIntent?.send() ?: throw IllegalStateException("No notification action.")
            "background" -> screen.pause().stop()
            "foreground" -> screen.restart().resume()
            "kill-service" -> { service?.destroy(); service = null }
            "network" -> StandInNetwork.connect(app, rest.takeUnless { it == "off" }, if (rest == "off") "none" else "wlan0")
            "wait" -> repeat(((rest.toDoubleOrNull() ?: 1.0) * 10).toInt()) { Thread.sleep(100); tick() }
            else -> throw IllegalArgumentException("Unknown command. Type help.")
        }
    }

    /** Runs what Android's main loop holds, with the clock moved on by the real time that passed. */
    private fun tick() {
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastTick))
        lastTick = now
        val shadowApp = shadowOf(app)
        while (true) {
            val started = shadowApp.nextStartedService ?: break
            if (started.component?.className != ServerService::class.java.name) continue
            val controller = service ?: Robolectric.buildService(ServerService::class.java, started).create().also { service = it }
            controller.withIntent(started).startCommand(0, 1)
        }
        while (true) {
            val stopped = shadowApp.nextStoppedService ?: break
            if (stopped.component?.className == ServerService::class.java.name) { service?.destroy(); service = null }
        }
        while (true) {
            val opened = shadowApp.nextStartedActivity ?: break
            say("Android starts another app: ${describe(opened)}")
            // Robolectric queues every start for a result; only pickers and permission requests wait for an answer.
            val waiting = shadowOf(screen.get()).peekNextStartedActivityForResult()?.takeIf { it.intent.filterEquals(opened) }
            if (waiting != null) answerHint(waiting.intent)?.let { say("  (answer it with: $it)") }
                ?: shadowOf(screen.get()).nextStartedActivityForResult
        }
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text
        if (clip != lastClip) { lastClip = clip; say("Clipboard: $clip") }
        val text = notificationText()
        if (text != lastNotification) { lastNotification = text; say(text) }
    }

    private fun settle() = repeat(8) { Thread.sleep(60); tick() }

    private fun answerHint(intent: Intent) = when (intent.action) {
        Intent.ACTION_OPEN_DOCUMENT_TREE -> "pick FOLDER"
        Intent.ACTION_OPEN_DOCUMENT -> "pick FILE[, FILE...]"
        REQUEST_PERMISSIONS -> "allow | deny"
        else -> null
    }

    private fun answerPermissions(allow: Boolean) {
        val activity = screen.get()
        val request = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }
            ?: throw IllegalStateException("No permission request is open.")
        answered = request
        shadowOf(activity).peekNextStartedActivityForResult()?.takeIf { it.intent.action == REQUEST_PERMISSIONS }
            ?.let { shadowOf(activity).nextStartedActivityForResult }
        val names = request.requestedPermissions
        if (allow) shadowOf(app).grantPermissions(*names)
        activity.onRequestPermissionsResult(request.requestCode, names, IntArray(names.size) { if (allow) 0 else -1 })
    }

    /** Sends files of this machine to the app with Android's share sheet (SEND or SEND_MULTIPLE). */
    private fun share(paths: List<String>, grant: Boolean, uri: Uri? = null) {
        val uris = ArrayList(paths.map { StandInDocumentsProvider.documentUri(File(it).absoluteFile) } + listOfNotNull(uri))
        val intent = if (uris.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        intent.type = "*/*"
        if (grant) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        screen.newIntent(intent)
    }

    private fun describe(intent: Intent): String {
        val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        val extras = listOfNotNull(
            intent.getStringExtra(Intent.EXTRA_TITLE)?.let { "title=$it" },
            intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.let { "text=$it" },
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let { "stream=$it" },
        )
        return "${intent.action} data=${intent.data} type=${intent.type} $extras" + (inner?.let { " -> ${describe(it)}" } ?: "")
    }

    private fun notificationText() = app.getSystemService(NotificationManager::class.java).activeNotifications.joinToString("\n") {
        val extras = it.notification.extras
        "Notification: ${extras.getCharSequence("android.title")} | ${extras.getCharSequence("android.text")} | actions: " +
            it.notification.actions.orEmpty().joinToString { action -> action.title }
    }

    /** The Compose roots of every window shown (the screen, then dialogs on top of it). */
    private fun roots(): List<SemanticsNode> {
        fun search(v: android.view.View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { search(group.getChildAt(it)) } }
        return WindowManagerGlobal.getInstance().windowViews.mapNotNull { search(it)?.semanticsOwner?.rootSemanticsNode }
    }

    private fun nodes(topFirst: Boolean = false): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return roots().let { if (topFirst) it.asReversed() else it }.flatMap { all(it) }
    }

    private fun label(node: SemanticsNode): String {
        val config = node.config
        val texts = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        return texts.joinToString(" · ")
    }

    private fun find(wanted: String, editable: Boolean = false): SemanticsNode {
        val candidates = nodes(topFirst = true).filter {
            if (editable) SemanticsActions.SetText in it.config else SemanticsActions.OnClick in it.config
        }
        return candidates.firstOrNull { label(it).split(" · ").any { part -> part.equals(wanted, ignoreCase = true) } }
            ?: candidates.firstOrNull { label(it).contains(wanted, ignoreCase = true) }
            ?: throw IllegalArgumentException("Nothing to ${if (editable) "type into" else "tap"} is labelled \"$wanted\" on:\n${screenText()}")
    }

    private fun printScreen() {
        say("---- screen ----")
        screenLines().forEach(::say)
        say("----------------")
    }

    private fun screenLines(): List<String> = nodes().mapNotNull { node ->
        val config = node.config
        val text = label(node)
        val field = config.getOrNull(SemanticsProperties.EditableText)?.text
        if (text.isEmpty() && field == null) return@mapNotNull null
        val toggle = when (config.getOrNull(SemanticsProperties.ToggleableState)) {
            ToggleableState.On -> "[on] "
            ToggleableState.Off -> "[off] "
            else -> if (config.getOrNull(SemanticsProperties.Selected) == true) "[selected] " else ""
        }
        val kind = when {
            field != null -> "[field] "
            SemanticsActions.OnClick in config -> "[tap] "
            else -> ""
        }
        "$kind$toggle$text${field?.let { " = \"$it\"" } ?: ""}"
    }

    private fun say(text: String) {
        println(text)
        said.appendLine(text)
    }

    private companion object {
        const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        val HELP = """
            Commands (labels are the texts the screen shows):
              screen                      print the screen again
              tap LABEL                   tap the control with that text
              type LABEL = TEXT           type TEXT into the field with that label
              pick PATH[, PATH...]        answer the open document picker with files (or one folder) of this machine
              cancel-pick                 close the open document picker
              allow | deny                answer Android's permission request
              share PATH[, PATH...]       share files into the app (SEND / SEND_MULTIPLE) with a read grant
              share-ungranted PATH        share a file without a read grant
              share-uri URI               share any URI with a read grant
              share-text TEXT             share text into the app
              notification                print the notification
              notification-stop           tap the notification's Stop action
              background | foreground     leave the app / come back to it
              kill-service                Android destroys the background service
              network IP | off            the phone's network changes to IP, or goes away
              wait SECONDS                let time pass
              quit                        close the app
        """.trimIndent()
    }
}
