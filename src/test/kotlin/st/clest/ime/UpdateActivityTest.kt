/*
 * Drives the update screen against ReleaseServer. publish offers a version "2.0" release of the
 * apk under target/update on a channel, and open sets the daily check before starting the screen.
 * After each test the releases of all channels are withdrawn, so no test sees another's release.
 * Tests cover a failed check, a found release with its size and notes, a download that stops at
 * package verification, a hash mismatch, channel switching with the daily check, and the provider
 * that serves downloaded packages.
 */
package st.clest.ime

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import st.clest.stub.ReleaseServer

@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val apk = File("target/update/cle.st-2.0.apk")
    /**
     * The message shown when a download or its check fails.
     */
    private val failed = "下载或安装包核对失败，请重试。"

    @After
    fun withdraw() = UpdateChannel.entries.forEach { ReleaseServer.withdraw(it.id) }

    /**
     * With daily left false, only the screen's own buttons send requests.
     */
    private fun open(daily: Boolean = false) = run {
        // Without the daily check, only the screen's own actions reach the server.
        AppUpdates.setEnabled(context, daily)
        Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
    }

    private fun publish(file: File = apk, channel: String = "nightly") =
        ReleaseServer.publish(channel, ReleaseServer.Release(file, "2.0", 2, "2026-12-01", "候选栏更顺手了"))

    @Test
    fun manualCheckWithoutServerReportsFailure() {
        val activity = open()
        assertNotNull(Screens.find(activity, "当前版本 1.0"))
        assertNull(Screens.find(activity, "暂时无法检查更新，请稍后重试。"))
        Screens.click(activity, "检查更新")
        // The failure is read only once checking has ended; the check button stays available
        // afterwards.
        Screens.waitFor { !AppUpdates.checking && Screens.find(activity, "暂时无法检查更新，请稍后重试。") != null }
        assertNotNull(Screens.find(activity, "检查更新"))
    }

    @Test
    fun checkShowsTheNewerReleaseWithItsDateSizeAndNotes() {
        publish()
        val activity = open()
        Screens.click(activity, "检查更新")
        Screens.waitFor { !AppUpdates.checking && Screens.find(activity, "发现新版本") != null }
        assertNotNull(Screens.find(activity, "2.0"))
        // The size is bytes divided by 1,000,000 to one decimal with Locale.ROOT, so 2,345,678
        // bytes reads "2.3 MB".
        assertNotNull(Screens.find(activity, "2026-12-01 · ${"%.1f".format(java.util.Locale.ROOT, apk.length() / 1_000_000.0)} MB"))
        assertNotNull(Screens.find(activity, "候选栏更顺手了"))
        assertNotNull(Screens.find(activity, "下载更新"))
    }

    @Test
    fun downloadFetchesTheApkAndStopsAtTheArchiveCheckRobolectricCannotRead() {
        publish()
        val activity = open()
        Screens.click(activity, "检查更新")
        Screens.waitFor { Screens.find(activity, "下载更新") != null }
        Screens.click(activity, "下载更新")
        // The cancel button shows at once, while the download runs.
        assertNotNull(Screens.find(activity, "取消下载"))
        // Size and SHA-256 pass; Robolectric's package manager gives no archive info with signing
        // certificates, so verifyPackage refuses the file and nothing is offered for install.
        Screens.waitFor { Screens.find(activity, failed) != null }
        // The request log proves that the apk itself was fetched.
        assertTrue("GET /${apk.name}" in ReleaseServer.requests)
        assertNull(Screens.find(activity, "安装更新"))
    }

    @Test
    fun aDownloadWhoseHashDoesNotMatchIsRefused() {
        // A copy in the cache is published, so its bytes can be changed after the release has been
        // listed.
        val copy = File(context.cacheDir, "cle.st-2.0-copy.apk").apply { writeBytes(apk.readBytes()) }
        publish(copy)
        val activity = open()
        Screens.click(activity, "检查更新")
        Screens.waitFor { Screens.find(activity, "下载更新") != null }
        // Changes the first byte after the check, so the downloaded file no longer matches the
        // published hash; toByte wraps past 127.
        copy.writeBytes(copy.readBytes().also { it[0] = (it[0] + 1).toByte() })
        Screens.click(activity, "下载更新")
        Screens.waitFor { Screens.find(activity, failed) != null }
        // The refused download leaves no apk in the updates folder.
        assertTrue(File(context.cacheDir, "updates").listFiles()!!.none { it.extension == "apk" })
    }

    @Test
    fun switchingTheChannelChecksItAndTheDailyCheckRunsOnResume() {
        // Clears earlier requests, so the assertions below see only this test's.
        ReleaseServer.requests.clear()
        publish(channel = "development")
        // With attempt_at stored as 1, opening the screen runs the daily check, as the nightly
        // request below shows.
        context.getSharedPreferences(AppUpdates.PREFS, Context.MODE_PRIVATE).edit().putLong("attempt_at", 1L).commit()
        val activity = open(daily = true)
        Screens.waitFor { !AppUpdates.checking }
        assertTrue("GET /updates/nightly.json" in ReleaseServer.requests)
        Screens.click(activity, "更新渠道")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The item is clicked at DEVELOPMENT's index in entries, so the dialog must list channels
        // in that order.
        dialog.listView.performItemClick(null, UpdateChannel.entries.indexOf(UpdateChannel.DEVELOPMENT), 0)
        Screens.waitFor { !AppUpdates.checking && Screens.find(activity, "发现新版本") != null }
        assertEquals(UpdateChannel.DEVELOPMENT, AppUpdates.channel(context))
        assertTrue("GET /updates/development.json" in ReleaseServer.requests)
    }

    @Test
    fun theInstallerReadsAVerifiedPackageOnlyThroughTheProvider() {
        // A 64-character hex name, the form of the files in cache/updates that the provider
        // serves.
        val name = "a".repeat(64) + ".apk"
        File(context.cacheDir, "updates").mkdirs()
        File(context.cacheDir, "updates/$name").writeBytes(apk.readBytes())
        val resolver = context.contentResolver
        val uri = Uri.parse("content://st.clest.ime.updates/$name")
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri))
        resolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            // Whatever the stored name, the provider reports cle.st-update.apk and the file's real
            // size.
            assertEquals("cle.st-update.apk", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(apk.length(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        assertEquals(apk.length(), resolver.openFileDescriptor(uri, "r")!!.use { it.statSize })
        // A path that climbs out with ".." is refused.
        assertTrue(runCatching { resolver.openFileDescriptor(Uri.parse("content://st.clest.ime.updates/../x.apk"), "r") }.isFailure)
        // Opening for write is refused, so the package can only be read.
        assertTrue(runCatching { resolver.openFileDescriptor(uri, "w") }.isFailure)
    }
}
