/*
 * Shares exported double pinyin schemes with other apps through content URIs. The companion
 * `intent` deletes exports older than a week and writes the chosen scheme to a randomly named file
 * under the cache folder. It then builds a send intent whose URI names that file. When another app
 * opens that URI, `getType`, `openFile` and `query` each pass it through `file`, which checks it
 * and maps it back to the cached file before anything is returned. Writing, updating and deleting
 * are refused.
 */
package st.clest.ime

import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.util.UUID

class SchemeShareProvider : ContentProvider() {
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException()
    override fun onCreate(): Boolean = true

    // Serves only exported scheme files from the cache folder, addressed by a single generated name.
    private fun file(uri: Uri): File {
        // `require` throws `IllegalArgumentException`, so a foreign authority or any nested path
        // is rejected before a file path is built.
        require(uri.authority == "${context!!.packageName}.schemes" && uri.pathSegments.size == 1)
        val name = uri.lastPathSegment!!
        // Only names shaped like those from `intent` pass, with a 36-character UUID, so a segment
        // such as one holding dots or slashes cannot reach other cache files.
        require(Regex("scheme-[a-f0-9-]{36}\\.clest-double-pinyin\\.json").matches(name))
        return File(context!!.cacheDir, "scheme-exports/$name").also {
            // A missing file, a directory or anything over DoublePinyinSchemes.MAX_BYTES (32768)
            // bytes fails here instead of being served.
            require(it.isFile && it.length() <= DoublePinyinSchemes.MAX_BYTES)
        }
    }

    /**
     * Calling `file` first makes an invalid URI throw instead of being given a type.
     */
    override fun getType(uri: Uri): String { file(uri); return "application/json" }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than plain read, such as "w" or "rw", is refused.
        require(mode == "r")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?,
    ): Cursor {
        val file = file(uri)
        // Unknown requested columns are dropped, so a projection of display name plus "foo" yields
        // a cursor with only the display name. A null projection yields both columns.
        val columns = projection?.filter { it in setOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE) }
            ?.toTypedArray() ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            // Values follow the column order: the size column gets the byte length, and the other
            // column gets the file name.
            addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else file.name }.toTypedArray())
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException()

    companion object {
        internal fun intent(context: Context, item: DoublePinyinSchemes.Item): Intent {
            val dir = File(context.cacheDir, "scheme-exports").apply { mkdirs() }
            dir.listFiles()?.filter {
                // Exports older than 604,800,000 ms (seven days) are cleared each time a new share
                // is prepared. `listFiles` returning null skips this.
                System.currentTimeMillis() - it.lastModified() > 7L * 24 * 60 * 60 * 1000L
            }?.forEach(File::delete)
            // A fresh UUID keeps names unique and matches the pattern checked in `file`.
            val file = File(dir, "scheme-${UUID.randomUUID()}.clest-double-pinyin.json")
            file.writeBytes(DoublePinyinSchemes.export(item))
            val uri = Uri.Builder().scheme("content")
                .authority("${context.packageName}.schemes")
                .appendPath(file.name).build()
            return Intent(Intent.ACTION_SEND)
                .setType("application/json")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, item.name)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .apply {
                    // The URI is also carried as clip data so the read grant flag covers it for
                    // the receiving app.
                    clipData = ClipData.newUri(
                        context.contentResolver, item.name, uri,
                    )
                }
        }
    }
}
