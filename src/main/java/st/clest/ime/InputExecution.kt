package st.clest.ime

import android.os.SystemClock
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import st.clest.interaction.DependencySignal
import st.clest.interaction.InteractionOwner
import st.clest.interaction.ReadEffect

/**
 * True only when the snapshot exists, reports the awaited revision, and has neither a decode
 * running nor decoding marked unavailable; a missing revision reads as 0 through optLong. For
 * revision 7, {"revision":7} matches, while {"revision":7,"decoding":true} and {"revision":8} do
 * not.
 */
fun candidateBarrierMatches(revision: Long, state: JSONObject?): Boolean =
    state != null && state.optLong("revision") == revision && !state.optBoolean("decoding", false) &&
        !state.optBoolean("decode_unavailable", false)

/**
 * Most mutable state below is confined to worker, which checkOwner asserts through
 * requireInputThread; fields that are read from other threads are volatile or atomic. ownerLane is
 * the route used to post onto that owner, call into it and await replies from it.
 */
internal class InputExecution(
    val worker: ScheduledThreadPoolExecutor,
    private val ownerLane: ReplyLane,
    internal val hostPort: InputHostPort,
    internal val presentation: InputPresentationPort,
    private val resources: InputResources,
    private val checkOwner: () -> Unit,
) {
    // Each read goes to hostPort.state afresh, so a value read before a suspension can differ
    // afterwards; that is why nearly every step re-compares its id with epoch and checks dead.
    internal val epoch: Long get() = hostPort.state.epoch
    private val dead: Boolean get() = hostPort.state.dead
    private val sensitive: Boolean get() = hostPort.state.sensitive
    private val contextRevision: Long get() = hostPort.state.context
    private val hostComposition: CompositionProof? get() = hostPort.state.composition

    // A single thread, so at most one finish_decode runs at a time; startCandidateDecode also
    // keeps one decode in flight through decoderRunning.
    private val candidateWorker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ime.example-candidate")
    }
    // The engine every command works on: beginInitialEngine creates it without language resources,
    // adoptEngine replaces it, and close closes and clears it. It is volatile because
    // engineAvailable may be read off worker.
    @Volatile
    private var engine: Engine? = null

    // Becomes true once the initial preparation has loaded resources into the live engine or
    // adoptEngine swaps in a prepared engine. Until then, language-resource commands wait in
    // awaitInitialEngine and Configure commands are deferred.
    @Volatile
    var resourcesReady = false
        private set

    // Stamp of the personal data currently loaded in the engine, replaced by restore, save and
    // adoption. Predictions are started and offered only while it equals
    // resources.personalStamp(), so suggestions built on personal data that changed elsewhere are
    // dropped.
    @Volatile
    var personalStamp: String? = null
        private set

    // Bumped whenever an engine is created, adopted or closed. Predictions, model readiness and
    // resource state are sent with it so the presentation can tell which engine they came from.
    @Volatile
    var generation: Long = 0L
        private set

    // Set by a RelativeWrites series when it stops. relativeEffect then cancels every command of
    // that session whose receipt id is at most through, so writes queued behind a broken series
    // never reach the host.
    @Volatile
    private var stoppedWrites: StoppedWrites? = null

    // The relative write series shared by the current session. retainRelative and releaseRelative
    // count its holders through pending, and it is cleared when the last holder lets go.
    private var relativeWrites: RelativeWrites? = null

    // Written when waiting for the initial engine fails while resources are still missing.
    // stepCommand then cancels every command of that session issued up to that point, instead of
    // letting each one wait and fail again.
    private var failedResources:
        StoppedWrites? = null

    // At most one command waits for decoded candidates at a time, which withDecodedCandidates
    // asserts. candidateTimeout fails that wait after 2500 ms, and clearCandidateBarrier drops
    // both without replying.
    private var candidateBarrier: CandidateBarrier? = null
    private var candidateTimeout: ScheduledFuture<*>? = null

    private val predictionWorker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ime.example-prediction")
    }

    // Only the newest query is kept: queryPredictions overwrites it, startPrediction consumes it
    // only while no prediction fork is running, and finishPrediction restarts the loop.
    private var pendingPrediction: PredictionQuery? = null
    private var predictionRunning = false

    // The latest decode request; a newer request overwrites an older one. It keeps holding the
    // submitted request while that decode runs, and decoderRunning marks that a fork is in flight.
    private var pendingDecode: DecodeRequest? = null
    private var decoderRunning = false

    // learningBusy allows one personal learning fork at a time. pendingPersonal keeps only the
    // most recent request, which startLearning picks up when the previous fork completes.
    private var learningBusy = false
    // The last learning_activity value returned by a commit acknowledgement. resetSession forgets
    // it, and adoptEngine replays it into a newly adopted engine.
    private var learningActivity: Long? = null
    // Resource stamp the current engine was built from; openSession compares it with
    // resources.stamp() to decide whether a reload is needed.
    private var lexiconStamp = 0L
    private var pendingPersonal: PersonalRequest? = null
    // A reloaded engine waiting to be swapped in. preparingEngine marks a reload still in
    // progress, and prepareEngineReload starts no new reload while either is set.
    private var preparedEngine: PreparedInputEngine? = null
    private var preparingEngine = false
    // The preparation handles are volatile because close() closes them on the calling thread,
    // before the rest of its teardown runs on worker.
    @Volatile
    private var initialPreparation: AutoCloseable? = null
    @Volatile
    private var modelPreparation: AutoCloseable? = null
    @Volatile
    private var reloadPreparation: AutoCloseable? = null
    // Incremented for each initial preparation and by close. A preparation callback whose attempt
    // no longer equals it closes its result and returns. The value is exposed through attempt and
    // sent with resourceState.
    @Volatile
    private var initialAttempt = 0L
    // Atomic because prepareConfiguration may run on any thread, while preparation reads the value
    // when it builds an engine and usePreparedEngine applies it.
    private val initialInputConfiguration = AtomicReference<InputConfiguration?>()
    // initialPreparing stops a second initial preparation from starting. initialSignal is what
    // awaitInitialEngine subscribes to; it is reused across restarts until a failure clears it.
    // initialConfiguration is the single deferred publish run once resources are ready, so a later
    // Configure or openSession replaces an earlier one.
    private var initialPreparing = false
    private var initialSignal: DependencySignal? = null
    private var initialConfiguration: (() -> Unit)? = null

    // Feedback from the last learned commit, kept so that a following deletion can retract what
    // was learned. It is stored in an atomic so hasLearningFeedback and invalidateLearning work
    // off worker, and acceptDeletedLearning uses compareAndSet so a value set meanwhile is left
    // untouched.
    private var learningWrite: LearningFeedback?
        get() = learningFeedback.get()
        set(value) { learningFeedback.set(value) }

    private val learningFeedback = AtomicReference<LearningFeedback?>()
    val hasLearningFeedback: Boolean get() = learningFeedback.get() != null

    // Can be called from any thread; a following deletion then finds no feedback and retracts
    // nothing.
    fun invalidateLearning() {
        learningFeedback.set(null)
    }
    // Undo and redo entries keyed by session id; projectHistory sends each change to the
    // presentation.
    private val history = CommandHistory<HostUndo>()

    val activeCount: Int get() = commands.activeCount

    val outstandingCommands: Int get() = commands.outstanding()

    private val activeCommands: Int get() = commands.activeCount

    // Holds the binding of the command running on this thread, so a candidate barrier set up
    // inside a command can later resume its waiting caller under that same binding.
    private val statisticsScope = ThreadLocal<CommandBinding?>()

    // Installs binding for the duration of the block and restores the earlier value in finally, so
    // nested calls and exceptions leave the thread-local as they found it. A non-null binding also
    // wraps the block through bind.
    private fun <T> withStatistics(binding: CommandBinding?, block: () -> T): T {
        val previous = statisticsScope.get()
        statisticsScope.set(binding)
        return try { if (binding == null) block() else binding.bind(block) } finally {
            statisticsScope.set(previous)
        }
    }

    // Decoding runs on a fork. The first lambda calls finish_decode on candidateWorker and times
    // it under the request's stage even when it throws. The second hands the fork and any error to
    // completeCandidateDecode, which requires the input thread. The third closes the fork.
    private val candidateEffect = ReadEffect<DecodeWork, Unit>(
        candidateWorker,
        worker,
        { work ->
            val stage = work.request.stage
            val started = SystemClock.elapsedRealtimeNanos()
            try {
                // The return value is discarded; completeCandidateDecode adopts what the fork
                // decoded.
                work.fork.call("finish_decode", "revision" to work.request.revision)
            } finally {
                InteractionMetrics.elapsed(stage, started)
            }
        },
        { work, _, error -> completeCandidateDecode(work.request, work.fork, error) },
        { work -> work.fork.close() },
    )

    // A single thread, matching learningBusy's one-at-a-time rule.
    private val learningWorker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ime.example-learning")
    }

    // Learning work and its reply are traced under the operation that queued them.
    private val learningEffect = ReadEffect<LearningWork, Unit>(
        learningWorker,
        worker,
        { work ->
            val observation = work.observation
            val operation = ExecutionTrace.current()
            // The operation is switched only when the learning thread carries a different one, and
            // it is restored in finally so the thread's trace is left as it was found.
            if (operation == observation) {
                val span = ExecutionTrace.begin(ExecutionTrace.Stage.LEARNING)
                try {
                    work.fork.call("prepare_personal")
                } finally {
                    ExecutionTrace.end(span)
                }
            } else {
                ExecutionTrace.setOperation(observation)
                try {
                    val span = ExecutionTrace.begin(ExecutionTrace.Stage.LEARNING)
                    try {
                        work.fork.call("prepare_personal")
                    } finally {
                        ExecutionTrace.end(span)
                    }
                } finally {
                    ExecutionTrace.setOperation(operation)
                }
            }
        },
        { work, _, error ->
            val observation = work.observation
            val operation = ExecutionTrace.current()
            // The same switch on the reply side: the reply mark and completeLearning are
            // attributed to the queuing operation, and then the worker's own operation comes back.
            if (operation == observation) {
                ExecutionTrace.mark(ExecutionTrace.Event.LEARNING_REPLY)
                completeLearning(work, error)
            } else {
                ExecutionTrace.setOperation(observation)
                try {
                    ExecutionTrace.mark(ExecutionTrace.Event.LEARNING_REPLY)
                    completeLearning(work, error)
                } finally {
                    ExecutionTrace.setOperation(operation)
                }
            }
        },
        { work -> work.fork.close() },
    )

    // Trace owner for commands; the observer built from it below reports failed outcomes.
    private val commandTrace = ExecutionTrace.Owner(ExecutionTrace.Role.INPUT)

    private fun requireInputThread() = checkOwner()

    internal val visible: Boolean get() = hostPort.state.visible

    private val predictionSequence: Long get() = presentation.predictionSequence

    // Commands are queued on worker with ownerLane. A command counts as live only while its
    // session id equals epoch and the host state is not dead. Each step runs under its statistics
    // binding, and the observer posts a notice for failed outcomes.
    private val commands = CommandExecutor(
        executor = worker,
        lane = ownerLane,
        live = { id: Long -> id == epoch && !dead },
        observation = Submission::observation,
        bind = { command, block -> withStatistics(command.statistics, block) },
        program = { command, scope -> commandStep(this, command, scope) },
        observer = commandTrace.observer { session, _, outcome ->
            val failureNote = when (outcome) {
                // Only these two outcomes post a note; every other outcome stays silent.
                InteractionOwner.Outcome.FAILED -> "操作未完成，请检查当前输入"
                InteractionOwner.Outcome.DEPENDENCY_FAILED -> "候选计算未完成，可继续编辑或按回车原样上屏"
                else -> null
            }
            if (failureNote != null) presentation.postNotice(session, failureNote)
        },
        independent = { command ->
            when (val intent = command.intent) {
                is EditIntent.History -> command.port?.direct == true &&
                    relativeWrites?.let { it.pipeline && !it.stopped && !it.needsUiPreparation && it.awaitingFacts == 0 } == true &&
                    engine?.hasComposition() == false &&
                    simpleHistory(history.select(epoch, intent.forward))
                is EditIntent.Page -> true
                is EditIntent.Letter -> intent.teaching == null
                // Decides which commands count as independent. Pages always do, and letters do
                // unless teaching. History needs a direct port; an idle, unstopped pipeline that
                // needs no UI preparation and awaits no facts; no composition; and a simple entry.
                // Backspace and plain literals need a port, a running unstopped pipeline and no
                // composition, and a literal also needs no pending learning feedback.
                EditIntent.Backspace,
                is EditIntent.Literal -> (intent == EditIntent.Backspace || (intent as? EditIntent.Literal)?.plain == true) &&
                    command.port != null && (intent == EditIntent.Backspace || learningWrite == null) &&
                    relativeWrites?.let { it.pipeline && !it.stopped } == true && engine?.hasComposition() == false
                else -> false
            }
        },
    )

    // Same shape as the decode effect, with runPredictionFork as the fork work and
    // finishPrediction as the completion.
    private val predictionEffect = ReadEffect<PredictionWork, Unit>(
        predictionWorker,
        worker,
        ::runPredictionFork,
        { work, _, error -> finishPrediction(work, error) },
        { work -> work.fork.close() },
    )

    // Classifies the intent for tracing, where Finish, Commit, ResolveLiteral and Prediction all
    // count as FINISH. It then queues the intent under the current epoch and returns the
    // executor's id, which is recorded with the trace once known.
    fun submit(intent: EditIntent, statistics: CommandBinding, port: RelativeBinding?): Long {
        val kind = when {
            intent == EditIntent.Backspace -> ExecutionTrace.Kind.BACKSPACE
            intent is EditIntent.Finish || intent is EditIntent.Commit ||
                intent is EditIntent.ResolveLiteral || intent is EditIntent.Prediction -> ExecutionTrace.Kind.FINISH
            intent is EditIntent.Letter -> ExecutionTrace.Kind.LETTER
            intent is EditIntent.Literal -> ExecutionTrace.Kind.LITERAL
            intent is EditIntent.History -> ExecutionTrace.Kind.HISTORY
            else -> ExecutionTrace.Kind.OTHER
        }
        val submission = Submission(intent, statistics, port, ExecutionTrace.admit(kind))
        val id = commands.submit(epoch, submission)
        commandTrace.accepted(submission.observation, id)
        return id
    }

    // Posted to the owner because history is touched only there; a stale id is ignored rather than
    // thrown.
    fun invalidateHistory(id: Long) {
        ownerLane.post {
            if (id == epoch && !dead) recordHistory(null, id)
        }
    }

    // Runs on the owner; recordHistory throws CancellationException when id is no longer the live
    // epoch.
    suspend fun setHistory(edit: HostUndo?, id: Long = epoch) {
        ownerLane.call { recordHistory(edit, id) }
    }

    // Posts only when the history version changed, so repeated calls without a change post
    // nothing. projectedHistoryVersion starts at -1, so a first view with any other version is
    // posted.
    private fun projectHistory() {
        requireInputThread()
        val view = history.view()
        if (view.version == projectedHistoryVersion) return
        projectedHistoryVersion = view.version
        presentation.postHistory(view)
    }

    private var projectedHistoryVersion = -1L

    // Throws CancellationException for a stale or dead session, which aborts the calling command;
    // a null edit is recorded as it is.
    private fun recordHistory(edit: HostUndo?, id: Long) {
        requireInputThread()
        if (id != epoch || dead) throw CancellationException()
        history.record(id, edit)
        projectHistory()
    }

    // Keeps history consistent with a published revision. A replacement is recorded outright;
    // otherwise undo and redo survive only if they belong to id and were recorded at revision. For
    // example, an undo recorded at composition revision 5 is dropped when revision 6 is published.
    // Stale sessions are ignored.
    private fun reviseHistory(revision: Long, id: Long, replacement: HostUndo? = null) {
        requireInputThread()
        if (id != epoch || dead) return
        val view = history.view()
        if (replacement != null) history.record(id, replacement) else {
            val undo = view.undo?.takeIf { it.session == id && it.compositionRevision == revision }
            val redo = view.redo?.takeIf { it.session == id && it.compositionRevision == revision }
            history.replace(id, undo, redo)
        }
        projectHistory()
    }

    // Cancels the timeout without interrupting it and forgets the barrier, but sends no reply;
    // callers reply themselves after clearing.
    private fun clearCandidateBarrier() {
        candidateTimeout?.cancel(false)
        candidateTimeout = null
        candidateBarrier = null
    }

    val attempt: Long
        get() = initialAttempt

    val engineAvailable: Boolean
        get() = engine != null

    // Pastes only onto an idle editor: the session must match the paste's expected epoch, the
    // engine revision must match, there must be no composition, and the presentation must still
    // consider the paste current. Otherwise it reports failure. Undo is recorded from the accepted
    // callback, and only for a verified write.
    private suspend fun pasteLibraryText(engine: Engine, session: Long, paste: EditIntent.Paste) {
        val state = engine.readEditState()
        if (session != paste.expected.epoch || state.revision != paste.revision || state.hasComposition) {
            presentation.pasteDone(paste, false)
            return
        }
        if (!presentation.pasteCurrent(paste)) {
            presentation.pasteDone(paste, false)
            return
        }
        var outcome: EditOutcome? = null
        hostPort.relativeConditional(
            session,
            paste.expected,
            paste.text,
            "",
            InputEditKind.NORMAL,
            paste.recordInput,
            paste.source,
            { result ->
                // Only a verified edit with a known result can be undone.
                val after = result.after
                recordHistory(
                    if (result.verified && after != null) {
                        HostUndo(after, paste.text, paste.expected.selected, null, compositionRevision = paste.revision)
                    } else {
                        null
                    },
                    session,
                )
            },
        ) { outcome = it }
        // If relativeConditional returns without calling published, nothing more is reported for
        // this paste.
        val result = outcome ?: return
        if (!result.verified) notice(session, result.reason)
        presentation.pasteDone(paste, result.verified)
    }

    private fun rememberDraft(units: JSONArray) {
        presentation.rememberDraft(units)
    }

    internal suspend fun notice(id: Long, text: String) {
        presentation.emit(id, InputUiEvent.Notice(text))
    }

    internal suspend fun teaching(id: Long, token: String?, action: String) {
        presentation.emit(id, InputUiEvent.Teaching(token, action))
    }

    internal suspend fun statistics(
        id: Long,
        source: String? = null,
        text: String = "",
        removed: String = "",
        actions: Map<String, Long> = emptyMap(),
    ) {
        presentation.emit(id, InputUiEvent.Statistics(source, text, removed, actions))
    }

    // Queued on worker because engine creation and preparation require the input thread.
    fun initialize() {
        worker.execute {
            requireInputThread()
            beginInitialEngine()
        }
    }

    // Stored atomically; the initial preparation, its restart check and prepared-engine adoption
    // all read the latest value.
    fun prepareConfiguration(value: InputConfiguration) {
        initialInputConfiguration.set(value)
    }

    // Tears down the ended session on worker. It clears that session's history while it is still
    // live; invalidates signal subscribers and queued commands; and drops the deferred
    // configuration, candidate wait, learning activity and pending prediction. It then saves the
    // composition as a draft and publishes a cleared engine state.
    fun resetSession(session: Long, previousSensitive: Boolean) {
        worker.execute {
            requireInputThread()
            if (session == epoch && !dead) recordHistory(null, session)
            initialSignal?.invalidate()
            commands.invalidate()
            initialConfiguration = null
            cancelCandidateBarrier()
            learningActivity = null
            pendingPrediction = null
            val engine = engine
            if (engine != null) {
                // all_units is preferred and units is the fallback, as everywhere a draft is
                // saved.
                val snapshot = engine.call("snapshot")
                val units = snapshot.optJSONArray("all_units") ?: snapshot.optJSONArray("units")
                // Sensitive sessions leave no draft behind.
                if (!previousSensitive && units != null && units.length() > 0) rememberDraft(units)
                val cleared = engine.event("clear")
                engine.call("learning_activity")
                publishDisplay(cleared, session)
            }
        }
    }

    // Applies the configuration for a newly opened session. Before resources are ready, it parks a
    // deferred publish and starts preparation if none is running. Afterwards, it reloads when the
    // lexicon stamp moved, tries to swap in a prepared engine, restores personal data and
    // publishes the configured state. Any exception posts a notice and keeps the current lexicon.
    fun openSession(
        session: Long,
        configuration: InputConfiguration,
        published: suspend () -> Unit,
    ) {
        prepareConfiguration(configuration)
        worker.execute {
            requireInputThread()
            if (dead || session != epoch) return@execute
            if (!resourcesReady) {
                // Runs once the initial engine is ready.
                initialConfiguration = {
                    if (!dead && session == epoch) {
                        engine?.let { publishDisplay(it.call("snapshot"), session, onPublished = published) }
                    }
                }
                if (!initialPreparing) beginInitialEngine()
                return@execute
            }
            try {
                val span = ExecutionTrace.begin(ExecutionTrace.Stage.ENGINE_CONFIGURE)
                try {
                    // A mismatching stamp only starts a reload; the current engine keeps serving
                    // until usePreparedEngine can swap.
                    if (resources.stamp() != lexiconStamp) prepareEngineReload()
                    usePreparedEngine(session)
                    loadPersonal()
                    engine?.let { publishDisplay(configuration.apply(it), session, onPublished = published) }
                } finally {
                    ExecutionTrace.end(span)
                }
            } catch (_: Exception) {
                presentation.postNotice(session, "词库加载失败，继续使用当前词库")
            }
        }
    }

    // Re-records the newest undo entry together with the recents list from before the edit, so
    // undo can restore that list; with no entry, null is recorded.
    suspend fun rememberEmojiHistory(id: Long, before: List<String>) {
        ownerLane.call {
            val base = history.select(id, false)
            recordHistory(base?.copy(emojiHistoryBefore = before), id)
        }
    }

    suspend fun rememberSymbolHistory(id: Long, before: List<String>) {
        ownerLane.call {
            val base = history.select(id, false)
            recordHistory(base?.copy(symbolHistoryBefore = before), id)
        }
    }

    // Preparation handles are closed at once on the calling thread. The engines and signal are
    // torn down later on worker, where bumping initialAttempt makes any late preparation result
    // close itself. The three side executors are shut down right away, so their already queued
    // tasks still run but no new ones are accepted.
    fun close() {
        initialPreparation?.close()
        reloadPreparation?.close()
        modelPreparation?.close()
        worker.execute {
            requireInputThread()
            initialAttempt += 1L
            initialSignal?.close()
            initialConfiguration = null
            cancelCandidateBarrier()
            pendingPersonal = null
            pendingPrediction = null
            engine?.close()
            preparedEngine?.engine?.close()
            preparedEngine = null
            engine = null
            generation += 1L
        }
        learningWorker.shutdown()
        candidateWorker.shutdown()
        predictionWorker.shutdown()
    }

    // Computes predictions on the forked engine.
    private fun runPredictionFork(work: PredictionWork) {
        // The return value is discarded; the fork keeps its predictions, and finishPrediction
        // adopts them into the owner.
        work.fork.call(
            "predictions",
            "revision" to work.query.revision,
            "context" to work.query.context,
        )
    }

    // Adopts the forked predictions only if nothing changed meanwhile, then starts the next query.
    private fun finishPrediction(work: PredictionWork, error: Exception?) {
        try {
            val query = work.query
            // Adopts only with no error, the same engine, a still-current query, and personal
            // stamps unchanged both here and in resources, so predictions built on old personal
            // data are dropped.
            if (error == null && work.owner === engine && predictionCurrent(query) &&
                personalStamp == work.stamp &&
                resources.personalStamp() == work.stamp
            ) {
                val adoption = work.owner.adoptPredictions(work.fork, query.revision, query.context)
                // Nothing is offered when adoption is refused or yields no items.
                if (adoption.adopted && adoption.items.isNotEmpty()) {
                    presentation.offerPrediction(
                        PredictionBatch(
                            query.token,
                            query.epoch,
                            query.session,
                            query.revision,
                            query.activation,
                            query.anchor,
                            query.context,
                            adoption.items,
                            work.stamp,
                        ),
                        generation,
                    )
                }
            }
        } finally {
            // In finally so the loop continues even if adoption or offering throws.
            predictionRunning = false
            startPrediction()
        }
    }

    // Commit path for a predicted edit: asks the presentation whether the prediction may
    // apply, then hands the work to the worker.
    private suspend fun commitPrediction(
        engine: Engine,
        id: Long,
        intent: EditIntent.Prediction,
        receipt: InteractionOwner.Receipt,
        binding: RelativeBinding?,
    ) {
        // A prediction refused by the presentation is dropped silently.
        if (!presentation.predictionAllowed(intent)) return

        val revision = intent.batch.revision
        val anchor = intent.batch.anchor

        // The batch's anchor and revision become the expected editor position and engine revision.
        // With candidate null and a prediction given, commitOnWorker prepares a prediction instead
        // of a composition.
        commitOnWorker(
            e = engine,
            id = id,
            expectedRevision = revision,
            expected = anchor,
            candidate = null,
            suffix = "",
            onVerified = {
            },

            // Skip the commit once this execution is dead or a newer epoch has started.
            allowed = {
                !dead && epoch == id
            },

            receipt = receipt,

            port = binding,

            prediction = intent,
        )
    }

    // Dispatches one queued command on worker. Commands cancelled by a failed resource wait are
    // rejected first, and commands needing language resources then wait for the initial engine.
    // The scope is bound to the engine captured here, a stale port cancels, and the intent goes to
    // its handler.
    internal suspend fun stepCommand(input: Submission, scope: CommandExecutor.Scope) {
        val session = scope.session
        val receipt = scope.receipt
        requireInputThread()
        // A command is cancelled if its session recorded a failed resource wait and its receipt id
        // is at most the last id issued at that time.
        failedResources?.let { failed ->
            if (failed.session == session && receipt.id() <= failed.through) throw CancellationException()
        }
        // Checked before waiting, so the bare editing engine from beginInitialEngine is enough to
        // start; a missing engine fails with IllegalStateException.
        val engine = checkNotNull(this.engine) { "编辑状态尚未就绪" }
        val intent = input.intent
        if (intent.needsLanguageResources) {
            try {
                awaitInitialEngine(session)
            } catch (error: Exception) {
                if (!dead) {
                    val currentEpoch = epoch
                    // Recorded only if this session is still current and resources are still
                    // missing; the original error is rethrown either way.
                    if (currentEpoch == session && !resourcesReady) {
                        failedResources = StoppedWrites(session, commands.lastIssued())
                    }
                }
                throw error
            }
        }
        // Gives the scope a test of whether the engine used by this command is still the live one.
        scope.bindIdentity { this.engine === engine }
        val port = input.port
        // A port that is no longer current cancels before any engine work.
        if (port?.current() == false) throw CancellationException()
        when (intent) {
            EditIntent.Backspace -> backspace(engine, session, receipt, port)
            is EditIntent.Finish -> {
                finishTyping(engine, session, intent.space, intent.action, intent.teaching, receipt, port)
                return
            }
            is EditIntent.Commit -> {
                InteractionMetrics.elapsed("commit_queue", intent.started)
                commitOnWorker(
                    e = engine,
                    id = session,
                    expectedRevision = intent.revision,
                    expected = intent.expected,
                    candidate = intent.candidate,
                    suffix = intent.suffix,
                    onVerified = intent.verified,
                    started = intent.started,
                    reading = intent.reading,
                    receipt = receipt,
                    port = port,
                )
                return
            }
            is EditIntent.Prediction -> {
                commitPrediction(engine, session, intent, receipt, port)
                return
            }
            is EditIntent.Paste -> {
                pasteLibraryText(engine, session, intent)
                return
            }
            is EditIntent.Letter -> {
                insertLetter(engine, session, intent)
                return
            }
            is EditIntent.Configure -> if (resourcesReady) {
                val patch = intent.configuration.apply(engine)
                publish(patch, session) { intent.published() }
            } else {
                initialConfiguration = {
                    if (!dead && session == epoch) {
                        publishDisplay(intent.configuration.apply(engine), session, onPublished = { intent.published() })
                    }
                }
                if (!initialPreparing) beginInitialEngine()
                return
            }
            is EditIntent.ScopedShortcut -> {
                engine.commitScopedShortcut(session, intent)
                return
            }
            EditIntent.ClearComposition -> {
                engine.clearDetachedComposition(session)
                return
            }
            is EditIntent.Composition -> {
                engine.editComposition(session, intent)
                return
            }
            EditIntent.ClearTones -> {
                clearCompositionTones(engine, session)
                return
            }
            is EditIntent.MoveCursor -> {
                moveCompositionCursor(engine, session, intent)
                return
            }
            is EditIntent.DeleteScope -> {
                deleteScope(engine, session, intent)
                return
            }
            is EditIntent.DeleteRange -> {
                deleteSelection(engine, session, intent)
                return
            }
            is EditIntent.Page -> {
                // Paging is allowed to proceed independently before the page is read.
                receipt.allowIndependent()
                loadCandidatePage(engine, session, intent.request)
                return
            }
            is EditIntent.ResolveLiteral -> {
                resolveLiteral(engine, session, intent, receipt, port)
                return
            }
            is EditIntent.Literal -> {
                // Only a plain literal passes its receipt, which is what lets relativeEffect use
                // the write pipeline; other literals run without it.
                literalOnWorker(
                    e = engine,
                    id = session,
                    text = intent.text,
                    learnKeys = intent.record,
                    verified = intent.verified,
                    done = intent.committed,
                    statisticsSource = intent.source,
                    receipt = receipt.takeIf { intent.plain },
                    binding = port,
                )
                return
            }
            is EditIntent.History -> {
                restoreHistory(engine, session, intent.forward, intent.expected, intent.teaching, receipt, port)
                return
            }
            is EditIntent.CandidatePreference -> if (!sensitive && session == intent.session) {
                publish(
                    engine.event(
                        "candidate_preference",
                        "candidate" to intent.candidate,
                        "revision" to intent.revision,
                        "value" to intent.value,
                    ),
                    session,
                )
                savePersonal(engine)
            }
            is EditIntent.RememberCandidate -> if (!sensitive && session == intent.session) {
                publish(engine.call("remember_candidate", "revision" to intent.revision, "candidate" to intent.candidate), session)
                savePersonal(engine)
            }
            is EditIntent.CandidateQuery -> {
                queryCandidate(engine, session, intent)
                return
            }
            is EditIntent.Draft -> {
                restoreDraft(engine, session, intent)
                return
            }
        }
    }

    // allowed is checked here and again in handleResolveLiteral, because waiting for candidates
    // can last up to the barrier timeout.
    private suspend fun resolveLiteral(e: Engine, id: Long, intent: EditIntent.ResolveLiteral, receipt: InteractionOwner.Receipt, port: RelativeBinding?) {
        if (!intent.allowed()) return
        withDecodedCandidates(e, id, e.call("snapshot")) { state -> handleResolveLiteral(intent, e, id, receipt, port, state) }
    }

    // Decoded candidates are awaited only when space finishes a composition; other finishes use
    // the current snapshot.
    private suspend fun finishTyping(e: Engine, id: Long, space: Boolean, action: Int?, teaching: String?, receipt: InteractionOwner.Receipt, port: RelativeBinding?) {
        val finish: suspend (JSONObject) -> Unit = { state -> finishTypingResult(id, space, e, receipt, port, action, teaching, state) }
        val snapshot = e.call("snapshot")
        if (space && snapshot.hasComposition()) withDecodedCandidates(e, id, snapshot, finish) else finish(snapshot)
    }

    // Runs a shortcut on a host range, and cancels the captured range if the session or revision
    // changed. An unverified result clears history only when the host attempted a write. Delete
    // and cut record an undo that reinserts the removed source, and copy and cut post a
    // confirmation notice.
    private suspend fun Engine.commitScopedShortcut(id: Long, intent: EditIntent.ScopedShortcut) {
        if (id != intent.session || readEditState().revision != intent.revision) {
            intent.editing.cancel()
            return
        }
        val result = hostPort.range(epoch = id, target = intent.editing, shortcut = ShortcutCondition(
            key = intent.key,
            generation = intent.generation,
            entries = intent.entries,
            action = intent.binding.id,
        )) ?: return
        if (!result.result.verified) {
            if (result.result.attempted) recordHistory(edit = null, id = id)
            notice(id, result.result.reason)
            return
        }
        // Copy leaves the document unchanged, so only delete and cut record an undo.
        if (intent.binding.id in setOf("delete", "cut") && result.result.after != null) {
            recordHistory(edit = HostUndo(
                after = result.anchor,
                inserted = "",
                replaced = result.range.source,
                engineRevision = null,
                compositionRevision = intent.revision,
                documentAfter = result.result.after,
                session = id,
            ), id = id)
        }
        if (intent.binding.id in setOf("copy", "cut")) {
            notice(id, if (intent.binding.id == "copy") "已复制" else "已剪切")
        }
        if (intent.binding.id == "copy") teaching(id, intent.teaching, "shortcut_copy")
    }

    // Remembers the composition as a draft unless the session is sensitive, clears it if present,
    // and emits SessionReady once the state is published.
    private suspend fun Engine.clearDetachedComposition(session: Long) {
        val before = call("snapshot")
        if (before.hasComposition() && !sensitive) rememberDraft(before.optJSONArray("all_units") ?: before.getJSONArray("units"))
        val reset = if (before.hasComposition()) event("clear") else before
        publish(reset, session) { presentation.emit(session, InputUiEvent.SessionReady) }
    }

    // The editor anchor is read before applying the edit, so a tone or segmentation edit can be
    // undone to it. A null result from CompositionEdit.apply means nothing is published.
    private suspend fun Engine.editComposition(id: Long, intent: EditIntent.Composition) {
        val (operation, binding, tone, teaching) = intent
        val expected = hostPort.readAnchor(id)
        val after = CompositionEdit.apply(
            engine = this,
            action = operation,
            binding = binding,
            tone = tone,
        ) ?: return
        if (operation in setOf("input_tone", "input_segmentation")) rememberCompositionEdit(after, id, expected)
        statistics(
            id,
            actions = mapOf((if (operation in setOf("input_segment", "input_end")) "composition_focus" else "composition_edit") to 1L),
        )
        // Reopen, segment-focus, segmentation and end edits publish without continuing candidates;
        // other edits continue them.
        publish(
            after,
            id,
            continueCandidates = operation !in setOf("input_reopen", "input_segment", "input_segmentation", "input_end"),
        ) { editCompositionTeaching(this@InputExecution, operation, id, teaching) }
    }

    // Without a selection, every unit that has a tone is cleared one event at a time and a fresh
    // snapshot is published. With a selection, only the unit before the selection's end is
    // cleared, guarded by the snapshot revision, and the edit is recorded for undo.
    private suspend fun clearCompositionTones(e: Engine, id: Long) {
        val snap = e.call("snapshot")
        val sel = snap.optJSONObject("selection")
        if (sel == null) {
            // Without a selection, clear every tone in the composition.
            val arr = snap.getJSONArray("units")
            for (index in 0 until arr.length())
                if (!arr.getJSONObject(index).isNull("tone")) e.event("clear_tone", "at" to index)
            publish(e.call("snapshot"), id); return
        }
        val expectedEditor = hostPort.readAnchor(id)
        // For a selection ending at 3, "at" is 2, the last selected unit.
        val after = e.event(
            "set_tone", "at" to (sel.getInt("end") - 1), "tone" to null,
            "revision" to snap.getLong("revision")
        )
        rememberCompositionEdit(
            after,
            id,
            expectedEditor
        )
        publish(after, id)
    }

    // A cursor move is dropped when the engine revision differs from the one it was made for.
    private suspend fun moveCompositionCursor(e: Engine, id: Long, intent: EditIntent.MoveCursor) {
        val (revision, advance, displayIndex) = intent
        if (e.readEditState().revision != revision) return
        publish(e.event("move_cursor", "at" to displayIndex), id) { moveCursorStatistics(displayIndex, advance, id) }
    }

    // A changed revision cancels the captured scope. In composing mode the whole composition is
    // deleted and recorded for undo. Otherwise the captured host range is deleted, with an undo
    // that reinserts its source on success and a notice on failure.
    private suspend fun deleteScope(e: Engine, id: Long, intent: EditIntent.DeleteScope) = Unit.also {
        val snapshot = e.call("snapshot")
        if (snapshot.optLong("revision") != intent.revision) {
            intent.scope?.cancel()
            return@also
        }
        if (intent.composing) {
            if (!snapshot.hasComposition()) return@also
            val expectedEditor = hostPort.readAnchor(id)
            val after = e.event("delete_composition")
            rememberCompositionEdit(after, id, expectedEditor)
            publish(after, id)
            return@also
        }

        val capture = intent.scope ?: return@also
        val result = hostPort.range(id, capture) ?: return@also
        // A failed attempt clears history because the document may have changed; a delete that was
        // not attempted keeps it.
        if (!result.result.verified || result.result.after == null) {
            if (result.result.attempted) recordHistory(null, id)
            notice(id, "删除未完成，输入框内容或位置已变化")
            return@also
        }
        recordHistory(
            HostUndo(result.anchor, "", result.range.source, null, compositionRevision = intent.revision, documentAfter = result.result.after, session = id),
            id
        )
        // action 1 selects the paragraph teaching, and any other value selects the full one.
        teaching(id, intent.teaching, if (intent.action == 1) "delete_paragraph" else "delete_full")
    }

    // A composing delete removes up to count units, capped at units, in range mode. A host delete
    // goes through hostPort.selection and asks for learning proof only while learning feedback
    // exists outside sensitive sessions. It retracts learned text when the host reports the state
    // before the delete.
    private suspend fun deleteSelection(engine: Engine, session: Long, edit: EditIntent.DeleteRange) {
        if (edit.composing) {
            val state = engine.call("snapshot")
            if (state.getLong("revision") != edit.revision) return
            deleteComposition(engine, session, state, edit.count.coerceAtMost(edit.units), true)
            return
        }
        val current = engine.call("snapshot")
        if (current.optLong("revision") != edit.revision) return
        val before = edit.expected ?: return
        val result = hostPort.selection(
            session,
            before,
            edit.text,
            learningWrite != null && !sensitive,
        ) ?: return
        // Null is recorded when the write is unverified or the document is unknown, which clears
        // history.
        recordHistory(
            if (result.outcome.verified && result.document != null) {
                HostUndo(
                    result.outcome.after,
                    "",
                    edit.text,
                    null,
                    compositionRevision = edit.revision,
                    documentAfter = result.document,
                    session = session,
                )
            } else {
                null
            },
            session,
        )
        if (result.outcome.verified) teaching(session, edit.teaching, "delete_range") else notice(session, result.outcome.reason)
        // Passes the engine session from before the delete, so feedback from another engine
        // session is not retracted.
        result.before?.let {
            retractDeletedLearning(engine, session, current.getLong("session"), it, result.outcome, edit.text)
        }
    }

    // Offered only on an empty composition in the same engine session and revision.
    // presentation.draft is asked first with null, then with the restored units when restoring, or
    // with the current state otherwise. A refusal clears the engine again.
    private suspend fun restoreDraft(engine: Engine, session: Long, edit: EditIntent.Draft) {
        val current = engine.call("snapshot")
        if (current.hasComposition() || current.optLong("session") != edit.engineSession ||
            current.optLong("revision") != edit.revision
        ) {
            return
        }
        if (!presentation.draft(edit, null)) return
        if (edit.restore) {
            val restore = engine.event(
                "restore",
                "units" to JSONArray(edit.saved.units),
            )
            if (presentation.draft(edit, restore) || !edit.restore) return
            publish(engine.event("clear"), session)
            return
        }
        if (presentation.draft(edit, current) || !edit.restore) return
        publish(engine.event("clear"), session)
    }

    private suspend fun queryCandidate(engine: Engine, session: Long, query: EditIntent.CandidateQuery) {
        // Any query for another session is skipped, and a learned-candidate query is also skipped
        // in sensitive sessions.
        if (session != query.session || query.kind == CandidateQueryKind.LEARNED && sensitive) return
        if (!presentation.candidateQueryCurrent(query)) return
        val observation = when (query.kind) {
            CandidateQueryKind.READINGS -> engine.call(
                "candidate_readings",
                "revision" to query.revision,
                "candidate" to query.candidate,
            )
            CandidateQueryKind.LEARNED -> engine.call("learned_candidates", "revision" to query.revision)
        }
        presentation.candidateQueryResult(query, observation)
    }

    // Resumes the waiting command only when the owner, epoch and finished revision all match. The
    // barrier is cleared before replying, so the resumed caller can install a new one.
    private fun resumeCandidateBarrier(owner: Engine, id: Long, state: JSONObject): Boolean {
        requireInputThread()
        val wait = candidateBarrier ?: return false
        if (wait.owner !== owner || wait.epoch != id ||
            !candidateBarrierMatches(wait.revision, state)
        ) {
            return false
        }
        clearCandidateBarrier()
        wait.reply(Result.success(state))
        return true
    }

    // Runs body on a snapshot whose candidates are decoded. A decode marked unavailable throws at
    // once, and a finished one is used as it is. A running one suspends the command until
    // resumeCandidateBarrier or a failure replies.
    private suspend fun withDecodedCandidates(
        owner: Engine,
        id: Long,
        initial: JSONObject,
        body: suspend (JSONObject) -> Unit,
    ) {
        requireInputThread()
        if (initial.optBoolean("decode_unavailable")) throw CandidatesUnavailable()
        val snapshot = if (!initial.optBoolean("decoding")) {
            initial
        } else {
            // The barrier and timeout are installed before requestCandidateDecode, because a
            // request that cannot run fails the barrier straight away.
            @Suppress("UNCHECKED_CAST")
            ownerLane.awaitReply(ExecutionTrace.Dependency.CANDIDATES) { waiting: Continuation<Any?> ->
            check(candidateBarrier == null)
            val revision = initial.getLong("revision")
            val binding = statisticsScope.get()
            // Resumes the waiting caller under the statistics binding active when the wait began.
            val barrier = CandidateBarrier(owner, id, revision) { result ->
                withStatistics(binding) { waiting.resumeWith(result) }
            }
            candidateBarrier = barrier
            candidateTimeout = worker.schedule(
                {
                    // The timeout acts only if this same barrier is still installed, so a stale
                    // timer never fails a later wait.
                    if (candidateBarrier === barrier) {
                        failCandidateBarrier(owner, id, revision)
                    }
                },
                2500L,
                TimeUnit.MILLISECONDS,
            )
            requestCandidateDecode(owner, id, initial, 0L, false, "candidate_required_compute")
        } as JSONObject
        }
        // The wait may have outlived the engine or the session, so both are re-checked before body
        // sees the state.
        if (engine !== owner || id != this.epoch || dead) {
            throw CancellationException()
        }
        body(snapshot)
    }

    // Fails the wait with CandidatesUnavailable only if it is for the same engine, epoch and
    // revision; other waits are untouched.
    private fun failCandidateBarrier(owner: Engine, id: Long, revision: Long) {
        requireInputThread()
        val barrier = candidateBarrier
        if (
            barrier != null &&
                barrier.owner === owner &&
                barrier.epoch == id &&
                barrier.revision == revision
        ) {
            clearCandidateBarrier()
            barrier.reply(Result.failure(CandidatesUnavailable()))
        }
    }

    // Fails the current wait whatever its revision, as long as the engine and epoch match.
    private fun failCandidateBarrier(owner: Engine, id: Long) {
        requireInputThread()
        val barrier = candidateBarrier
        if (barrier != null && barrier.owner === owner && barrier.epoch == id) {
            failCandidateBarrier(owner, id, barrier.revision)
        }
    }

    // Cancels rather than fails the waiter and also invalidates queued commands, since both belong
    // to an ending session or engine.
    private fun cancelCandidateBarrier() {
        requireInputThread()
        val barrier = candidateBarrier
        clearCandidateBarrier()
        barrier?.reply?.invoke(Result.failure(CancellationException()))
        commands.invalidate()
    }

    // Queues a decode of state. A state that is not decoding, or that belongs to another engine or
    // epoch, instead fails any wait for its revision. A new request replaces the pending one: with
    // a decode of revision 4 running, requests for 5 and then 6 leave only 6 to run next.
    private fun requestCandidateDecode(
        owner: Engine,
        id: Long,
        state: JSONObject,
        started: Long,
        continueCandidates: Boolean,
        stage: String,
    ) {
        requireInputThread()
        if (
            !state.optBoolean("decoding") ||
                owner !== engine ||
                id != epoch ||
                dead
        ) {
            failCandidateBarrier(owner, id, state.optLong("revision"))
            return
        }
        pendingDecode =
            DecodeRequest(owner, id, state.getLong("revision"), started, continueCandidates, stage)
        if (!decoderRunning) startCandidateDecode()
    }

    // Lets the engine leave decoding mode for the revision and publishes that state while it is
    // still current. A failing fail_decode call is ignored, and the waiter at that revision is
    // failed in every case.
    private fun decodeFailed(request: DecodeRequest) {
        if (request.owner === engine && request.epoch == epoch && !dead) {
            runCatching { request.owner.call("fail_decode", "revision" to request.revision) }
                .getOrNull()
                ?.let { publishDisplay(it, request.epoch) }
        }
        failCandidateBarrier(request.owner, request.epoch, request.revision)
    }

    // Starts the pending decode on a fork. A stale request is dropped, and a fork failure or a
    // refused submission ends in decodeFailed.
    private fun startCandidateDecode() {
        requireInputThread()
        val prepared = pendingDecode ?: return
        if (prepared.owner !== engine || prepared.epoch != epoch || dead) {
            pendingDecode = null
            failCandidateBarrier(prepared.owner, prepared.epoch, prepared.revision)
            return
        }
        val fork =
            try {
                val forkStarted = SystemClock.elapsedRealtimeNanos()
                try {
                    prepared.owner.forkSnapshot()
                } finally {
                    InteractionMetrics.elapsed("input_decode_fork", forkStarted)
                }
            } catch (exception: Exception) {
                pendingDecode = null
                decodeFailed(prepared)
                return
            }
        // pendingDecode is left holding the submitted request. completeCandidateDecode clears it
        // only when the adopted revision equals it, so a value still there afterwards marks a
        // newer request.
        decoderRunning = true
        if (!candidateEffect.submit(DecodeWork(prepared, fork))) {
            decoderRunning = false
            fork.close()
            pendingDecode = null
            decodeFailed(prepared)
        }
    }

    // Settles a finished decode on worker. An adopted fork publishes the decoded state, resumes
    // the waiter and starts any newer request, while a stale request fails its wait. If the engine
    // is still decoding, the decode is retried at the latest revision, or given up through
    // decodeFailed when an error hit that same revision. If decoding ended meanwhile, the latest
    // snapshot resumes the waiter or the wait fails.
    private fun completeCandidateDecode(
        request: DecodeRequest,
        fork: Engine,
        decodeError: Exception?,
    ) {
        requireInputThread()
        val current = request.owner === engine && request.epoch == epoch && !dead
        val snapshotResult = if (current) runCatching { request.owner.call("snapshot") } else null
        // A snapshot failure takes precedence over the decode error, and neither counts for a
        // stale request.
        var adoptionError =
            snapshotResult?.exceptionOrNull() ?: if (current) decodeError else null
        var latestSnapshot = snapshotResult?.getOrNull()
        // latestSnapshot takes the adoption's snapshot even when adoption is refused, so the
        // branches below see the newest engine state. For example, a fork decoded revision 5 while
        // the engine moved on to a still-decoding 6. Adoption is refused, and the request is
        // retried as revision 6 with started reset to 0.
        val adoption =
            if (current && decodeError == null) {
                runCatching { request.owner.adoptDecoder(fork, request.revision) }
                    .onFailure { adoptionError = it }
                    .getOrNull()
                    ?.also { latestSnapshot = it.snapshot }
                    ?.takeIf { it.adopted }
                    ?.also {
                        if (pendingDecode?.revision == request.revision) {
                            pendingDecode = null
                        }
                    }
                    .also {
                        if (it == null) InteractionMetrics.count("input_decode_superseded")
                    }
            } else null
        if (adoption != null) {
            decoderRunning = false
            publishDisplay(
                adoption.snapshot,
                request.epoch,
                request.started,
                request.continueCandidates,
                true,
                onPublished = { InteractionMetrics.elapsed(request.stage, request.started) },
            )
            resumeCandidateBarrier(request.owner, request.epoch, adoption.snapshot)
            if (pendingDecode != null) startCandidateDecode()
        } else {
            decoderRunning = false
            if (!current) {
                if (pendingDecode === request) pendingDecode = null
                failCandidateBarrier(request.owner, request.epoch, request.revision)
                if (pendingDecode != null) startCandidateDecode()
            } else if (latestSnapshot?.optBoolean("decoding") == true) {
                // Retrying the same revision after an error would fail again, so the decode is
                // given up.
                if (adoptionError != null && latestSnapshot.optLong("revision") == request.revision) {
                    pendingDecode = null
                    decodeFailed(request)
                } else {
                    if (pendingDecode?.revision != latestSnapshot.optLong("revision")) {
                        pendingDecode =
                            request.copy(revision = latestSnapshot.getLong("revision"), started = 0L)
                    }
                    startCandidateDecode()
                }
            } else {
                // Decoding finished without this fork. The latest snapshot may already satisfy the
                // waiter; otherwise the wait fails whatever its revision.
                pendingDecode = null
                if (latestSnapshot == null || !resumeCandidateBarrier(request.owner, request.epoch, latestSnapshot)) {
                    failCandidateBarrier(request.owner, request.epoch)
                }
            }
        }
    }

    // Publishes an engine state after aligning the host composition. If the host shows text
    // different from selected_text, the host is updated first. A failed update saves a draft,
    // clears history and preview, posts the reason, publishes a cleared engine and never publishes
    // s. A successful update moves undo and redo to the new host anchor, and a state still
    // decoding then gets a decode request.
    private suspend fun publish(
        s: JSONObject,
        id: Long,
        started: Long = 0L,
        continueCandidates: Boolean = false,
        coalesce: Boolean = false,
        compositionUndo: HostUndo? = null,
        onPublished: suspend () -> Unit = {},
    ) {
        requireInputThread()
        val replacementUndo =
            hostComposition
                ?.text
                ?.takeIf { it != s.optString("selected_text") }
                ?.let { replacement ->
                    val update =
                        hostPort.updateComposition(
                            epoch = id,
                            text = s.optString("selected_text"),
                            finish = false,
                            expected = null,
                        )
                    if (!update.verified) {
                        if (!sensitive) {
                            rememberDraft(s.optJSONArray("all_units") ?: s.getJSONArray("units"))
                        }
                        recordHistory(null, id)
                        presentation.clearPreview(id)
                        notice(id, update.reason)
                        engine?.event("clear")?.let { publish(it, id) }
                        return
                    }
                    // The host composition changed position, so the existing entries and
                    // compositionUndo take the anchor returned by the update.
                    val view = history.view()
                    history.replace(
                        id,
                        view.undo?.copy(after = update.after),
                        view.redo?.copy(after = update.after),
                    )
                    projectHistory()
                    compositionUndo?.copy(after = update.after)
                }
                ?: compositionUndo
        publishDisplay(
            s,
            id,
            started,
            continueCandidates,
            coalesce,
            replacementUndo,
            onPublished,
        )
        // Callers that request a decode again for the same state only replace the pending request.
        if (s.optBoolean("decoding")) {
            engine?.let {
                requestCandidateDecode(it, id, s, started, continueCandidates, "personal_decode")
            }
        }
    }

    // Revises history for the published revision, which drops entries recorded at other revisions,
    // then hands the state and onPublished to the presentation.
    private fun publishDisplay(
        s: JSONObject,
        id: Long,
        started: Long = 0L,
        continueCandidates: Boolean = false,
        coalesce: Boolean = false,
        publishedUndo: HostUndo? = null,
        onPublished: suspend () -> Unit = {},
    ) {
        reviseHistory(s.getLong("revision"), id, publishedUndo)
        presentation.postSnapshot(
            s,
            id,
            started,
            continueCandidates,
            coalesce,
            onPublished,
        )
    }

    // Restores personal data into the engine; on failure a full reload is prepared instead.
    private fun loadPersonal() {
        val current = engine ?: return
        try {
            personalStamp = resources.restore(current, personalStamp)
        } catch (exception: Exception) {
            prepareEngineReload()
        }
    }

    // Swaps in a prepared engine on worker. generation moves, personal versions are enabled, and a
    // remembered learning activity is replayed. Both stamps are taken from the preparation, the
    // former engine is closed, and a prediction model is prepared for the new engine.
    private fun adoptEngine(ready: PreparedInputEngine) {
        val former = engine
        engine = ready.engine
        generation++
        resourcesReady = true
        ready.engine.call("enable_personal_versions")
        learningActivity?.let { ready.engine.call("learning_activity", "activity" to it) }
        personalStamp = ready.personalStamp
        lexiconStamp = ready.resourceStamp
        former?.close()
        preparePredictionModel(ready.engine, ready.resourceStamp)
    }

    // Only one model preparation is kept: starting another closes the previous handle.
    private fun preparePredictionModel(engine: Engine, stamp: Long) {
        requireInputThread()
        modelPreparation?.close()
        modelPreparation =
            resources.prediction(ownerLane) { outcome ->
                requireInputThread()
                modelPreparation = null
                outcome.onSuccess { resource ->
                    try {
                        // Attach only if the engine and its lexicon are still the ones the model was built for.
                        if (
                            !dead &&
                                this.engine === engine &&
                                lexiconStamp == stamp &&
                                resources.stamp() == stamp
                        ) {
                            engine.attachPredictionModel(resource)
                            presentation.predictionModelReady(generation)
                        }
                    } finally {
                        // The resource is closed whether or not it was attached.
                        resource.close()
                    }
                }
                // A failure is reported only while the same engine is live.
                outcome.exceptionOrNull()?.let {
                    if (!dead && this.engine === engine) {
                        presentation.postNotice(epoch, "联想资源暂不可用，普通输入仍可使用")
                    }
                }
            }
    }

    // Returns the engine at once when resources are ready; otherwise it suspends on initialSignal,
    // subscribing with a predicate that holds only while the session is live. A cancelled or stale
    // result becomes CancellationException, and any other result that is not READY becomes
    // IllegalStateException.
    private suspend fun awaitInitialEngine(session: Long): Engine {
        if (resourcesReady) return checkNotNull(engine)
        // No signal means preparation was never started or its last attempt failed, so the wait
        // fails at once.
        val signal =
            initialSignal ?: throw IllegalStateException("资源准备尚未受理")
        val result =
            ownerLane.awaitReply<DependencySignal.Result>(ExecutionTrace.Dependency.ENGINE_READY) { reply ->
                signal.subscribe(
                    { !dead && epoch == session },
                    { reply.resumeWith(Result.success(it)) }
                )
            }
        if (dead || epoch != session || result == DependencySignal.Result.CANCELLED) {
            throw CancellationException()
        }
        if (result != DependencySignal.Result.READY) throw IllegalStateException("输入资源未就绪")
        return checkNotNull(engine)
    }

    // Starts the initial resource load. If there is no engine yet, a bare editing engine is
    // created and its snapshot published, so a state exists while resources load. The callback
    // discards superseded results and restarts when the configuration or stamps changed meanwhile.
    // Otherwise it moves the resources into the live engine, runs the deferred configuration and
    // releases waiting commands.
    private fun beginInitialEngine() {
        requireInputThread()
        if (dead || resourcesReady || initialPreparing) return
        if (engine == null) {
            val span = ExecutionTrace.begin(ExecutionTrace.Stage.EDIT_SESSION_CREATE)
            try {
                Engine.editing()
            } finally {
                ExecutionTrace.end(span)
            }.let {
                engine = it
                generation++
                publishDisplay(engine!!.call("snapshot"), epoch)
            }
        }
        initialPreparing = true
        // The signal is reused across restarts and recreated only after a failure clears it, so
        // waiters that subscribed earlier still receive the result.
        val ready = initialSignal ?: ownerLane.dependencySignal(256).also { initialSignal = it }
        // Each attempt is numbered; close and any newer attempt make this callback discard its
        // engine.
        val attempt = ++initialAttempt
        initialPreparation =
            resources.prepare(
                ownerLane,
                {
                    initialInputConfiguration.get()
                        ?: resources.configuration()
                },
            ) { outcome ->
                requireInputThread()
                // A result from a superseded attempt is discarded.
                if (dead || attempt != initialAttempt) {
                    outcome.getOrNull()?.engine?.close()
                    return@prepare
                }
                initialPreparing = false
                initialPreparation = null
                val prepared = outcome.getOrNull()
                // A failure fails the signal and clears it, so the next start creates a fresh one.
                if (prepared == null) {
                    ready.fail()
                    initialSignal = null
                    initialEngineFailed(attempt)
                } else {
                    // Reads as "a configuration is set and differs" or "either stamp changed". Any
                    // of these restarts preparation, which works because initialPreparing was
                    // already reset.
                    val target = initialInputConfiguration.get()
                    if (
                        target != null &&
                            target != prepared.configuration ||
                            prepared.resourceStamp != resources.stamp() ||
                            prepared.personalStamp != resources.personalStamp()
                    ) {
                        prepared.engine.close()
                        beginInitialEngine()
                        return@prepare
                    }
                    try {
                        val live = checkNotNull(engine)
                        // Resources go into the engine already in use rather than replacing it;
                        // the prepared engine is closed afterwards.
                        live.initializeResources(prepared.engine)
                        prepared.engine
                            .close()
                        live.call("enable_personal_versions")
                        resourcesReady = true
                        personalStamp = prepared.personalStamp
                        lexiconStamp =
                            prepared.resourceStamp
                        preparePredictionModel(live, prepared.resourceStamp)
                        // The deferred configuration publishes itself; without one, the plain
                        // snapshot is published.
                        val update = initialConfiguration
                        initialConfiguration = null
                        if (update != null) update() else publishDisplay(engine!!.call("snapshot"), epoch)
                        presentation.resourceState(true, false, generation, attempt)
                        // Signalled last, so resumed commands already see resourcesReady and the
                        // stamps set.
                        ready.ready()
                    } catch (e: Exception) {
                        prepared.engine.close()
                        ready.fail()
                        initialSignal = null
                        initialEngineFailed(attempt)
                    }
                }
            }
    }

    private fun initialEngineFailed(attempt: Long) {
        presentation.resourceState(false, true, generation, attempt)
    }

    // Loads a replacement engine in the background. Before the first load it defers to
    // beginInitialEngine, and at most one reload runs and one result waits. If dead, the result is
    // closed; otherwise it is stored and offered to usePreparedEngine. A failure posts a notice
    // and keeps the current engine.
    private fun prepareEngineReload() {
        if (!resourcesReady) {
            beginInitialEngine()
            return
        }
        if (preparingEngine || preparedEngine != null) return
        if (dead) return
        preparingEngine = true
        reloadPreparation =
            resources.prepare(ownerLane, { resources.configuration() }) { outcome ->
                requireInputThread()
                preparingEngine = false
                reloadPreparation = null
                if (dead) {
                    outcome.getOrNull()?.engine?.close()
                    return@prepare
                }
                outcome.onSuccess {
                    preparedEngine = it
                    usePreparedEngine(epoch)
                }
                outcome.exceptionOrNull()?.let {
                    presentation.postNotice(epoch, "词库加载失败，继续使用当前词库")
                }
            }
    }

    // Swaps in the prepared engine only at a quiet point. A stale resource or personal stamp
    // discards it and starts another reload, while a blocked swap keeps preparedEngine for a later
    // try.
    private fun usePreparedEngine(expected: Long) {
        val prepared = preparedEngine ?: return
        if (prepared.resourceStamp != resources.stamp()) {
            prepared.engine.close()
            preparedEngine = null
            prepareEngineReload()
            return
        }
        if (engine?.hasComposition() == true) return
        requireInputThread()
        // The engine is only swapped while nothing is in flight for the current session.
        if (
            activeCommands != 0 ||
                expected != epoch ||
                dead ||
                history.select(expected, false) != null ||
                history.select(expected, true) != null ||
                hostComposition != null
        ) {
            return
        }
        if (resources.personalStamp() != prepared.personalStamp) {
            prepared.engine.close()
            preparedEngine = null
            prepareEngineReload()
            return
        }
        adoptEngine(prepared)
        preparedEngine = null
        // prepared.engine is the adopted engine at this point, so the configuration is applied to
        // the live engine.
        val value =
            (initialInputConfiguration.get() ?: resources.configuration())
                .apply(prepared.engine)
        publishDisplay(value, expected)
    }

    // The stamp is replaced by what save returns. With no stamp yet, checkNotNull throws and the
    // same notice as for a failed save is posted, for the session current when the call began.
    private fun savePersonal(e: Engine) {
        val session = epoch
        val error = {
            presentation.postNotice(session, "个人词库未能保存，已有记录已保留")
        }
        try {
            val span = ExecutionTrace.begin(ExecutionTrace.Stage.PERSONAL_ACCEPT)
            personalStamp =
                try {
                    resources.save(e, checkNotNull(personalStamp), error)
                } finally {
                    ExecutionTrace.end(span)
                }
        } catch (e1: Exception) {
            error()
        }
    }

    // Inserts one key. Without a selection or syllable, the event is deferred, its publish is
    // coalesced, and the decode is requested after publishing. Otherwise the event runs at once
    // and the queue time is reported. The published callback takes alternates or a snapshot and
    // requests the decode there, unless a selection was active.
    private suspend fun insertLetter(e: Engine, id: Long, intent: EditIntent.Letter) {
            val (key, tone, x, y, syllable, queued) = intent
            InteractionMetrics.elapsed("input_queue", queued)
            val selecting = e.selectionActive
            // 选区激活时先读取宿主锚点。
            val interval = if (selecting) hostPort.readAnchor(id) else null
            val touch = JSONObject().put("key", key).put("x", x).put("y", y)
            // Example: a plain key press with no selection and no syllable is deferred and timed
            // as input_mutation.
            val deferred = !selecting && syllable == null
            val stage = if (deferred) "input_mutation" else "input_compute"
            val startedNanos = SystemClock.elapsedRealtimeNanos()
            val out = try { if (deferred) {
                e.eventDeferred("insert", "text" to key, "tone" to tone.takeIf { it > 0 }, "touch" to touch)
            } else e.event("insert", "text" to key, "tone" to tone.takeIf { it > 0 }, "touch" to touch)
            } finally { InteractionMetrics.elapsed(stage, startedNanos) }
            if (selecting) rememberCompositionEdit(out, id, interval)
            if (syllable != null && tone == 3 && key == "i") teaching(id, syllable, "tone")
            // Zero tells publish that there is no start time to report for deferred input.
            val customObservedAt = if (deferred) 0L else queued
            publish(out, id, customObservedAt, coalesce = deferred) {
                val current = checkNotNull(engine)
                val state = if (syllable != null) current.event("alternates", "syllable" to syllable) else current.call("snapshot")
                if (!deferred && !selecting) requestCandidateDecode(current, id, state, queued, continueCandidates = false, stage = "input_mutation")
                state
            }
            // 延迟输入：发布后再解码候选。
            if (deferred) requestCandidateDecode(e, id, out, queued, continueCandidates = false, stage = "input_compute")
            insertLetterFinish(deferred, queued, selecting, id, syllable.orEmpty())
    }

    // Takes a snapshot, prepares the composition or prediction, sends the commit to the host,
    // acknowledges the result, and publishes or clears the preview.
    internal suspend fun commitOnWorker(
        e: Engine,
        id: Long,
        expectedRevision: Long,
        expected: EditorAnchor?,
        candidate: String?,
        suffix: String = "",
        onVerified: suspend () -> Unit = {},
        allowed: () -> Boolean = { true },
        started: Long = 0L,
        reading: String? = null,
        receipt: InteractionOwner.Receipt,
        port: RelativeBinding?,
        prediction: EditIntent.Prediction? = null,
        publicationDependent: Boolean = false
    ) {
        // Checked before any engine call, so a disallowed commit leaves no prepared ticket.
        if (!allowed()) {
            return
        }
        val snapshotSpan = ExecutionTrace.begin(ExecutionTrace.Stage.COMMIT_SNAPSHOT)
        // The page call with limit 0 reads the state at the expected revision; it is kept to save
        // as a draft if the host write fails.
        val historySnapshot = try {
            val snapshotStarted = SystemClock.elapsedRealtimeNanos()
            try {
                e.call("page", "revision" to expectedRevision, "offset" to 0, "limit" to 0)
            } finally {
                InteractionMetrics.elapsed("commit_snapshot", snapshotStarted)
            }
        } finally {
            ExecutionTrace.end(snapshotSpan)
        }
        val commitSpan = ExecutionTrace.begin(ExecutionTrace.Stage.COMMIT_PREPARE)
        val prepared = try {
            val commitStart = SystemClock.elapsedRealtimeNanos()
            try {
                if (prediction == null) e.call("prepare_composition", "revision" to expectedRevision, "candidate" to candidate, "reading" to reading)
                else e.call("prepare_prediction", "revision" to expectedRevision, "context" to prediction.batch.context, "text" to prediction.batch.items[prediction.index])
            } finally {
                InteractionMetrics.elapsed("commit_prepare", commitStart)
            }
        } finally {
            ExecutionTrace.end(commitSpan)
        }
        // A partial preparation may not carry a suffix. It is acknowledged with ack_deferred,
        // records no undo, and continues candidates after a verified write.
        val partial = prepared.optBoolean("partial")
        check(!partial || suffix.isEmpty())
        // Example: prepared text "ni" with suffix "," inserts "ni,".
        val inserted = prepared.getString("text") + suffix
        // Ref holders let the host callbacks below update the target anchor, binding,
        // acknowledgement and flags, which are read again after commit returns.
        val preparedPort = Ref.ObjectRef<RelativeBinding?>()
        preparedPort.element = port
        val relativeWrites = Ref.ObjectRef<RelativeWrites>()
        try {
            val acknowledgement = Ref.ObjectRef<JSONObject>()
            val originalForHistory = Ref.ObjectRef<EditorAnchor?>()
            originalForHistory.element = expected
            val ackAttempted = Ref.BooleanRef()
            val published = Ref.BooleanRef()
            val hostResult = try {
                val hostStart = SystemClock.elapsedRealtimeNanos()
                try {
                    val localCommit = prepared.optBoolean("local_only")
                    // A prediction commit carries a guard built from the batch's epoch, session,
                    // revision, activation and personal stamp, plus the prediction's selection.
                    val guard = prediction?.let {
                        PredictionGuard(it.batch.epoch, it.batch.session, it.batch.revision, it.batch.activation, it.selection, it.batch.personalStamp)
                    }
                    val request = CommitHostRequest(id, expectedRevision, expected, inserted, partial, localCommit, candidate, prediction != null, suffix, preparedPort.element, allowed, guard)
                    hostPort.commit(
                        request,
                        { anchor, binding ->
                            originalForHistory.element = anchor
                            preparedPort.element = binding
                        },
                        { outcome ->
                            acknowledge(this, ackAttempted, partial, acknowledgement, inserted, originalForHistory, id, prediction, e, prepared, preparedPort, relativeWrites, outcome)
                        },
                        { queued(this, relativeWrites, publicationDependent, receipt, preparedPort) },
                        { outcome ->
                            published.element = true
                            // Paths that write without the acknowledge callback (a composing or
                            // local-only commit, a refused one) are acknowledged here, on this thread.
                            if (!ackAttempted.element) {
                                acknowledge(this, ackAttempted, partial, acknowledgement, inserted, originalForHistory, id, prediction, e, prepared, preparedPort, relativeWrites, outcome.outcome)
                            }
                            publish(checkNotNull(acknowledgement.element), id, continueCandidates = partial && outcome.outcome.verified) {
                                // Runs onVerified and follows a verified commit with predictions.
                                commitOnWorkerDisplay(outcome, prediction, partial, candidate, suffix, this, id, onVerified, started, inserted)
                            }
                        }
                    )
                } finally {
                    InteractionMetrics.elapsed("commit_host", hostStart)
                }
            } catch (error: Exception) {
                // Rejects the prepared ticket when the host commit fails before it was acknowledged.
                if (!ackAttempted.element && engine === e && epoch == id) {
                    // A commit that fails before acknowledgement releases its prepared token with
                    // success false. A failure of that call is ignored and the original error is
                    // rethrown.
                    runCatching { e.call("ack", "token" to prepared.getLong("token"), "success" to false, "learn" to false) }
                }
                throw error
            }
            val outcome = hostResult.outcome
            // Acknowledged here only if no callback already did so.
            if (!ackAttempted.element) {
                acknowledge(this, ackAttempted, partial, acknowledgement, inserted, originalForHistory, id, prediction, e, prepared, preparedPort, relativeWrites, outcome)
            }
            var result = checkNotNull(acknowledgement.element)
            // The host tried but the text is not confirmed. The composition is kept as a draft
            // unless sensitive, the engine is cleared, and the cleared state is published instead
            // of the acknowledgement.
            if (outcome.attempted && !outcome.verified) {
                if (!sensitive) rememberDraft(historySnapshot.optJSONArray("all_units") ?: historySnapshot.getJSONArray("units"))
                result = e.event("clear")
                presentation.clearPreview(id)
            }
            val continueCandidates = partial && hostResult.outcome.verified
            InteractionMetrics.elapsed("commit_ready", started)
            // Already published from the host's write callback.
            if (!published.element) {
                publish(result, id, continueCandidates = continueCandidates) {
                    if (hostResult.outcome.verified) onVerified()
                }
            }
            // Decoding is requested from the final state, even when the published callback already
            // displayed it.
            if (result.optBoolean("decoding")) {
                requestCandidateDecode(e, id, result, started, continueCandidates, "commit_decode")
            }
        } finally {
            // Writes retained by acknowledge are released however the commit ends.
            relativeWrites.element?.let(::releaseRelative)
        }
    }

    companion object {
        /**
         * Finishes the visible side of a commit on worker: it clears the prediction context, runs
         * onVerified or posts the failure reason, reports the start time, and may follow up with
         * predictions.
         */
        internal suspend fun displayCommit(
            prediction: EditIntent.Prediction?,
            partial: Boolean,
            candidate: String?,
            suffix: String,
            execution: InputExecution,
            id: Long,
            onVerified: suspend () -> Unit,
            started: Long,
            inserted: String?,
            original: EditorAnchor?,
            edit: EditOutcome,
            sequence: Long,
        ) {
            if (edit.verified && edit.after != null) {
                // An empty commit carrying a candidate keeps the prediction context after success.
                // Failed edits always clear it.
                if (prediction == null && !partial && (candidate == null || suffix.isNotEmpty())) {
                    execution.presentation.emit(id, InputUiEvent.ClearPredictionContext)
                }
                onVerified()
            } else {
                execution.presentation.emit(id, InputUiEvent.ClearPredictionContext)
                // A prediction commit that the host never attempted posts no reason.
                if (prediction == null || edit.attempted) execution.notice(id, edit.reason)
            }
            InteractionMetrics.elapsed("commit_publish", started)
            // A started value of zero or less means there is no start time to report.
            if (started > 0L) {
                execution.presentation.emit(id, InputUiEvent.CommitStarted(started))
            }
            // A plain commit follows up with predictions only when it was an empty candidate commit
            // started at the current prediction sequence.
            val matchesCommittedPrediction =
                if (prediction == null) {
                    candidate != null && suffix.isEmpty() && sequence == execution.predictionSequence
                } else {
                    prediction.selection == execution.predictionSequence
                }
            // Partial commits and writes without a known resulting anchor never ask for
            // predictions.
            if (!partial && matchesCommittedPrediction && edit.verified && edit.after != null) {
                execution.presentation.predictAfterCommit(id, original, checkNotNull(edit.after), inserted)
            }
        }

        /**
         * Reports the host outcome to the engine, then records history, learning and relative
         * writes. Full plain commits report whether the host attempted the write, while partial
         * and prediction commits report whether it was verified. Learning is requested only for
         * verified plain commits in a visible, live, non-sensitive current session.
         */
        private fun acknowledge(
            ports: InputExecution,
            closed: Ref.BooleanRef,
            composingCommit: Boolean,
            ack: Ref.ObjectRef<JSONObject>,
            inserted: String,
            finalTarget: Ref.ObjectRef<EditorAnchor?>,
            id: Long,
            prediction: EditIntent.Prediction?,
            engine: Engine,
            prepared: JSONObject,
            storedRelativeTarget: Ref.ObjectRef<RelativeBinding?>,
            relativeWrites: Ref.ObjectRef<RelativeWrites>,
            edit: EditOutcome,
        ) {
            ports.requireInputThread()
            // A commit is acknowledged only once.
            check(!closed.element)
            // closed is shared with commitOnWorker, which acknowledges only if no callback did,
            // and the check makes a second acknowledgement throw.
            closed.element = true
            val committed = edit.after
            ExecutionTrace.mark(
                ExecutionTrace.Event.HOST_RESULT,
                first = if (edit.verified) 1L else 0L,
                second = if (edit.attempted) 1L else 0L,
            )
            // A verified partial commit is acknowledged as deferred; anything else uses ack.
            val acknowledgement =
                if (composingCommit && edit.verified) "ack_deferred" else "ack"
            val ackSpan = ExecutionTrace.begin(ExecutionTrace.Stage.COMMIT_ACK)
            val response =
                try {
                    val ackStarted = SystemClock.elapsedRealtimeNanos()
                    try {
                        engine.call(
                            acknowledgement,
                            "token" to prepared.getLong("token"),
                            "success" to
                                if (!composingCommit && prediction == null) {
                                    edit.attempted
                                } else {
                                    edit.verified
                                },
                            "learn" to
                                (prediction == null &&
                                    !composingCommit &&
                                    edit.verified &&
                                    !ports.sensitive &&
                                    id == ports.epoch &&
                                    ports.visible &&
                                    !ports.dead),
                        )
                    } finally {
                        InteractionMetrics.elapsed("commit_ack", ackStarted)
                    }
                } finally {
                    ExecutionTrace.end(ackSpan)
                }
            ack.element = response
            // Only a verified full write with a known anchor yields an undo entry; otherwise null
            // is recorded, which clears history.
            val prior =
                if (!composingCommit && edit.verified && committed != null) {
                    HostUndo(
                        after = committed,
                        inserted = inserted,
                        replaced = finalTarget.element?.selected.orEmpty(),
                        engineRevision = response.getLong("revision"),
                    )
                } else {
                    null
                }
            ports.recordHistory(prior, id)
            ExecutionTrace.mark(ExecutionTrace.Event.COMMIT_CONFIRMED)
            // A verified plain commit saves the personal dictionary, schedules relearning, and may
            // leave learning feedback. Other full commits clear the feedback, while partial
            // commits leave it as it is.
            if (
                prediction == null &&
                edit.verified &&
                committed != null &&
                !composingCommit &&
                !ports.sensitive
            ) {
                val saveStarted = SystemClock.elapsedRealtimeNanos()
                try {
                    ports.savePersonal(engine)
                } finally {
                    InteractionMetrics.elapsed("commit_save_enqueue", saveStarted)
                }
                ports.schedulePersonal(engine, id, response)
                if (response.has("learning_activity")) {
                    ports.learningActivity = response.getLong("learning_activity")
                }
                val receipt = response.optLong("learning_receipt", -1L)
                // Feedback is kept only with a receipt of 0 or more, a personal stamp, and a
                // visible, live current session. Example: a learned commit of "hello" stores
                // remaining 5 and a deadline 30 s after now in elapsed-realtime nanoseconds.
                ports.learningWrite = (
                    if (
                        receipt >= 0L &&
                        ports.personalStamp != null &&
                        id == ports.epoch &&
                        ports.visible &&
                        !ports.dead
                    ) {
                        LearningFeedback(
                            token = receipt,
                            engineSession = response.getLong("session"),
                            personalVersion = response.getLong("personal_revision"),
                            stamp = ports.personalStamp!!,
                            text = prepared.getString("text"),
                            remaining = prepared.getString("text").length,
                            after = committed,
                            deadline =
                                android.os.SystemClock.elapsedRealtimeNanos() + 30_000_000_000L,
                        )
                    } else {
                        null
                    }
                )
                response.optString("learning_warning").takeIf { it.isNotEmpty() }?.let {
                    ports.presentation.postNotice(id, it)
                }
            } else if (!composingCommit) {
                ports.learningWrite = null
            }
            val relativeMutation = storedRelativeTarget.element
            if (
                edit.verified &&
                committed != null &&
                !composingCommit &&
                !ports.sensitive &&
                relativeMutation != null &&
                relativeMutation.direct &&
                relativeMutation.current() &&
                ports.hostComposition == null &&
                ports.hostPort.readable &&
                !ports.hostPort.recording
            ) {
                // The series is held until commitOnWorker's finally releases it, so following
                // relative writes can join it.
                relativeWrites.element = ports.retainRelative(id, relativeMutation)
            }
        }

        /**
         * Called when the host has queued the commit. With writes retained, a current receipt and
         * binding, and a running pipeline, it lets later commands run independently and marks this
         * execution completed. composingCommit here carries commitOnWorker's publicationDependent
         * flag, so such commits keep their receipt.
         */
        private fun queued(
            ports: InputExecution,
            retainedWrites: Ref.ObjectRef<RelativeWrites>,
            composingCommit: Boolean,
            owner: InteractionOwner.Receipt,
            storedRelativeTarget: Ref.ObjectRef<RelativeBinding?>,
        ) {
            ports.requireInputThread()
            val writes = retainedWrites.element ?: return
            if (composingCommit || !owner.current()) return
            val mutation = storedRelativeTarget.element
            if (mutation == null || !mutation.current() || !writes.pipeline || writes.stopped) return
            owner.allowIndependent()
            owner.executionCompleted()
        }

        private fun assignTargets(
            finalTarget: Ref.ObjectRef<EditorAnchor?>,
            storedRelativeTarget: Ref.ObjectRef<RelativeBinding?>,
            target: EditorAnchor?,
            relative: RelativeBinding?,
        ) {
            finalTarget.element = target
            storedRelativeTarget.element = relative
        }
    }

    // Wraps a relative edit in the session's write series. A command without a receipt, or run
    // while a host composition exists, goes on without a series. Otherwise the series is held for
    // the call and released in finally.
    private suspend fun <T> relativeEffect(
        session: Long,
        receipt: InteractionOwner.Receipt?,
        binding: RelativeBinding?,
        next: suspend (RelativeWrites?) -> T,
    ): T {
        // Writes of a stopped session are refused up to its last issued command.
        val stopped = stoppedWrites
        // Example: writes stopped in session 4 with through 12; a session-4 command with receipt
        // 12 is cancelled, while one with receipt 13 runs.
        if (receipt != null && stopped != null && stopped.session == session &&
            receipt.id() <= stopped.through
        ) throw CancellationException()
        if (receipt == null || hostComposition != null) return next(null)
        val writes = retainRelative(session, binding)
        receipt.allowIndependent()
        return try { next(writes) } finally { releaseRelative(writes) }
    }

    // Joins the session's existing series or starts a new one, which replaces a series of another
    // session. A pipeline is allowed only with a binding, outside sensitive sessions, and with a
    // readable host that is not recording. Stopping records the last issued command id for
    // relativeEffect.
    private fun retainRelative(session: Long, binding: RelativeBinding?): RelativeWrites {
        requireInputThread()
        val current = relativeWrites?.takeIf { it.session == session }
        if (current != null) return current.also { it.pending++ }
        return RelativeWrites(
            session = session,
            pipeline = binding != null && !sensitive && hostPort.readable &&
                !hostPort.recording,
            onStop = {
                stoppedWrites = StoppedWrites(session, commands.lastIssued())
            },
        ).also { relativeWrites = it; it.pending++ }
    }

    // The series is forgotten once its last holder releases it, provided it is still the current
    // one.
    private fun releaseRelative(writes: RelativeWrites) {
        requireInputThread()
        writes.pending--
        if (writes.pending == 0 && relativeWrites === writes) relativeWrites = null
    }

    // Performs one relative host edit. An awaited fact is counted for the series before the permit
    // is taken and released exactly once: on acceptance, on acquire failure, or in finally. A
    // direct, pipelined binding edits in place and frees the receipt when ready. Otherwise the
    // host's relative path is used, and the series stays marked as needing UI preparation.
    private suspend fun relativeHostEdit(
        session: Long,
        series: RelativeWrites?,
        binding: RelativeBinding?,
        text: String?,
        receipt: InteractionOwner.Receipt?,
        recordInput: Boolean = false,
        source: String? = null,
        allowed: () -> Boolean = { true },
        accepted: (HostEdit) -> Unit,
        receive: suspend (HostEdit) -> Unit,
    ) {
        if (binding != null && !binding.current()) throw CancellationException()
        // independent refuses to treat history commands as independent while awaitingFacts is
        // above 0.
        series?.let { it.awaitingFacts++ }
        val permit = try {
            if (binding != null && series != null) binding.acquire(series) else null
        } catch (failure: Exception) {
            series?.let { it.awaitingFacts-- }
            throw failure
        }
        var factsAccepted = false

        // Settles the awaited facts once, then hands the edit on.
        fun accept(edit: HostEdit) {
            requireInputThread()
            if (!factsAccepted) {
                factsAccepted = true
                series?.let { it.awaitingFacts-- }
            }
            accepted(edit)
        }

        try {
            if (binding != null && permit != null && binding.direct && series != null &&
                series.pipeline && !series.needsUiPreparation && !hostPort.recording
            ) {
                binding.edit(
                    permit,
                    series,
                    text,
                    receipt?.let {
                        {
                            it.allowIndependent()
                        }
                    },
                    ::accept,
                ) { edit ->
                    presentation.relativeResult(
                        session, edit, text, recordInput, InputEditKind.NORMAL, source,
                    )
                    receive(edit)
                }
            } else {
                series?.needsUiPreparation = true
                series?.acceptsOnOwner = true
                hostPort.relative(
                    session, text, series, binding, permit, recordInput, source,
                    allowed, ::accept, receive,
                )
            }
        } finally {
            if (!factsAccepted) series?.let { it.awaitingFacts-- }
            permit?.close()
            // Holding a permit means the edit went through the binding, so the receipt's execution
            // is completed here.
            if (permit != null) receipt?.executionCompleted()
        }
    }

    // Sends literal text to the host. Learning feedback is dropped first, and an active
    // composition blocks the literal with a notice. Undo is recorded only while the engine session
    // and input revision are unchanged. verified runs only for a verified write, and done runs for
    // every received edit.
    internal suspend fun literalOnWorker(
        e: Engine,
        id: Long,
        text: String,
        learnKeys: Boolean,
        verified: suspend () -> Unit,
        done: suspend () -> Unit,
        allow: () -> Boolean = { true },
        statisticsSource: String = "manual",
        receipt: InteractionOwner.Receipt? = null,
        binding: RelativeBinding? = null,
    ) {
        learningWrite = null
        if (!allow()) return
        val state = e.readEditState()
        if (state.hasComposition) {
            notice(id, "请先选词或按回车原样上屏")
            return
        }
        relativeEffect(id, receipt, binding) { writes ->
            relativeHostEdit(
                id,
                writes,
                binding,
                text,
                receipt,
                learnKeys,
                statisticsSource,
                allow,
                { edit ->
                    hostHistoryRevision(e, state)?.let { revision ->
                        recordHistory(
                            if (edit.result.verified && edit.result.after != null && edit.before != null) {
                                HostUndo(
                                    edit.result.after!!,
                                    text,
                                    checkNotNull(edit.before).selected,
                                    null,
                                    compositionRevision = revision,
                                )
                            } else {
                                null
                            },
                            id,
                        )
                    }
                },
            ) { edit ->
                if (edit.result.verified) verified()
                done()
            }
        }
    }

    // Runs the caller's edit hook, then marks the edit as published and releases one awaited fact,
    // also when the hook fails.
    private fun relativeHostEditAccept(
        onEdit: ((HostEdit) -> Unit)?,
        writes: RelativeWrites?,
        publicVisible: Ref.BooleanRef,
        edit: HostEdit,
    ) {
        requireInputThread()
        try {
            if (onEdit != null) {
                try {
                    onEdit(edit)
                } catch (thrown: Exception) {
                    // The series is stopped before rethrowing, so writes queued behind it are
                    // cancelled.
                    writes?.stop()
                    throw thrown
                }
            }
        } finally {
            publicVisible.element = true
            if (writes != null) {
                writes.awaitingFacts = writes.awaitingFacts - 1
            }
        }
    }

    private fun relativeHostEditReceiptDone(receipt: InteractionOwner.Receipt) {
        receipt.allowIndependent()
        receipt.executionCompleted()
    }

    // Deletes one unit. With a composition, one unit is removed locally; otherwise the host
    // deletes through the relative path. Undo is recorded when something was removed, the host
    // attempted, or the state before is unknown. Learning feedback is retracted for the removed
    // text, and the projection is shown once the edit is received.
    private suspend fun backspace(
        e: Engine,
        id: Long,
        receipt: InteractionOwner.Receipt?,
        binding: RelativeBinding?,
    ) {
        val state = e.readEditState()
        if (state.hasComposition) {
            learningWrite = null
            deleteComposition(e, id, e.call("snapshot"), 1)
            return
        }
        var learning: LearningProjection? = null
        relativeEffect(id, receipt, binding) { writes ->
            relativeHostEdit(
                id,
                writes,
                binding,
                null,
                receipt,
                accepted = { edit ->
                    val result = edit.result
                    val before = edit.before
                    hostHistoryRevision(e, state)?.let { revision ->
                        if (edit.removed.isNotEmpty() || result.attempted || before == null) {
                            recordHistory(
                                if (result.verified && result.after != null) {
                                    HostUndo(
                                        result.after!!,
                                        "",
                                        edit.removed,
                                        null,
                                        compositionRevision = revision,
                                    )
                                } else {
                                    null
                                },
                                id,
                            )
                        }
                    }
                    if (before == null) {
                        learningWrite = null
                    } else {
                        learning = acceptDeletedLearning(e, id, state.session, before, result, edit.removed)
                    }
                },
            ) {
                learning?.let { projection -> displayLearningProjection(projection) }
            }
        }
    }

    // The engine revision, or null once the session or input revision moved on since the edit started.
    private fun hostHistoryRevision(e: Engine, state: Engine.EditState): Long? {
        // Example: an edit started at session 3, input revision 10. If the engine still reports
        // session 3 and input revision 10, its current revision is returned; otherwise the result
        // is null and no history is recorded.
        requireInputThread()
        val current = e.readEditState()
        val revision = current.revision
        if (current.session == state.session && current.inputRevision == state.inputRevision) {
            return revision
        }
        return null
    }

    // Retracts learned text after a host delete and posts the projection immediately.
    private fun retractDeletedLearning(
        e: Engine,
        id: Long,
        engineSession: Long,
        before: EditorAnchor,
        result: EditOutcome,
        deleted: String,
    ) {
        val projection = acceptDeletedLearning(e, id, engineSession, before, result, deleted) ?: return
        presentation.postLearning(projection.epoch, projection.previous, projection.updated)
    }

    // Retracts the part of the last learned commit that a verified deletion removed; retained
    // gives what remains. The engine retracts, the dictionary is saved, the feedback shrinks or
    // clears, relearning and any decode are requested, and history entries are rebased. In every
    // other case the feedback is cleared if it is unchanged.
    private fun acceptDeletedLearning(
        e: Engine,
        id: Long,
        engineSession: Long,
        before: EditorAnchor,
        result: EditOutcome,
        deleted: String,
    ): LearningProjection? {
        requireInputThread()
        val write = learningWrite ?: return null
        val after = result.after
        val remaining = if (result.verified && after != null && !sensitive && id == epoch &&
            write.engineSession == engineSession
        ) {
            write.retained(before, after, deleted, SystemClock.elapsedRealtimeNanos())
        } else {
            null
        }
        if (remaining != null && after != null) {
            // Read before retracting, so rebase can find entries recorded at the pre-retraction
            // revision.
            val revision = e.readEditState().revision
            val state = try {
                e.call(
                    "retract_personal",
                    "personal_revision" to write.personalVersion,
                    "token" to write.token,
                    "remaining" to remaining,
                )
            } catch (_: Exception) {
                // The feedback is cleared only if it is still the one used; the notice reports the
                // deletion as done.
                learningFeedback.compareAndSet(write, null)
                presentation.postNotice(id, "删除已完成，本次学习未能更新")
                return null
            }
            savePersonal(e)
            // remaining 0 means the whole learned text was deleted, so the feedback ends.
            learningFeedback.compareAndSet(
                write,
                if (remaining != 0) {
                    write.copy(
                        personalVersion = state.getLong("personal_revision"),
                        stamp = personalStamp ?: write.stamp,
                        remaining = remaining,
                        after = after,
                    )
                } else {
                    null
                },
            )
            schedulePersonal(e, id, state)
            if (state.optBoolean("decoding")) {
                requestCandidateDecode(e, id, state, 0L, false, "personal_decode")
            }

            // Entries recorded against the pre-retraction revision are moved onto the retracted state.
            fun rebase(undo: HostUndo?): HostUndo? {
                // Example: an undo at composition revision 12 moves to the retracted revision 13.
                // Its personalInverse is replaced only for a non-local entry whose after is this
                // deletion's anchor object.
                if (undo == null) return null
                if (undo.compositionRevision != revision) return undo
                return undo.copy(
                    compositionRevision = state.getLong("revision"),
                    engineRevision = undo.engineRevision?.let { state.getLong("revision") },
                    personalInverse = if (!undo.localOnly && undo.after === after) {
                        state.getLong("personal_inverse")
                    } else {
                        undo.personalInverse
                    },
                )
            }

            val view = history.view()
            history.replace(id, rebase(view.undo), rebase(view.redo))
            projectHistory()
            // previous carries the pre-retraction revision.
            return LearningProjection(id, revision, state, after)
        }
        learningFeedback.compareAndSet(write, null)
        return null
    }

    suspend fun displayLearningProjection(projection: LearningProjection) {
        presentation.learning(projection.epoch, projection.previous, projection.updated)
    }

    // Only states carrying personal_revision schedule learning, and the newest request replaces a
    // queued one.
    private fun schedulePersonal(e: Engine, id: Long, state: JSONObject) {
        if (!state.has("personal_revision")) return
        pendingPersonal = PersonalRequest(e, id, state.getLong("personal_revision"))
        startLearning()
    }

    // Starts the queued learning fork unless one is running, and drops stale requests.
    // learningBusy becomes true only if the effect accepted the work.
    private fun startLearning() {
        if (learningBusy) return
        val request = pendingPersonal ?: return
        pendingPersonal = null
        if (dead || request.epoch != epoch || request.engine !== engine) return
        try {
            val work = LearningWork(request, request.engine.forkPersonal(request.version))
            ExecutionTrace.mark(ExecutionTrace.Event.LEARNING_QUEUED)
            learningBusy = learningEffect.submit(work)
            if (!learningBusy) {
                work.fork.close()
            }
        } catch (_: Exception) {
            // Learning is best-effort; a failed fork skips this round.
        }
    }

    // The fork is adopted only without error and while the engine and epoch are unchanged;
    // adoption failures are ignored, and the queue continues either way.
    private fun completeLearning(work: LearningWork, error: Exception?) {
        learningBusy = false
        val request = work.request
        if (error == null && !dead && request.epoch == epoch && request.engine === engine) {
            runCatching { request.engine.adoptPersonal(work.fork) }
        }
        startLearning()
    }

    // Deletes count composition units. With a selection outside range mode, a single delete
    // removes the selection. Otherwise count is capped by what can be deleted, using an immediate
    // event when a selection exists and a deferred one when it does not. A local undo entry is
    // published with the new state.
    private suspend fun deleteComposition(
        e: Engine,
        id: Long,
        before: JSONObject,
        count: Int,
        range: Boolean = false
    ) {
        if (count <= 0) return
        // Outside range mode a selection is removed with a single delete.
        val singleDelete = !range && before.optJSONObject("selection") != null
        // Example: count 5 with 3 deletable units deletes 3; with 0 deletable and no single
        // delete, nothing happens.
        val deleteCount = count.coerceAtMost(compositionDeletionAvailable(before))
        if (!singleDelete && deleteCount <= 0) return
        // Read before the delete, so undo can return the host to this position.
        val anchor = hostPort.readAnchor(id)
        val state = if (singleDelete) {
            e.event("delete", "count" to 1)
        } else if (before.optJSONObject("selection") != null) {
            e.event("delete_visible", "count" to deleteCount, "revision" to before.getLong("revision"))
        } else {
            e.eventDeferred("delete_visible", "count" to deleteCount, "revision" to before.getLong("revision"))
        }
        publish(
            state,
            id,
            compositionUndo = HostUndo(
                anchor,
                "",
                "",
                state.getLong("revision"),
                localOnly = true,
                session = id
            ),
            onPublished = {
                statistics(
                    id,
                    actions = if (range) {
                        mapOf("composition_delete" to 1L, "range_delete" to 1L)
                    } else {
                        mapOf("composition_delete" to 1L)
                    }
                )
            }
        )
        // As in insertLetter, a deferred delete is decoded after publishing.
        if (state.optBoolean("decoding")) requestCandidateDecode(e, id, state, 0L, false, "delete_decode")
    }

    // Records a local-only undo at the engine revision after an edit, anchored at the editor
    // position read before it.
    private suspend fun rememberCompositionEdit(after: JSONObject, id: Long, expected: EditorAnchor?) {
        recordHistory(
            HostUndo(
                expected,
                "",
                "",
                after.getLong("revision"),
                localOnly = true,
                session = id
            ),
            id
        )
    }

    // Undoes or redoes the newest entry. An entry replaced since queuing aborts silently, an empty
    // undo reopens the last selected unit, and a session or revision mismatch clears history.
    // Simple entries replay through the relative path and others through hostPort.restore. On
    // success the entry is consumed, the engine is restored, and the opposite entry is recorded.
    private suspend fun restoreHistory(
        e: Engine,
        id: Long,
        forward: Boolean,
        expected: HostUndo?,
        teaching: String?,
        receipt: InteractionOwner.Receipt?,
        port: RelativeBinding?
    ) {
        val item = history.select(id, forward)
        // Compared by identity, since the queued command names the exact entry it meant.
        if (expected != null && item !== expected) return
        val label = if (forward) "重做" else "撤销"
        // Nothing left to undo: reopen the last selected unit instead.
        if (item == null && !forward) {
            val snapshot = e.call("snapshot")
            val selected = snapshot.optJSONArray("selected")
            val count = selected?.length() ?: 0
            if (count > 0) {
                val reopened = e.call("reopen_selected",
                    "revision" to snapshot.getLong("revision"),
                    "index" to count - 1)
                publish(reopened, id)
                return
            }
        }
        if (item == null) {
            notice(id, "暂无可${label}的操作")
            return
        }
        val before = e.call("snapshot")
        val snapshotRevision = before.getLong("revision")
        val restoreResult = when {
            // Entries of another session or composition revision no longer match the document, so
            // history is cleared.
            item.session != id || item.compositionRevision != snapshotRevision -> {
                recordHistory(null, id)
                notice(id, "输入已变化，${label}停止")
                return
            }
            simpleHistory(item) &&
                port?.direct == true &&
                !before.hasComposition() &&
                !sensitive &&
                !hostPort.recording &&
                hostPort.readable -> {
                restoreRelativeHistory(e, id, forward, item, teaching, receipt, port)
                return
            }
            else -> hostPort.restore(id, item)
        }
        val restored = restoreResult.outcome
        if (!restored.verified) {
            recordHistory(null, id)
            notice(id, restored.reason)
            return
        }
        // Throws if the selected entry cannot be consumed.
        if (!history.consume(id, forward, item)) error("Check failed.")
        projectHistory()
        statistics(id, actions = mapOf((if (forward) "redo" else "undo") to 1L))
        learningWrite = null
        // personalInverse undoes learning, and engineRevision steps the engine's own undo;
        // otherwise only a fresh snapshot is needed.
        val update = when {
            item.personalInverse != null ->
                e.call("restore_personal", "token" to item.personalInverse)
            item.engineRevision != null ->
                e.call(if (forward) "redo" else "undo")
            else -> e.call("snapshot")
        }
        if ((item.engineRevision != null || item.personalInverse != null) &&
            !item.localOnly &&
            !sensitive
        ) {
            savePersonal(e)
            schedulePersonal(e, id, update)
        }
        val hostAfter = restored.after
        // The opposite step swaps inserted and replaced and takes the restored anchors, revisions
        // and recents.
        var next = item.copy(
            after = hostAfter,
            inserted = item.replaced,
            replaced = item.inserted,
            engineRevision = if (item.engineRevision != null) update.getLong("revision") else null,
            emojiHistoryBefore = restoreResult.emoji,
            symbolHistoryBefore = restoreResult.symbols,
            compositionRevision = update.getLong("revision"),
            personalInverse = if (item.personalInverse != null) {
                update.getLong("personal_inverse")
            } else null,
            documentAfter = restoreResult.document
        )
        val remaining = update.optString("selected_text")
        // Text still selected in the engine is re-created as the host composition. On failure,
        // history is dropped, a draft is saved unless the session is sensitive, and a cleared
        // engine is published.
        if (remaining.isNotEmpty() && hostComposition == null) {
            val composed = hostPort.updateComposition(id, update.optString("selected_text"), false, hostAfter)
            if (!composed.verified) {
                if (!sensitive) {
                    rememberDraft(update.optJSONArray("all_units") ?: update.getJSONArray("units"))
                }
                recordHistory(null, id)
                presentation.clearPreview(id)
                notice(id, composed.reason)
                publish(e.event("clear"), id)
                return
            }
            next = next.copy(after = composed.after)
        }
        // After a redo the opposite entry is recorded; after an undo it becomes the only entry, in
        // the redo slot.
        if (forward) history.record(id, next) else history.replace(id, null, next)
        projectHistory()
        publish(update, id) {
            presentation.emit(id, InputUiEvent.Recents(item.emojiHistoryBefore, item.symbolHistoryBefore))
            teaching(id, teaching, if (forward) "redo" else "undo")
            if (!forward && expected != null) teaching(id, teaching, "ai_restored")
        }
    }

    // Entries that can be replayed as plain text edits: not local, with a host anchor, and with no
    // document, engine step or recents to restore.
    private fun simpleHistory(edit: HostUndo?): Boolean = edit != null &&
        !edit.localOnly &&
        edit.after != null &&
        edit.documentAfter == null &&
        edit.engineRevision == null &&
        edit.emojiHistoryBefore == null &&
        edit.symbolHistoryBefore == null

    // Replays a simple entry as a direct relative edit that deletes edit.inserted before the
    // anchor and writes edit.replaced. executed verifies, consumes the entry, restores personal
    // data and records the opposite step, while receive reports, counts and displays the result.
    // The awaited fact is settled once, in executed or in finally.
    private suspend fun restoreRelativeHistory(
        e: Engine,
        id: Long,
        forward: Boolean,
        edit: HostUndo,
        teaching: String?,
        receipt: InteractionOwner.Receipt?,
        port: RelativeBinding,
    ) {
        val writes = retainRelative(id, port)
        writes.awaitingFacts += 1
        // Becomes true once the finish callback has settled the pending fact itself.
        var done = false
        val permit = try {
            // A null permit cancels, and the fact and the series hold are undone before
            // rethrowing.
            port.acquire(writes) ?: throw CancellationException()
        } catch (exception: Exception) {
            writes.awaitingFacts -= 1
            releaseRelative(writes)
            throw exception
        }
        try {
            var after: JSONObject? = null
            port.edit(
                permit = permit,
                series = writes,
                text = edit.replaced,
                ready = {
                    receipt?.allowIndependent()
                    receipt?.executionCompleted()
                },
                executed = finish@{ result ->
                    try {
                        if (!result.result.verified) {
                            recordHistory(null, id)
                            return@finish
                        }
                        check(history.consume(id, forward, edit))
                        projectHistory()
                        learningWrite = null
                        val state = if (edit.personalInverse != null) {
                            e.call("restore_personal", "token" to edit.personalInverse)
                        } else {
                            e.call("snapshot")
                        }
                        after = state
                        if (edit.personalInverse != null && !sensitive) {
                            savePersonal(e)
                            schedulePersonal(e, id, state)
                        }
                        // The opposite step puts back what this one removed.
                        val restored = edit.copy(
                            after = result.result.after,
                            replaced = edit.inserted,
                            inserted = edit.replaced,
                            compositionRevision = state.getLong("revision"),
                            personalInverse = edit.personalInverse?.let { state.getLong("personal_inverse") },
                        )
                        if (forward) {
                            history.record(id, restored)
                        } else {
                            history.replace(id, null, restored)
                        }
                        projectHistory()
                    } catch (exception: Exception) {
                        // Stops the series so that queued writes are cancelled.
                        writes.stop()
                        throw exception
                    } finally {
                        done = true
                        writes.awaitingFacts -= 1
                    }
                },
                expected = requireNotNull(edit.after),
                deleteBefore = edit.inserted,
                receive = { result ->
                    presentation.relativeResult(
                        id,
                        result,
                        edit.replaced,
                        false,
                        InputEditKind.RESTORE,
                        null,
                    )
                    if (!result.result.verified) {
                        // An unverified replay posts the reason and skips statistics and display.
                        notice(id, result.result.reason)
                        return@edit
                    }
                    statistics(
                        id = id,
                        actions = mapOf((if (forward) "redo" else "undo") to 1L),
                    )
                    after?.let { state ->
                        presentation.display(state, id)
                    }
                    teaching(id, teaching, if (forward) "redo" else "undo")
                },
            )
        } finally {
            if (!done) writes.awaitingFacts -= 1
            permit.close()
            releaseRelative(writes)
        }
    }

    // Reads 64 candidates from offset at the request's revision; a failure passes a null page.
    private suspend fun loadCandidatePage(e: Engine, id: Long, request: CandidatePages.Request) {
        val page = runCatching {
            e.call(
                "page",
                "revision" to request.revision,
                "offset" to request.offset,
                "limit" to 64,
            )
        }.getOrNull()
        presentation.candidatePage(id, request, page)
    }

    // A query stays current while the session is live, visible and not sensitive, with matching
    // epoch, sequence and activation.
    private fun predictionCurrent(query: PredictionQuery): Boolean =
        !dead && visible && !sensitive &&
            query.epoch == epoch && query.token == presentation.predictionSequence &&
            query.activation == presentation.predictionActivation

    // Queued on worker, where the newest query replaces one not yet started.
    fun queryPredictions(query: PredictionQuery) {
        worker.execute {
            requireInputThread()
            pendingPrediction = query
            startPrediction()
        }
    }

    // Runs one prediction at a time, on a snapshot fork, for the latest query that still matches the editor.
    private fun startPrediction() {
        requireInputThread()
        if (predictionRunning) return
        val query = pendingPrediction ?: return
        pendingPrediction = null
        if (!predictionCurrent(query)) return
        val owner = engine ?: return
        val stamp = personalStamp ?: return
        if (resources.personalStamp() != stamp) return
        // Example: a query made at revision 8 is dropped if the engine is now at 9 or composing.
        if (owner.readEditState().let { it.session != query.session || it.revision != query.revision || it.hasComposition }) return
        val fork = runCatching { owner.forkSnapshot() }.getOrNull() ?: return
        predictionRunning = true
        if (!predictionEffect.submit(PredictionWork(query, owner, fork, stamp))) {
            predictionRunning = false
            fork.close()
        }
    }

    // owner is the engine at fork time, and stamp is the personal stamp the query ran with.
    private data class PredictionWork(
        val query: PredictionQuery,
        val owner: Engine,
        val fork: Engine,
        val stamp: String
    )

    private data class PersonalRequest(
        val engine: Engine,
        val epoch: Long,
        val version: Long
    )

    // observation is captured when the work is built on worker, so the fork is traced under the
    // queuing command.
    private data class LearningWork(
        val request: PersonalRequest,
        val fork: Engine,
        val observation: ExecutionTrace.Operation? = ExecutionTrace.current()
    )

    // started 0 means there is no start time; stage names the metric reported once the decode is
    // published.
    internal data class DecodeRequest(
        val owner: Engine,
        val epoch: Long,
        val revision: Long,
        val started: Long,
        val continueCandidates: Boolean,
        val stage: String
    )

    // The failure given to a candidate wait when decoding is unavailable, times out or fails.
    private class CandidatesUnavailable : InputDependencyUnavailable()

    private data class DecodeWork(
        val request: DecodeRequest,
        val fork: Engine
    )

    // reply resumes the suspended command.
    private data class CandidateBarrier(
        val owner: Engine,
        val epoch: Long,
        val revision: Long,
        val reply: (Result<JSONObject>) -> Unit
    )

    // previous is the engine revision before retraction, and updated is the retracted state.
    internal data class LearningProjection(
        val epoch: Long,
        val previous: Long,
        val updated: JSONObject,
        val after: EditorAnchor
    )


    // through is the last command id issued when writes stopped.
    private data class StoppedWrites(
        val session: Long,
        val through: Long,
    )

    // observation is the trace operation admitted for the command.
    internal data class Submission(
        val intent: EditIntent,
        val statistics: CommandBinding,
        val port: RelativeBinding?,
        val observation: ExecutionTrace.Operation?,
    )

}
