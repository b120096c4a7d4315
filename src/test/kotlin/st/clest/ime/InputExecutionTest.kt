/*
 * Runs InputExecution on a one-thread ScheduledThreadPoolExecutor whose only thread is recorded as
 * the owner. The guard passed to InputExecution asserts that its checked work runs on that thread.
 * Host keeps the editor text and appends commits, Screen collects snapshots, notices and learning
 * states, and Resources builds a real Engine and counts saves. Tests submit EditIntents from the
 * test thread and then poll with await, which idles the main looper until a probe returns a value.
 * @Before waits for resourcesReady before any intent is sent, and @After closes the execution
 * before shutting the worker down.
 */
package st.clest.ime

import android.os.Looper
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import st.clest.interaction.EditHistory

/**
 * InputExecution on the real Engine and the native stand-in, driven through its own ports: the host
 * is a one-line document with the cursor at its end, the presentation records what it is shown.
 */
@RunWith(RobolectricTestRunner::class)
class InputExecutionTest {
    private class Host : InputHostPort {
        /**
         * The session starts at epoch 1. The field is volatile because the test thread swaps in a
         * new epoch while the worker reads it.
         */
        @Volatile override var state = InputSessionState(1L, 0L, false, true, false, null)
        override val readable = true
        override val recording = false
        @Volatile var text = ""

        /**
         * The cursor is always collapsed at the end of the text, so selection start and end both
         * equal text.length.
         */
        fun anchor() = EditorAnchor(state.epoch, text.length, text.length, text, "", "")

        /**
         * Composition updates are accepted but never written into text, so text only holds
         * committed characters.
         */
        override suspend fun updateComposition(epoch: Long, text: String, finish: Boolean, expected: EditorAnchor?) =
            EditOutcome(true, anchor())

        override suspend fun commit(
            request: CommitHostRequest,
            prepared: (EditorAnchor?, RelativeBinding?) -> Unit,
            accepted: (EditOutcome) -> Unit,
            queued: () -> Unit,
            published: suspend (CommitHostResult) -> Unit,
        ): CommitHostResult {
            // The anchor is taken before the append. A partial commit leaves text unchanged, so
            // only the final step writes, and the outcome goes to accepted and published before
            // the result returns.
            val original = anchor()
            if (!request.partial) text += request.text
            val outcome = EditOutcome(true, anchor(), "", true)
            accepted(outcome)
            return CommitHostResult(original, outcome, 0L).also { published(it) }
        }

        /** A null text is a backspace: the character before the cursor goes. */
        override suspend fun relative(
            epoch: Long, text: String?, series: RelativeWrites?, binding: RelativeBinding?, permit: RelativePermit?,
            record: Boolean, source: String?, allowed: () -> Boolean, accepted: (HostEdit) -> Unit,
            published: suspend (HostEdit) -> Unit,
        ) {
            val before = anchor()
            // For example, a null text on "你好" removes "好" and leaves "你". Any other text is
            // appended and removes nothing.
            val removed = if (text == null) this.text.takeLast(1) else ""
            this.text = this.text.dropLast(removed.length) + text.orEmpty()
            val edit = HostEdit(before, removed, EditOutcome(true, anchor(), "", true))
            accepted(edit)
            published(edit)
        }

        override suspend fun restore(epoch: Long, edit: HostUndo): RestoreHostResult {
            // Strips the undo's inserted text from the end and appends what it replaced. Undoing
            // the backspace in the deletion test therefore puts 你 back.
            text = text.removeSuffix(edit.inserted) + edit.replaced
            return RestoreHostResult(EditOutcome(true, anchor(), "", true), null, null, null)
        }

        override suspend fun readAnchor(epoch: Long) = anchor()
        override suspend fun relativeConditional(
            epoch: Long, expected: EditorAnchor, text: String, deleteBefore: String?, kind: InputEditKind, record: Boolean,
            source: String, accepted: ((EditOutcome) -> Unit)?, queued: (() -> Unit)?, published: suspend (EditOutcome) -> Unit,
        ) = TODO()
        override suspend fun range(epoch: Long, target: HostRangeOperation, shortcut: ShortcutCondition?) = TODO()
        override suspend fun selection(epoch: Long, expected: AiDocument, text: String, learningProof: Boolean) = TODO()
        override suspend fun editorAction(epoch: Long, action: Int) = TODO()
    }

    private class Screen : InputPresentationPort {
        /**
         * The worker appends to these lists while the test thread reads them, so they are
         * synchronized lists, and callers lock them when taking the last item.
         */
        val snapshots = java.util.Collections.synchronizedList(ArrayList<JSONObject>())
        val notices = java.util.Collections.synchronizedList(ArrayList<String>())
        val learning = java.util.Collections.synchronizedList(ArrayList<JSONObject>())

