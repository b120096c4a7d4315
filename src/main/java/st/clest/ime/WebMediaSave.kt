/*
 * Downloads one image or MP4 from a URL into a cache file, checks it, copies it into the shared
 * MediaStore collection and returns the new item's Uri. save() can run on one thread while
 * cancel() is called from another. The volatile flag and connection let cancel() stop the work.
 * Each stage calls checkActive against a sixty-second deadline. Any failure deletes a partly
 * inserted item, and the temp file and connection are released in every case.
 */
package st.clest.ime

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

/**
 * connect can be replaced; by default it opens an HttpURLConnection for the given URL string.
 */
class WebMediaSave(
    private val context: Context,
    private val url: String,
    private val connect: (String) -> HttpURLConnection = { URL(it).openConnection() as HttpURLConnection }
) {
    @Volatile
    private var cancelled = false

    @Volatile
    private var connection: HttpURLConnection? = null

    // Sets the flag and disconnects any open connection; save() notices the flag at its next
    // checkActive and throws CancellationException.
    fun cancel() {
        cancelled = true
        connection?.disconnect()
    }

    fun save(): Uri {
        // A URL that fails supports() throws IllegalStateException before any temp file is
        // created.
        check(supports(url))
        val deadline = SystemClock.elapsedRealtime() + 60_000L
        val temp = File.createTempFile("community-media-", ".tmp", context.cacheDir)
        val resolver = context.contentResolver; var item: Uri? = null
        try {
            checkActive(deadline)
            val upstream = connect(url); connection = upstream
            // Redirects are not followed, so any 3xx response fails the 200 check below.
            upstream.instanceFollowRedirects = false
            upstream.connectTimeout = 10_000
            upstream.readTimeout = 15_000
            checkActive(deadline)
            check(upstream.responseCode == 200)
            // For example, "Image/JPEG; charset=x" becomes "image/jpeg", which must then equal the
            // type taken from the URL's extension.
            val downloadedMime = upstream.contentType?.substringBefore(';')?.trim()?.lowercase()
            val mime = mime(url)
            // contentLengthLong is -1 when the length is unknown, which passes here; the counting
            // loop then enforces the limit.
            check(downloadedMime == mime && upstream.contentLengthLong <= MAX_BYTES)
            upstream.inputStream.use { input -> temp.outputStream().use { output ->
                val buffer = ByteArray(16 * 1024); var total = 0L
                while (true) {
                    checkActive(deadline)
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    check(total <= MAX_BYTES)
                    output.write(buffer, 0, read)
                }
                // Empty bodies are rejected, and when a length was announced, the received byte
                // count must match it exactly.
                check(total > 0 && (upstream.contentLengthLong < 0 || total == upstream.contentLengthLong))
            } }
            checkActive(deadline)
            val video = mime == "video/mp4"
            if (!video) {
                // Only the bounds are decoded, without pixels; width and height must be 1..8192
                // and the detected format must equal the extension's type.
                val options = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                android.graphics.BitmapFactory.decodeFile(temp.path, options)
                check(options.outWidth in 1..8192 && options.outHeight in 1..8192 && options.outMimeType == mime)
            } else {
                val header = ByteArray(12)
                // A file shorter than 12 bytes fails here.
                FileInputStream(temp).use { source -> check(source.read(header) == header.size) }
                // MP4 files carry an "ftyp" box type at offset 4
                check(String(header, 4, 4, Charsets.US_ASCII) == "ftyp")
            }
            // The `!!` cannot fail because mime(url) needed a last segment. For example, "my
            // pic.jpg" becomes "my_pic.jpg", and takeLast keeps the extension.
            val displayName = Uri.parse(url).lastPathSegment!!.replace(Regex("[^A-Za-z0-9._-]"), "_").takeLast(100)
            val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            // The item stays pending until its content has been written completely
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "cle.st-$displayName")
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "${if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES}/cle.st")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            checkActive(deadline)
            item = resolver.insert(collection, values) ?: error("Unable to create media item")
            (resolver.openOutputStream(item) ?: error("Unable to write media item")).use { output -> temp.inputStream().use { input -> val buffer = ByteArray(16 * 1024); while (true) {
                checkActive(deadline)
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
            } } }
            checkActive(deadline)
            // Clearing IS_PENDING publishes the item; exactly one row must change.
            check(resolver.update(item, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null) == 1)
            return item
        } catch (error: Throwable) { item?.let { resolver.delete(it, null, null) }; throw error }
        finally { connection?.disconnect(); connection = null; temp.delete() }
    }

    private fun checkActive(deadline: Long) {
        if (cancelled || SystemClock.elapsedRealtime() > deadline) throw CancellationException()
    }

    companion object {
        /**
         * 32 MiB, or 33554432 bytes.
         */
        private const val MAX_BYTES = 32L * 1024 * 1024
        fun supports(url: String) = CommunityActivity.officialUrl(url) && mime(url) != null
        /**
         * Uses the text after the last dot of the path's last segment, lowercased, so a query
         * string is ignored; other extensions give null.
         */
        private fun mime(url: String) = when (Uri.parse(url).lastPathSegment?.substringAfterLast('.')?.lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "webp" -> "image/webp"; "mp4" -> "video/mp4"; else -> null
        }
    }
}
