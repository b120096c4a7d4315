/*
 * Checks a remote JSON feed for a newer release on the chosen channel, caches the parsed release
 * in shared preferences, and later downloads and verifies the APK it names. `check` records the
 * attempt, then runs a `Transfer` on a single background thread and posts the outcome back to the
 * main looper. A generation token paired with that `Transfer` in `request` lets the main thread
 * discard results from a check that was replaced. `selectChannel` bumps the token and cancels the
 * running transfer. `download` streams to a temporary file, hashes it, runs `verifyPackage`, and
 * only then renames it into place.
 */
package st.clest.ime

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlin.text.Charsets

object AppUpdates {
    const val SITE = "https://downloads.example"
    const val PREFS = "app_updates"
    /**
     * 24 × 60 × 60 × 1000 milliseconds, the minimum gap between automatic attempts enforced by
     * `due`.
     */
    const val DAY = 86_400_000L

    /**
     * One worker thread, so fetches run off the main thread and never overlap one another.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Holds the generation token of the check in flight together with its transfer; `checking`
     * reports true while it is set.
     */
    @Volatile
    private var request: Pair<Long, Transfer>? = null
    /**
     * Incremented by every check and channel switch, so a posted result can tell whether it is
     * still the latest.
     */
    private var generation = 0L

    val checking: Boolean
        get() = request != null

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun enabled(context: Context) = prefs(context).getBoolean("automatic", true)

    fun setEnabled(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean("automatic", value).apply()
    }

    fun installed(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)

    /**
     * Any failure reading or converting the stored id falls back to the nightly channel.
     */
    fun channel(context: Context): UpdateChannel =
        runCatching { UpdateChannel.from(prefs(context).getString("channel", "nightly")!!) }
            .getOrDefault(UpdateChannel.NIGHTLY)

    @Synchronized
    fun selectChannel(
        context: Context,
        selected: UpdateChannel,
        fetch: ((UpdateChannel) -> UpdateRelease)? = null,
    ) {
        // Reselecting the current channel returns early and leaves a running check untouched.
        if (channel(context) == selected) return
        // The token is bumped before cancelling, so the old check's pending post no longer matches
        // and is dropped.
        ++generation
        request?.second?.cancel()
        request = null
        prefs(context).edit()
            .putString("channel", selected.id)
            .putString("error", "")
            .apply()
        // With `request` cleared and `manual` set, this check ignores the automatic setting and
        // the daily limit.
        check(context, manual = true, fetch = fetch)
    }

    /**
     * Reads only the active channel's cached release; any parse failure yields null.
     */
    fun cached(context: Context): UpdateRelease? =
        runCatching {
            val active = channel(context)
            UpdateRelease.parse(prefs(context).getString("release_${active.id}", "")!!, active)
        }.getOrNull()

    /**
     * Reports an update only when the cached build has a higher version code and this device meets
     * its minimum SDK.
     */
    fun available(context: Context): Boolean {
        val update = cached(context) ?: return false
        return update.code > installed(context).longVersionCode &&
            update.minSdk <= Build.VERSION.SDK_INT
    }

    fun error(context: Context): String = prefs(context).getString("error", "") ?: ""

    fun checkedAt(context: Context): Long =
        prefs(context).getLong("success_at_${channel(context).id}", 0)

    /**
     * With attempted 1,000 and now 86,401,000 the gap equals DAY and returns true; one millisecond
     * earlier returns false.
     */
    fun due(now: Long, attempted: Long): Boolean = attempted == 0L || now - attempted >= DAY

    @Synchronized
    fun check(
        context: Context,
        manual: Boolean = false,
        fetch: ((UpdateChannel) -> UpdateRelease)? = null,
    ) {
        val app = context.applicationContext
        val storage = prefs(app)
        val now = System.currentTimeMillis()
        // Any check is skipped while another is in flight, but only automatic ones also honour the
        // setting and the one-day gap.
        if (checking || !manual && (!enabled(app) || !due(now, storage.getLong("attempt_at", 0)))) return
        val selected = channel(app)
        val task = Transfer()
        val token = ++generation
        request = token to task
        // The attempt time is stored before fetching, so a failed automatic check also waits a
        // full day.
        storage.edit().putLong("attempt_at", now).putString("error", "").apply()
        executor.execute {
            val result = runCatching {
                // A supplied `fetch` replaces the network read; otherwise the body is capped at 32
                // KiB.
                val release = fetch?.invoke(selected)
                    ?: UpdateRelease.parse(
                        task.read("$SITE/updates/${selected.id}.json", 32 * 1024)
                            .toString(Charsets.UTF_8),
                        selected,
                    )
                // A release reporting a different channel becomes a failure instead of being
                // cached.
                require(release.channel == selected)
                release
            }
            main.post {
                // Drop results of a check that was superseded or whose channel changed meanwhile
                val current = request
                if (current?.first != token || selected != channel(app)) return@post
                request = null
                val edit = storage.edit()
                result.onSuccess { release ->
                    edit.putString("release_${selected.id}", release.json().toString())
                        .putLong("success_at_${selected.id}", System.currentTimeMillis())
                        .putString("error", "")
                }.onFailure {
                    edit.putString("error", "暂时无法检查更新，请稍后重试。")
                }
                // The finish time is written for both success and failure.
                edit.putLong("finished_at", System.currentTimeMillis()).apply()
            }
        }
    }