        /**
         * postSnapshot and display both append here, so every state shown either way is recorded
         * and coalesce has no effect.
         */
        override fun postSnapshot(state: JSONObject, epoch: Long, started: Long, continueCandidates: Boolean, coalesce: Boolean, after: suspend () -> Unit) {
            snapshots += state
        }
        override fun postNotice(epoch: Long, text: String) { notices += text }
        /**
         * Only Notice events are kept, and postNotice adds to the same list.
         */
        override suspend fun emit(epoch: Long, event: InputUiEvent) { if (event is InputUiEvent.Notice) notices += event.text }
        override suspend fun learning(epoch: Long, previous: Long, state: JSONObject) { learning += state }
        override fun postLearning(epoch: Long, previous: Long, state: JSONObject) { learning += state }
        override val predictionActivation: Long? = null
        override val predictionSequence = 0L
        override suspend fun predictAfterCommit(epoch: Long, origin: EditorAnchor?, after: EditorAnchor, text: String?) = Unit
        override fun predictionModelReady(generation: Long) = Unit
        override fun offerPrediction(batch: PredictionBatch, generation: Long) = Unit
        override suspend fun clearPreview(epoch: Long) = Unit
        override fun resourceState(ready: Boolean, failed: Boolean, generation: Long, attempt: Long) = Unit
        override fun postHistory(view: EditHistory.View<HostUndo>) = Unit
        override fun rememberDraft(units: JSONArray) = Unit
        override suspend fun display(state: JSONObject, epoch: Long, started: Long, continueCandidates: Boolean, after: suspend () -> Unit) {
            snapshots += state
        }
        override suspend fun predictionAllowed(request: EditIntent.Prediction) = true
        override suspend fun candidateQueryCurrent(query: EditIntent.CandidateQuery) = true
        override suspend fun candidateQueryResult(query: EditIntent.CandidateQuery, result: JSONObject) = Unit
        override suspend fun draft(request: EditIntent.Draft, state: JSONObject?) = false
        override suspend fun pasteCurrent(request: EditIntent.Paste) = true
        override suspend fun pasteDone(request: EditIntent.Paste, success: Boolean) = Unit
        override suspend fun candidatePage(epoch: Long, request: CandidatePages.Request, page: JSONObject?) = Unit
        override suspend fun relativeResult(epoch: Long, edit: HostEdit, text: String?, record: Boolean, kind: InputEditKind, source: String?) = Unit
    }

    /** The bundled lexicon, prepared as the app prepares it; saves are counted. */
    private class Resources : InputResources {
        @Volatile var saves = 0

        override fun configuration() = InputConfiguration(false, true, "{}")
        override fun stamp() = 1L
        override fun personalStamp() = "personal"
        /**
         * The engine is built on the calling thread and handed back through owner.post. It is
         * stamped with 1L and "personal" to match stamp() and personalStamp().
         */
        override fun prepare(owner: ReplyLane, configuration: () -> InputConfiguration, done: (Result<PreparedInputEngine>) -> Unit): AutoCloseable {
            val bundle = ResourceStore.load(RuntimeEnvironment.getApplication())
            val engine = Engine(bundle).also { it.call("corrections", "entries" to JSONArray(bundle.corrections)) }
            owner.post { done(Result.success(PreparedInputEngine(engine, 1L, "personal", configuration()))) }
            return AutoCloseable {}
        }
        override fun prediction(owner: ReplyLane, done: (Result<PredictionModelResource>) -> Unit) = AutoCloseable {}
        override fun restore(engine: Engine, known: String?) = known
        /**
         * Each save counts once and returns the expected stamp unchanged.
         */
        override fun save(engine: Engine, expected: String, failed: () -> Unit) = expected.also { saves++ }
    }

    private val host = Host()
    private val screen = Screen()
    private val resources = Resources()
    private lateinit var owner: Thread
    /**
     * The pool has one core thread, and the factory records it as owner when it is created.
     */
    private val worker = ScheduledThreadPoolExecutor(1) { Thread(it, "input-owner").also { thread -> owner = thread } }
    private val execution = InputExecution(
        worker, ReplyLane(worker, ExecutionTrace.Role.INPUT), host, screen, resources,
    ) { check(Thread.currentThread() === owner) }
    /**
     * Commands run their blocks directly, with nothing bound around them.
     */
    private val statistics = object : CommandBinding {
        override fun <T> bind(block: () -> T): T = block()
    }

    @Before
    fun start() {
        execution.initialize()
        // takeIf turns false into null, so await keeps polling until the resources are ready.
        await("resources") { execution.resourcesReady.takeIf { it } }
    }

    @After
    fun stop() {
        execution.close()
        worker.shutdown()
        worker.awaitTermination(5, TimeUnit.SECONDS)
    }

