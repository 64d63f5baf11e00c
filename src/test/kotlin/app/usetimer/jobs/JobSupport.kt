package app.usetimer

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.usetimer.stubs.HostRule
import app.usetimer.stubs.UseTimerServer
import app.usetimer.stubs.screenTexts
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Starts the stand-ins and MainActivity; [signIn] connects to the stand-in and signs in through Fiduso. */
// No size qualifier: with one, a dialog holding a text field never gets idle (robolectric#8460).
@RunWith(AndroidJUnit4::class)
abstract class JobTest(seed: Boolean = true) {
    @get:Rule(order = 0)
    val host = HostRule(seed)

    /** The repository is a process-wide singleton: each test gets one on its own files, before a late call of the last test can make one. */
    @get:Rule(order = 1)
    val fresh = object : ExternalResource() {
        override fun before() = TimerRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null,
            TimerRepository::class.java.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }.newInstance(ApplicationProvider.getApplicationContext()))
    }

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    val server: UseTimerServer get() = host.server
    val repo: TimerRepository get() = TimerRepository.get(compose.activity)
    val state: AppState get() = repo.state.value

    private fun matcher(text: String, exact: Boolean) = hasText(text, substring = !exact) or hasContentDescription(text, substring = !exact)

    fun texts() = compose.screenTexts()

    fun shown(text: String, exact: Boolean = false) = compose.onAllNodes(matcher(text, exact)).fetchSemanticsNodes().isNotEmpty()

    fun await(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) = try {
        compose.waitUntil(timeoutMs) { shadowOf(android.os.Looper.getMainLooper()).idle(); condition() } // waitUntil alone leaves the app's posted continuations waiting
    } catch (e: Throwable) {
        throw AssertionError("timed out waiting for $what; screen: ${compose.screenTexts()}", e)
    }

    fun awaitText(text: String, exact: Boolean = false) = await("\"$text\"") { shown(text, exact) }

    /** Nodes matching [m], those of an open dialog or menu first (they sit on top of the screen). */
    fun all(m: SemanticsMatcher) = compose.onAllNodes(m and hasAnyAncestor(isDialog() or isPopup())).takeIf { it.fetchSemanticsNodes().isNotEmpty() } ?: compose.onAllNodes(m)

    fun node(text: String, exact: Boolean = true, extra: SemanticsMatcher = hasClickAction()): SemanticsNodeInteraction {
        val m = matcher(text, exact) and extra and isEnabled()
        await("\"$text\" enabled") { all(m).fetchSemanticsNodes().isNotEmpty() }
        return all(m).onFirst()
    }

    fun tap(text: String, exact: Boolean = true) = reveal(node(text, exact)).performClick().also { compose.waitForIdle() }

    /** Scrolls [n] into view: its closest scroll parent, then the page (performScrollTo moves only the closest). */
    fun reveal(n: SemanticsNodeInteraction): SemanticsNodeInteraction {
        runCatching { n.performScrollTo() }
        val node = n.fetchSemanticsNode()
        val page = generateSequence(node.parent) { it.parent }.lastOrNull { SemanticsActions.ScrollBy in it.config } ?: return n
        val (top, bottom) = node.positionInRoot.y.let { it to it + node.size.height }
        val dy = maxOf(0f, bottom - page.boundsInRoot.bottom).takeIf { it > 0 } ?: minOf(0f, top - page.boundsInRoot.top)
        if (dy != 0f) compose.runOnUiThread { page.config[SemanticsActions.ScrollBy].action!!(0f, dy) }
        return n
    }

    /** Opens the chooser whose button reads "[label]: …" and picks [option]. */
    fun choose(label: String, option: String) {
        tap("$label: ", exact = false)
        tap(option)
    }

    /** Replaces the text of the field labelled [label]; [index] picks among fields with the same label. */
    fun type(label: String, value: String, index: Int = 0) {
        val m = hasSetTextAction() and hasText(label, substring = true)
        await("field $label") { all(m).fetchSemanticsNodes().size > index }
        reveal(all(m)[index]).performTextReplacement(value)
    }

    /** 0 Timer, 1 Reports, 2 Import, 3 Settings, 4 Time review. */
    fun tab(index: Int) = tap(ClientDestinations[index].label)

    fun idle() = await("the app to finish its work") { !state.busy }.also { compose.waitForIdle() }

    /** Settings → Server → Connect, then Fiduso as the stand-in's browser user; ends on the Timer tab with the workspace loaded. */
    fun signIn(email: String = "dana@example.com", name: String = "Dana Levi", workspace: Boolean = true) {
        server.fiduso.browserEmail = email
        server.fiduso.browserName = name
        awaitText(tr("הגדרות", "Settings"))
        tab(3)
        type(tr("שרת", "Server"), server.url)
        tap(tr("התחבר", "Connect"))
        tap(tr("היכנס עם Fiduso", "Sign in with Fiduso"))
        await("the browser address") { shown(tr("אשר", "Approve"), true) }
        val opened = shadowOf(compose.activity).nextStartedActivity!!
        check(server.fiduso.visit(opened.dataString!!) == 200)
        tap(tr("אשר", "Approve"))
        await("the account") { state.accountSignedIn }
        if (workspace) await("the workspace") { state.workspaceId.isNotBlank() && !state.busy }
        tab(0)
        idle()
    }

    /** Runs [block] while the server stand-in is held, so the app's calls wait (busy, pending) until it ends. */
    fun <T> held(block: () -> T): T = synchronized(server) { block() }

    /** The device loses its network: TLS to the stand-in fails as an unreachable server would. */
    fun offline() = HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory)

    fun online() = server.trust()

    fun user(email: String = "dana@example.com") = server.users.values.first { it.email == email }

    fun entriesOf(email: String = "dana@example.com") = synchronized(server) { server.entries.values.filter { it.userId == user(email).id }.sortedByDescending { it.start } }

    /** Waits until the queue is empty (every change acknowledged by the server). */
    fun awaitSynced() = await("sync") { state.pending == 0 && !state.busy }
}

