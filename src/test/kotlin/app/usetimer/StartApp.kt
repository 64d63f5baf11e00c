/*
 * Starts MainActivity under Robolectric with the local test server from HostRule, then uses the
 * Settings tab to point the app at that server and connect. It waits for the sign-in button to
 * appear, then prints the full semantics tree, the visible texts and the path and size of a window
 * screenshot. Beyond those waits it checks nothing, so its output is the printed trace.
 */
package app.usetimer

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.usetimer.stubs.HostRule
import app.usetimer.stubs.screenTexts
import app.usetimer.stubs.writeWindowPng
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way its host would: `mvn -B -ntp -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false test`.
 * Not in the default run: Surefire only picks up Test*, *Test, *Tests, *TestCase.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    /**
     * Order 0 makes HostRule wrap the compose rule, so the server runs before MainActivity
     * launches and until after it closes.
     */
    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Substring match, so a node counts as soon as any part of its text contains the given text.
     */
    private fun visible(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun start() {
        val server = host.server.url
        println("START server stand-in at $server, Fiduso stand-in at ${host.server.fiduso.url}")
        // waitUntil throws when the 15 seconds run out, and that is how a startup that never
        // reaches the tab bar fails the test.
        compose.waitUntil(15_000) { visible(tr("הגדרות", "Settings")) }
        compose.onAllNodes(hasText(tr("הגדרות", "Settings"))).onFirst().performClick()
        // The editable node whose text includes the Server label; scrolling first keeps the
        // replacement from hitting an off-screen field.
        compose.onNode(hasSetTextAction() and hasText(tr("שרת", "Server"))).performScrollTo().performTextReplacement(server)
        compose.onNode(hasText(tr("התחבר", "Connect"))).performScrollTo().performClick()
        // The sign-in button appears only after the connect step has finished.
        compose.waitUntil(15_000) { visible(tr("היכנס עם Fiduso", "Sign in with Fiduso")) }
        compose.waitForIdle()
        println("START semantics tree:\n" + compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        println("START texts: " + compose.screenTexts())
        // The screenshot goes into the build directory found below, or into target when that
        // lookup fails.
        val png = compose.activity.writeWindowPng(File(buildDir(), "start-app.png"))
        println("START screenshot: ${png.absolutePath} (${png.length()} bytes)")
    }

    // <build dir>/test-classes holds this class: the PNG goes beside it, in target/ (or -Dbuild.dir).
    private fun buildDir() = runCatching { File(javaClass.getResource("StartApp.class")!!.toURI()).parentFile.parentFile.parentFile.parentFile }.getOrNull()
        ?.takeIf { it.isDirectory } ?: File("target")
}
