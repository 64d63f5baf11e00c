// Stands in for the system document picker's provider: content://app.usetimer.testdocs/<name> files for the import and export launchers.
package app.usetimer.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.robolectric.Robolectric

/** content://app.usetimer.testdocs/<name> backed by <cacheDir>/testdocs/<name>: plays the document picker's provider. */
class TestDocsProvider : ContentProvider() {
    override fun onCreate() = true
    private fun file(uri: Uri) = File(context!!.cacheDir, "testdocs/" + uri.lastPathSegment).also { it.parentFile!!.mkdirs() }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(uri.lastPathSegment!!, file(uri).length())) }
    /**
     * Every uri reports application/octet-stream, while Android's DocumentsProvider gives each
     * document's own MIME type.
     */
    override fun getType(uri: Uri) = "application/octet-stream"
    /**
     * These three return null or 0, where DocumentsProvider throws UnsupportedOperationException.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "app.usetimer.testdocs"
        fun register(): TestDocsProvider = Robolectric.setupContentProvider(TestDocsProvider::class.java, AUTHORITY)
        fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/$name")
        fun file(ctx: android.content.Context, name: String) = File(ctx.cacheDir, "testdocs/$name").also { it.parentFile!!.mkdirs() }
    }
}