/** Taps through the node's click action, so a node scrolled out of view is reached as well; the node is found and used in one pass. */
fun JobTest.press(text: String, exact: Boolean = true) {
    val m = (hasText(text, substring = !exact) or hasContentDescription(text, substring = !exact)) and hasClickAction() and isEnabled()
    var click: (() -> Boolean)? = null
    await("\"$text\" enabled") { click = all(m).fetchSemanticsNodes().firstOrNull()?.config?.get(androidx.compose.ui.semantics.SemanticsActions.OnClick)?.action; click != null }
    compose.runOnUiThread { click!!() }
    compose.waitForIdle()
}

fun JobTest.pick(label: String, option: String) {
    press("$label: ", exact = false)
    press(option)
}

fun JobTest.error() = androidx.lifecycle.ViewModelProvider(compose.activity)[TimerViewModel::class.java].error.value

/** Answers the next document picker the app opened for [action] with content://…/[name] (holding [content], if given); returns the file. */
fun JobTest.pickDocument(action: String, name: String, content: String? = null): java.io.File {
    val shadow = shadowOf(compose.activity)
    val picker = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == action }
    val file = app.usetimer.stubs.TestDocsProvider.file(compose.activity, name).apply { if (content == null) delete() else writeText(content) }
    compose.runOnUiThread { shadow.receiveResult(picker.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(app.usetimer.stubs.TestDocsProvider.uri(name))) }
    return file
}

/** The next activity the app started, waiting while the main looper runs what the app posted to it. */
fun JobTest.started(): android.content.Intent {
    var intent: android.content.Intent? = null
    await("a started activity") { intent = shadowOf(compose.activity).nextStartedActivity; intent != null }
    return intent!!
}
