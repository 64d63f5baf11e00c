// Stands in for what the device and Android's start-up give the app under Robolectric (its host):
// the Keystore provider, WorkManager initialized before the activity exists, the document
// provider for picked files, and the UseTimer server stand-in (with Fiduso) that the run trusts.
package app.usetimer.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.rules.ExternalResource

/** Use as @get:Rule(order = 0), the compose rule as order = 1. */
class HostRule(private val seed: Boolean = true) : ExternalResource() {
    lateinit var server: UseTimerServer
        private set
    lateinit var docs: TestDocsProvider
        private set

    override fun before() {
        FakeAndroidKeyStore.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        docs = TestDocsProvider.register()
        server = UseTimerServer(seed).also { it.trust() }
    }

    override fun after() = server.close()
}

/** Every Text / EditableText on screen, in semantics-tree order. */
fun SemanticsNodeInteractionsProvider.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

/** Draws the activity window into a PNG (needs @GraphicsMode(NATIVE)). */
fun Activity.writeWindowPng(file: File): File {
    val root = window.decorView.rootView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