    /**
     * Throws `IllegalStateException` unless the archive's package name, version code, version name
     * and min SDK match the release metadata.
     */
    fun verifyPackage(context: Context, file: File, release: UpdateRelease) {
        val packageManager = context.packageManager
        val update = checkNotNull(
            packageManager.getPackageArchiveInfo(
                file.absolutePath,
                PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES,
            ),
        ) { "Invalid APK" }
        val installed = packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        check(
            update.packageName == context.packageName &&
                update.longVersionCode == release.code &&
                update.versionName == release.version,
        ) { "Check failed." }
        check(update.applicationInfo?.minSdkVersion == release.minSdk) { "Check failed." }
        // The update must also be newer than the installed build and runnable on this SDK.
        check(
            release.code > installed.longVersionCode &&
                release.minSdk <= Build.VERSION.SDK_INT,
        ) { "Check failed." }
        // The update must be signed by exactly the same certificates as the installed app
        val installedSigners = installed.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet()
        val updateSigners = update.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet()
        // The sets compare certificates regardless of order, and an installed app without signer
        // data always fails.
        check(!installedSigners.isNullOrEmpty() && updateSigners == installedSigners) {
            "Check failed."
        }
    }

    /**
     * Each check or download owns one `Transfer`; `open` can be swapped to supply the connection.
     */
    class Transfer(
        private val open: (URI) -> HttpURLConnection = { it.toURL().openConnection() as HttpURLConnection },
    ) {
        @Volatile
        private var cancelled = false

        @Volatile
        private var connection: HttpURLConnection? = null

        // Disconnecting the live connection makes a blocked read fail, and the flag stops the
        // loops at their next pass.
        fun cancel() {
            cancelled = true
            connection?.disconnect()
        }

        private fun connect(url: String): HttpURLConnection {
            val uri = URI(url)
            // Only plain HTTPS requests to the update host are allowed
            require(uri.scheme == "https" && uri.host == "downloads.example")
            // Rejects explicit ports, credentials and fragments, so only the default HTTPS
            // endpoint is contacted.
            require(uri.port == -1 && uri.userInfo == null && uri.fragment == null)
            // Cancellation is checked before opening and again after the response code arrives,
            // since waiting for it can outlast a cancel.
            check(!cancelled)
            val value = open(uri)
            connection = value
            value.connectTimeout = 10_000
            value.readTimeout = 10_000
            // Redirects are not followed, so a response cannot move the request off the host
            // checked above, and only a 200 status passes below.
            value.instanceFollowRedirects = false
            value.useCaches = false
            value.setRequestProperty("Accept-Encoding", "identity")
            value.setRequestProperty("User-Agent", "ime-updates")
            check(value.responseCode == 200)
            check(!cancelled)
            return value
        }

        // The 25-second budget counts from before connecting, so slow connects shorten the time
        // left for reading.
        fun read(url: String, limit: Int): ByteArray {
            val start = SystemClock.elapsedRealtime()
            try {
                return connect(url).inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    while (true) {
                        check(!cancelled && SystemClock.elapsedRealtime() - start < 25_000)
                        val size = input.read(buffer)
                        if (size == -1) break
                        // Checked before writing, so with limit 32,768 and 30,720 bytes held, a
                        // further 4,096-byte chunk throws.
                        check(output.size() + size <= limit)
                        output.write(buffer, 0, size)
                    }
                    output.toByteArray()
                }
            } finally {
                // Clearing `connection` keeps a later `cancel` from touching a finished
                // connection.
                connection?.disconnect()
                connection = null
            }
        }

        fun download(
            context: Context,
            release: UpdateRelease,
            progress: (Int) -> Unit,
        ): File {
            val directory = File(context.cacheDir, "updates").apply { mkdirs() }
            // The unique temporary name keeps downloads apart, while the final name comes from the
            // expected hash.
            val partial = File.createTempFile("download-", ".part", directory)
            val final = File(directory, "${release.sha256}.apk")
            val start = SystemClock.elapsedRealtime()
            try {
                val value = connect(release.url)
                val known = value.contentLengthLong
                // A server-reported length, when present, must equal the expected size.
                check(known == -1L || known == release.bytes)
                val digest = MessageDigest.getInstance("SHA-256")
                var total = 0L
                var reported = -1
                value.inputStream.use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(32 * 1024)
                        while (true) {
                            // Downloads get ten minutes in total, counted from before connecting.
                            check(!cancelled && SystemClock.elapsedRealtime() - start < 600_000)
                            val size = input.read(buffer)
                            if (size == -1) break
                            total += size
                            check(total <= release.bytes)
                            digest.update(buffer, 0, size)
                            output.write(buffer, 0, size)
                            // For 2,000,000 expected bytes after 65,536 received, this gives 3,
                            // and `progress` runs only when the value changes.
                            val percent = (total * 100 / release.bytes).toInt()
                            if (percent != reported) {
                                reported = percent
                                progress(percent)
                            }
                        }
                    }
                }
                // Lowercase hex, so the comparison below matches only a lowercase `sha256` value.
                val sha = digest.digest().joinToString("") { "%02x".format(it) }
                check(total == release.bytes && sha == release.sha256)
                verifyPackage(context, partial, release)
                // A cancel arriving during verification still stops the file from being kept.
                check(!cancelled)
                check(partial.renameTo(final))
                // Once the verified file is in place, older APKs in the directory are removed.
                directory.listFiles()
                    ?.filter { it != final && it.extension == "apk" }
                    ?.forEach(File::delete)
                return final
            } finally {
                // After a successful rename this path no longer exists; on failure it removes the
                // incomplete data.
                partial.delete()
                connection?.disconnect()
                connection = null
            }
        }
    }
}
