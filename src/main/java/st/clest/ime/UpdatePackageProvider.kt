/*
 * Exposes cached update APKs to other apps as read-only content. Every operation first resolves
 * its URI through file(), which throws IllegalArgumentException on any mismatch, so only an
 * existing, hash-named file in the cache's updates directory can ever be typed, opened or queried.
 * Insert, delete and update always throw.
 */
package st.clest.ime

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

class UpdatePackageProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    // Only serves APKs named by their SHA-256 from the cache's updates directory.
    private fun file(uri: Uri): File {
        // The authority must be the app's package name plus ".updates", and the path must have
        // exactly one segment.
        require(uri.authority == "${context!!.packageName}.updates" && uri.pathSegments.size == 1)
        val leaf = uri.lastPathSegment!!
        // Exactly 64 lowercase hex characters then ".apk" allows no slash or "..", so the resolved
        // path stays inside the updates directory.
        require(leaf.matches(Regex("[a-f0-9]{64}\\.apk")))
        val candidate = File(context!!.cacheDir, "updates/$leaf")
        // A missing file fails here as IllegalArgumentException, not FileNotFoundException.
        require(candidate.isFile)
        return candidate
    }

    /**
     * file() is called only to validate the URI; its result is discarded.
     */
    override fun getType(uri: Uri): String { file(uri); return "application/vnd.android.package-archive" }
    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        require(mode == "r")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): MatrixCursor {
        val file = file(uri); val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        // Columns other than display name and size get null, and the display name is the same
        // whatever the hash.
        return MatrixCursor(columns).apply { addRow(columns.map { when (it) { OpenableColumns.DISPLAY_NAME -> "cle.st-update.apk"; OpenableColumns.SIZE -> file.length(); else -> null } }) }
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()
}
