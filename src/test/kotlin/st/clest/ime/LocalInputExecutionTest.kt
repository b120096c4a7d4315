/*
 * Tests run LocalInputExecution against a real Engine loaded from the app's ResourceStore, with a
 * Field that records what the execution publishes and writes. The execution runs on its own
 * single-thread executor. The tests therefore poll: last() waits up to ten seconds for the newest
 * published snapshot whose raw text matches, and only then asserts on candidates or field text.
 */
package st.clest.ime

import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The in-app editor's execution on the real Engine and the stand-in, through its own ports. */
@RunWith(RobolectricTestRunner::class)
class LocalInputExecutionTest {
    private class Field : LocalEditorPort {
        /**
         * The test thread polls these while the execution writes them from its executor, hence the
         * synchronized list and the volatile text.
         */
        val published = java.util.Collections.synchronizedList(ArrayList<JSONObject>())
        @Volatile var text = ""

        override fun publish(snapshot: JSONObject, continuePartial: Boolean, continueFull: Boolean, syncSelection: Boolean) {
            published += snapshot
        }
        /**
         * Every selection is accepted and appended, which is how the chosen candidate ends up in
         * text.
         */
        override suspend fun acceptSelection(fieldId: Int, partial: Boolean, text: String): Boolean {
            this.text += text
            return true
        }
        override suspend fun isSelectedField(fieldId: Int) = true
        override fun candidatePage(request: CandidatePages.Request, page: JSONObject?) = Unit
        override fun notice(text: String) = Unit
        override suspend fun complete(composing: Boolean) = Unit
        override suspend fun literal(fieldId: Int, text: String, composing: Boolean, allowed: () -> Boolean) = Unit
        override suspend fun deleteLocalText(fieldId: Int, count: Int) = Unit
        override suspend fun restoreLocalHistory(fieldId: Int, forward: Boolean) = Unit
    }

    private val field = Field()
    private val resources = object : LocalInputResources {
        override fun prepare(owner: ReplyLane, done: (Result<Engine>) -> Unit): AutoCloseable {
            val bundle = ResourceStore.load(RuntimeEnvironment.getApplication())
            val engine = Engine(bundle).also { it.call("corrections", "entries" to JSONArray(bundle.corrections)) }
            // The engine is handed back by posting to the owner lane rather than by calling done
            // directly.
            owner.post { done(Result.success(engine)) }
            return AutoCloseable {}
        }
    }
    private val execution = LocalInputExecution(Executors.newSingleThreadExecutor(), resources, field, 1)

    private fun await(what: String, probe: () -> JSONObject?): JSONObject {
        // The deadline is ten seconds in nanoseconds, and the probe is retried every 5ms until it
        // returns a snapshot.
        val end = System.nanoTime() + 10_000_000_000L
        while (System.nanoTime() < end) {
            probe()?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Only the newest snapshot counts, and only when its raw text matches, so last("") waits until
     * the composition has been cleared.
     */
    private fun last(raw: String) = await(raw) { synchronized(field.published) { field.published.lastOrNull() }?.takeIf { it.optString("raw") == raw } }

    @Test
    fun lettersComposeAndASelectedCandidateIsWrittenToTheField(): Unit = execution.use {
        "ni".forEach { assertTrue(execution.submit(LocalEditIntent.Letter(1, it.toString(), 0))) }
        val state = last("ni")
        assertEquals("你", state.getJSONArray("candidates").getJSONObject(0).getString("text"))
        // Selects the top candidate by the id the engine gave it, which leads to acceptSelection
        // writing its text into the field.
        execution.submit(LocalEditIntent.Select(1, state.getJSONArray("candidates").getJSONObject(0).getString("id")))
        assertFalse(last("").hasComposition())
        assertEquals("你", field.text)
    }

    @Test
    fun switchingFieldsDropsTheComposition(): Unit = execution.use {
        "ni".forEach { execution.submit(LocalEditIntent.Letter(1, it.toString(), 0)) }
        last("ni")
        // Switching to field 2 must clear the composition without writing anything to the field.
        execution.submit(LocalEditIntent.SwitchField(2))
        assertFalse(last("").hasComposition())
        assertEquals("", field.text)
    }
}
