/*
 * Checks PersonalStore and Engine export and import with the stub key store installed before each
 * test. A learned phrase is saved and restored into a fresh engine, and the file on disk is
 * checked for the absence of the plain JSON key. A custom word becomes the top candidate, and data
 * whose version is changed is refused on import.
 */
package st.clest.ime

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import st.clest.stub.StubKeyStore

@RunWith(RobolectricTestRunner::class)
class PersonalDataTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun keystore() = StubKeyStore.install()

    /**
     * Types the letters one by one, then commits each given text in order. Each step finds the
     * candidate id by its text, prepares it against the current revision, and acknowledges the
     * ticket as deferred when the ticket is partial.
     */
    private fun Engine.commit(letters: String, vararg texts: String, learn: Boolean = true): JSONObject {
        var state = call("snapshot")
        letters.forEach { state = event("insert", "text" to it.toString(), "tone" to null) }
        for (text in texts) {
            val candidates = state.getJSONArray("candidates")
            // first() throws if no candidate has this text, which fails the test there.
            val id = (0 until candidates.length()).map { candidates.getJSONObject(it) }.first { it.getString("text") == text }.getString("id")
            val ticket = call("prepare_composition", "revision" to state.getLong("revision"), "candidate" to id, "reading" to null)
            // learn is passed through, so committing with learn false does not feed the personal
            // dictionary.
            state = call(if (ticket.getBoolean("partial")) "ack_deferred" else "ack", "token" to ticket.getLong("token"), "success" to true, "learn" to learn)
        }
        return state
    }

    @Test
    fun learnedWordsAreSavedEncryptedAndRestoredIntoANewEngine() {
        val store = PersonalStore(context)
        Engine(ResourceStore.load(context)).use { engine ->
            val stamp = store.restore(engine)
            engine.commit("jintianhao", "今天", "好")
            // A successful save returns a new stamp; the failure callback throws, so any save
            // error fails the test.
            assertTrue(store.save(engine, stamp) { throw AssertionError("save failed") } != stamp)
        }
        Engine(ResourceStore.load(context)).use { engine ->
            // restore re-reads the store after the queued write, so the learned phrase comes back.
            store.restore(engine, null)
            assertTrue(engine.call("export").getJSONObject("words").has("今天好"))
        }
        val file = File(context.noBackupFilesDir, "personal.enc")
        // ISO_8859_1 maps each byte to one character, so this scans the raw file for the JSON key
        // "words".
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("words"))
        assertTrue(store.read().data.getJSONObject("words").has("今天好"))
        // A stale stamp is refused.
        assertThrows(IllegalStateException::class.java) { store.write(JSONObject(), "0") }
    }

    @Test
    fun customWordsBecomeCandidatesAndDataOfAnotherVersionIsRefused() {
        Engine(ResourceStore.load(context)).use { engine ->
            val reading = JSONArray().put(JSONObject().put("syllable", "zhang").put("tone", 1)).put(JSONObject().put("syllable", "san").put("tone", 1))
            engine.event("add_word", "text" to "张三", "reading" to reading)
            val exported = engine.call("export")
            assertEquals("张三", exported.getJSONArray("custom").getJSONObject(0).getString("text"))
            assertEquals("张三", engine.commit("zhangsan", learn = false).getJSONArray("candidates").getJSONObject(0).getString("text"))
            // The exported data imports back; data of another version is refused.
            engine.call("import", "data" to exported)
            // The copy made through toString leaves exported untouched, and setting its version to
            // 1 must make import throw.
            assertThrows(IllegalStateException::class.java) { engine.call("import", "data" to JSONObject(exported.toString()).put("version", 1)) }
        }
    }
}
