/*
 * Exercises Engine directly through its JSON call and event interface. Each test gets a new engine
 * loaded from ResourceStore with the bundle's corrections set, and closes it when done. type feeds
 * letters one insert event at a time and returns the last state. choose looks up a candidate's id
 * by its text, prepares a composition at that state's revision, and acknowledges the ticket, using
 * ack_deferred when the ticket is partial. The tests show that requests carrying an old revision
 * or a spent token throw IllegalStateException.
 */
package st.clest.ime

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private fun engine(): Engine {
        val context = RuntimeEnvironment.getApplication()
        val bundle = ResourceStore.load(context)
        return Engine(bundle).also { it.call("corrections", "entries" to JSONArray(bundle.corrections)) }
    }

    private fun Engine.type(letters: String): JSONObject {
        // type starts from the current snapshot, so an empty string still returns a state.
        var state = call("snapshot")
        letters.forEach { state = event("insert", "text" to it.toString(), "tone" to null) }
        return state
    }

    private fun JSONObject.texts(): List<String> =
        getJSONArray("candidates").let { a -> List(a.length()) { a.getJSONObject(it).getString("text") } }

    private fun Engine.choose(state: JSONObject, text: String, learn: Boolean = false): JSONObject {
        val candidates = state.getJSONArray("candidates")
        // first() throws NoSuchElementException when no candidate has that text.
        val id = (0 until candidates.length()).map { candidates.getJSONObject(it) }.first { it.getString("text") == text }.getString("id")
        val ticket = call("prepare_composition", "revision" to state.getLong("revision"), "candidate" to id, "reading" to null)
        // The ack result is extended with the ticket's text and partial flag so that tests can
        // read what was committed.
        return call(if (ticket.getBoolean("partial")) "ack_deferred" else "ack", "token" to ticket.getLong("token"), "success" to true, "learn" to learn)
            .put("committed", ticket.getString("text")).put("partial", ticket.getBoolean("partial"))
    }

    @Test
    fun typingSplitsSyllablesAndCommitsInTwoSteps(): Unit = engine().use { engine ->
        val typed = engine.type("nihao")
        // "nihao" is split into [0, 2) for "ni" and [2, 5) for "hao".
        assertEquals(listOf(0 to 2, 2 to 5), typed.getJSONArray("segments").let { a -> List(a.length()) { a.getJSONObject(it).let { s -> s.getInt("start") to s.getInt("end") } } })
        assertEquals("你好", typed.texts().first())
        assertTrue(engine.hasComposition())
        // A partial choice keeps the rest of the pinyin and shows the chosen text as composing.
        val partial = engine.choose(typed, "你")
        assertTrue(partial.getBoolean("partial"))
        assertEquals("hao", partial.getString("raw"))
        assertEquals("你", partial.getString("selected_text"))
        // The ticket of a stale revision is refused, and a failed ack leaves the composition alone.
        assertThrows(IllegalStateException::class.java) {
            // typed has an older revision than partial, so preparing against it throws.
            engine.call("prepare_composition", "revision" to typed.getLong("revision"), "candidate" to "x", "reading" to null)
        }
        // A null candidate prepares the whole composition, the chosen 你 followed by the raw "hao".
        // A failed ack then returns the state with raw still "hao".
        val ticket = engine.call("prepare_composition", "revision" to partial.getLong("revision"), "candidate" to null, "reading" to null)
        assertEquals("你hao", ticket.getString("text"))
        assertEquals("hao", engine.call("ack", "token" to ticket.getLong("token"), "success" to false, "learn" to false).getString("raw"))
        val done = engine.choose(partial, "好")
        assertEquals("你好", done.getString("committed"))
        assertFalse(engine.hasComposition())
        // The ticket's token was already acknowledged, so using it again throws.
        assertThrows(IllegalStateException::class.java) {
            engine.call("ack", "token" to ticket.getLong("token"), "success" to true, "learn" to false)
        }
    }

    @Test
    fun aSyllableOutsideTheLexiconOffersCharacters(): Unit = engine().use { engine ->
        // base.lex has 是 but no 世 or 界: characters follow the lexicon's entries.
        val typed = engine.type("shijie")
        assertEquals("是", typed.texts().first())
        val done = engine.choose(engine.choose(typed, "世"), "界")
        assertEquals("世界", done.getString("committed"))
    }

    @Test
    fun pagesSliceTheCandidatesOfTheCurrentRevision(): Unit = engine().use { engine ->
        val state = engine.type("s")
        // Offset 2 with limit 2 returns candidates 2 and 3 of the full list, with the same ids and
        // the same total.
        val total = state.getInt("total_candidates")
        val page = engine.call("page", "revision" to state.getLong("revision"), "offset" to 2, "limit" to 2)
        assertEquals(state.texts().subList(2, 4), page.texts())
        assertEquals(total, page.getInt("total_candidates"))
        val ids = page.getJSONArray("candidates").let { a -> List(a.length()) { a.getJSONObject(it).getString("id") } }
        assertEquals(state.getJSONArray("candidates").let { a -> listOf(a.getJSONObject(2).getString("id"), a.getJSONObject(3).getString("id")) }, ids)
        engine.event("insert", "text" to "h", "tone" to null)
        // Inserting "h" moves the revision on, so paging at the old revision throws.
        assertThrows(IllegalStateException::class.java) { engine.call("page", "revision" to state.getLong("revision"), "offset" to 0, "limit" to 64) }
    }

    @Test
    fun tonesAndSegmentationNarrowTheCandidates(): Unit = engine().use { engine ->
        val toned = engine.type("ni").let { engine.event("set_tone", "at" to 1, "tone" to 2, "revision" to it.getLong("revision")) }
        assertEquals(listOf("泥", "呢", "霓", "倪", "尼"), toned.texts())
        engine.event("clear")
        val xian = engine.type("xian")
        assertEquals("先", xian.texts().first())
        // Ends 2 and 4 split "xian" into "xi" and "an", so 西安 replaces 先 at the top.
        val split = engine.event("set_segmentation", "start" to 0, "end" to 4, "ends" to JSONArray(listOf(2, 4)), "revision" to xian.getLong("revision"))
        assertEquals("西安", split.texts().first())
        // Undo brings back the automatic split, redo the manual one.
        assertEquals("先", engine.call("undo").texts().first())
        assertEquals("西安", engine.call("redo").texts().first())
        // delete_visible with count 2 removes "an" and leaves raw as "xi", and undo brings back
        // "xian".
        val deleted = engine.event("delete_visible", "count" to 2, "revision" to engine.readEditState().revision)
        assertEquals("xi", deleted.getString("raw"))
        assertEquals("xian", engine.call("undo").getString("raw"))
        engine.event("clear")
        // The apostrophe forces the same xi'an split straight from the typed text.
        assertEquals("西安", engine.type("xi'an").texts().first())
    }

    @Test
    fun learningRanksANewPhraseAndItsInverseForgetsIt(): Unit = engine().use { engine ->
        engine.call("enable_personal_versions")
        val first = engine.choose(engine.type("jintianhao"), "今天")
        val learned = engine.choose(first, "好", learn = true)
        assertEquals("今天好", learned.getString("committed"))
        assertTrue(learned.getLong("learning_receipt") >= 0)
        assertTrue(learned.has("personal_revision"))
        assertEquals("今天好", engine.type("jintianhao").texts().first())
        // The export shows 今天好 with a count of 1 after one learned commit.
        assertEquals(1, engine.call("export").getJSONObject("words").getJSONObject("今天好").getInt("count"))
        engine.event("clear")
        // Restoring with personal_inverse removes the word from the export, and it drops out of
        // the candidates as well.
        engine.call("restore_personal", "token" to learned.getLong("personal_inverse"))
        assertFalse(engine.call("export").getJSONObject("words").has("今天好"))
        assertFalse("今天好" in engine.type("jintianhao").texts())
    }

    @Test
    fun predictionsComeFromTheAttachedModelForTheRevisionAsked(): Unit = engine().use { engine ->
        val revision = engine.readEditState().revision
        engine.forkSnapshot().use { fork ->
            fork.call("predictions", "revision" to revision, "context" to "你好")
            // Before any model is attached, a fork's predictions are adopted but empty.
            assertEquals(emptyList<String>(), engine.adoptPredictions(fork, revision, "你好").items)
        }
        PredictionModelResource(ResourceStore.predictionModel(RuntimeEnvironment.getApplication())).use { engine.attachPredictionModel(it) }
        engine.forkSnapshot().use { fork ->
            fork.call("predictions", "revision" to revision, "context" to "我说你好")
            // With the model attached, the context "我说你好" predicts 吗 and 啊.
            assertEquals(Engine.PredictionAdoption(true, listOf("吗", "啊")), engine.adoptPredictions(fork, revision, "我说你好"))
            engine.event("insert", "text" to "n", "tone" to null)
            // The insert moves the engine past the fork's revision, so the same predictions are no
            // longer adopted.
            assertFalse(engine.adoptPredictions(fork, revision, "我说你好").adopted)
        }
    }

    @Test
    fun doublePinyinSchemesAreValidatedAndDecoded(): Unit = engine().use { engine ->
        val xiaohe = DoublePinyinEngine.catalog().let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.first { it.getString("id") == "xiaohe" }.getJSONObject("scheme")
        // In xiaohe, 中 is zh→v plus ong→s and 国 is g plus uo→o, which gives "vsgo".
        assertEquals("vsgo", DoublePinyinEngine.validate(xiaohe).getJSONObject("examples").getString("中国"))
        // ang and eng on one key make two syllables share a code.
        val clash = JSONObject(xiaohe.toString()).apply { getJSONObject("finals").put("eng", "h") }
        val error = assertThrows(IllegalArgumentException::class.java) { DoublePinyinEngine.validate(clash) }
        // Validation fails, and the message begins with 编码冲突.
        assertTrue(error.message!!.startsWith("编码冲突"))
        // Applying the scheme makes the engine decode double pinyin, so "nihc" (ni plus h and
        // ao→c) reads as 你好. Lesson 2 of the scheme uses the same code.
        InputConfiguration(true, false, xiaohe.toString()).apply(engine)
        assertEquals("你好", engine.type("nihc").texts().first())
        assertEquals("nihc", DoublePinyinEngine.lessons(xiaohe).getJSONObject(2).getString("code"))
    }
}