    private fun <T : Any> await(what: String, probe: () -> T?): T {
        // Each probe gets at most 10 seconds by nanoTime. The main looper is idled on every pass
        // so that work posted to it runs.
        val end = System.nanoTime() + 10_000_000_000L
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * A zero id from submit fails the test.
     */
    private fun submit(intent: EditIntent) = execution.submit(intent, statistics, null).also { assertTrue(it != 0L) }

    private fun settled() = await("idle") { (execution.outstandingCommands == 0).takeIf { it } }

    /** The latest published snapshot with this raw input, once its candidates are decoded. */
    private fun decoded(raw: String) = await("candidates for $raw") {
        synchronized(screen.snapshots) { screen.snapshots.lastOrNull() }
            ?.takeIf { it.optString("raw") == raw && !it.optBoolean("decoding") && it.getJSONArray("candidates").length() > 0 }
    }

    private fun type(letters: String) = letters.forEach { submit(EditIntent.Letter(it.toString(), 0, 0f, 0f, null, 0L)) }

    private fun commitFirst(state: JSONObject) {
        val first = state.getJSONArray("candidates").getJSONObject(0)
        // The commit names the first candidate by id at that snapshot's revision, and settled()
        // then waits for every outstanding command.
        submit(EditIntent.Commit(state.getLong("revision"), null, first.getString("id"), "", {}, 0L, null))
        settled()
    }

    @Test
    fun lettersPublishASnapshotWithDecodedCandidates() {
        type("ni")
        val state = decoded("ni")
        assertEquals("你", state.getJSONArray("candidates").getJSONObject(0).getString("text"))
        // Backspace inside a composition edits the composition, not the host.
        submit(EditIntent.Backspace)
        decoded("n")
        assertEquals("", host.text)
    }

    @Test
    fun aCommittedCandidateReachesTheHostAndIsLearned() {
        type("ni")
        commitFirst(decoded("ni"))
        assertEquals("你", host.text)
        assertTrue(execution.hasLearningFeedback)
        assertTrue(resources.saves > 0)
        assertFalse(synchronized(screen.snapshots) { screen.snapshots.last() }.hasComposition())
    }

    @Test
    fun spaceCommitsTheTopCandidateAndThenTypesASpace() {
        type("ni")
        decoded("ni")
        // The first Finish commits the top candidate, giving "你". With nothing left composing, the
        // second Finish types a space and gives "你 ".
        submit(EditIntent.Finish(true, null, null))
        settled()
        assertEquals("你", host.text)
        submit(EditIntent.Finish(true, null, null))
        settled()
        assertEquals("你 ", host.text)
    }

    @Test
    fun aLiteralCommitsTheCandidateCoveringTheInputAndItself() {
        type("ni")
        decoded("ni")
        // The literal "，" first commits 你, which covers all of "ni", and then itself, giving "你，".
        submit(EditIntent.ResolveLiteral("，", {}, { true }))
        settled()
        assertEquals("你，", host.text)
    }

    @Test
    fun backspaceDeletesCommittedTextRetractsItsLearningAndUndoRestoresIt() {
        type("ni")
        commitFirst(decoded("ni"))
        // With no composition, backspace goes to host.relative and removes the committed 你.
        submit(EditIntent.Backspace)
        settled()
        assertEquals("", host.text)
        // The deleted word was the one just learned, so its learning is taken back and shown.
        assertFalse(execution.hasLearningFeedback)
        // The retraction shows up as a learning state sent to the screen.
        await("learning projection") { screen.learning.lastOrNull() }
        submit(EditIntent.History(false, null, null))
        settled()
        assertEquals("你", host.text)
        // Nothing is left to undo once the host text is back.
        submit(EditIntent.History(false, null, null))
        await("notice") { screen.notices.lastOrNull()?.takeIf { it == "暂无可撤销的操作" } }
    }

    @Test
    fun aCommandOfASessionThatEndedBeforeItRanIsDropped() {
        val gate = java.util.concurrent.CountDownLatch(1)
        // The blocked task holds the only worker thread, so the Letter queues behind it. The epoch
        // changes to 2 before the gate opens, and "n" is then dropped, which leaves raw as just
        // "m".
        worker.execute { gate.await() }
        submit(EditIntent.Letter("n", 0, 0f, 0f, null, 0L))
        host.state = host.state.copy(epoch = 2L)
        gate.countDown()
        type("m")
        assertEquals("m", decoded("m").getString("raw"))
    }

    @Test
    fun aCommitAtAStaleRevisionIsRefused() {
        type("ni")
        val stale = decoded("ni")
        type("h")
        decoded("nih")
        // The stale snapshot's revision predates "h", so the commit is refused. The host text
        // stays empty, a failure notice is posted and "nih" keeps composing.
        commitFirst(stale)
        assertEquals("", host.text)
        assertEquals("操作未完成，请检查当前输入", await("failure notice") { screen.notices.lastOrNull() })
        assertTrue(decoded("nih").hasComposition())
    }
}
