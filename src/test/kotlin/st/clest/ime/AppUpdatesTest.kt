/*
 * Checks that a downloaded update is fetched from the stub release server and refused when its
 * bytes no longer match the hash. A manual check caches the nightly release, then the published
 * file is altered before Transfer.download runs. The test expects the "Check failed." error, a
 * logged GET for the apk, and an empty updates cache directory.
 */
package st.clest.ime

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import st.clest.stub.ReleaseServer

@RunWith(RobolectricTestRunner::class)
class AppUpdatesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val apk = File("target/update/cle.st-2.0.apk")

    @After
    fun withdraw() = UpdateChannel.entries.forEach { ReleaseServer.withdraw(it.id) }

    /**
     * Polls until AppUpdates.checking clears or 10 seconds pass, idling the main looper between
     * sleeps so work posted back to it can run.
     */
    private fun settle() {
        val deadline = System.currentTimeMillis() + 10_000
        while (AppUpdates.checking && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun downloadComesFromTheReleaseHostAndAMismatchedHashIsRefused() {
        val copy = File(context.cacheDir, "cle.st-2.1.apk").apply { writeBytes(apk.readBytes()) }
        ReleaseServer.publish("nightly", ReleaseServer.Release(copy, "2.1", 3, "2026-12-02", "新版本"))
        AppUpdates.check(context, manual = true)
        settle()
        val release = AppUpdates.cached(context)!!
        // Adds one to the middle byte, so the served file differs from the one the cached release
        // describes while its size stays the same.
        copy.writeBytes(copy.readBytes().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() })
        val error = runCatching { AppUpdates.Transfer().download(context, release) {} }.exceptionOrNull()
        assertEquals("Check failed.", error?.message)
        assertTrue("GET /cle.st-2.1.apk" in ReleaseServer.requests)
        assertTrue(File(context.cacheDir, "updates").listFiles()!!.isEmpty())
    }
}
