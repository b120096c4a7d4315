package st.clest.ime

import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import st.clest.interaction.DependencySignal

internal class InputExecution {
    @Volatile
    private var engine: Engine? = null

    @Volatile
    var generation: Long = 0L
        private set

    @Volatile
    private var initialAttempt: Long = 0L
    private var initialConfiguration: (() -> Unit)? = null

    @Volatile
    private var initialPreparation: AutoCloseable? = null
    private var initialPreparing = false
    private var initialSignal: DependencySignal? = null
    private var learningActivity: Long? = null
    private var lexiconStamp: Long = 0L

    @Volatile
    private var modelPreparation: AutoCloseable? = null
    private var pendingPersonal: PersonalRequest? = null
    private var pendingPrediction: PredictionQuery? = null

    @Volatile
    private var personalStamp: String? = null
    private var predictionRunning = false
    private var preparedEngine: PreparedInputEngine? = null

    @Volatile
    private var reloadPreparation: AutoCloseable? = null

    @Volatile
    private var resourcesReady = false
    private val worker: ScheduledThreadPoolExecutor
    private val ownerLane: ReplyLane
    internal val hostPort: InputHostPort
    internal val presentation: InputPresentationPort
    private val resources: InputResources
    private val candidateWorker: ExecutorService
    private val predictionWorker: ExecutorService
    private val initialInputConfiguration: AtomicReference<InputConfiguration>
    private val learningWorker: ExecutorService
    private val history: CommandHistory<HostUndo>
    private val commands: CommandExecutor<Submission>

    val attempt: Long
        get() = initialAttempt

    val engineAvailable: Boolean
        get() = engine != null

    /**
     * Pastes only into the editor state it was computed from: same session epoch, same revision
     * and no active composition. Any mismatch reports the paste as not applied.
     */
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
                // Records a null entry when the edit is unverified or has no result, so no undo
                // can restore text that may not have been written.
                recordHistory(
                    if (result.verified && after != null) {
                        HostUndo(after, paste.text, paste.expected.selected, null, revision = paste.revision)
                    } else {
                        null
                    },
                    session,
                )
            },
        ) { outcome = it }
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

    internal suspend fun teaching(id: Long, token: String, action: String) {
        presentation.emit(id, InputUiEvent.Teaching(token, action))
    }

    private suspend fun statistics(
        id: Long,
        source: String? = null,
        text: String = "",
        removed: String = "",
        actions: Map<String, Long> = emptyMap(),
    ) {
        presentation.emit(id, InputUiEvent.Statistics(source, text, removed, actions))
    }

    fun initialize() {
        worker.execute {
            requireInputThread()
            beginInitialEngine()
        }
    }

    fun prepareConfiguration(value: InputConfiguration) {
        initialInputConfiguration.set(value)
    }

    /**
     * Runs on the worker, so it is ordered after any earlier open or reset for the same engine.
     */
    fun resetSession(session: Long, previousSensitive: Boolean) {
        worker.execute {
            requireInputThread()
            // History is only touched for the current live session, so a late reset cannot clear
            // another session's undo entry.
            if (session == epoch && !dead) recordHistory(null, session)
            initialSignal?.invalidate()
            commands.invalidate()
            initialConfiguration = null
            cancelCandidateBarrier()
            learningActivity = null
            pendingPrediction = null
            val engine = engine
            if (engine != null) {
                // The snapshot is taken before the clear event, so the draft reflects the text
                // being discarded. "all_units" is preferred, with "units" as the fallback.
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

    fun openSession(
        session: Long,
        configuration: InputConfiguration,
        published: suspend () -> Unit,
    ) {
        // Stored before queuing, so an initial engine that is still preparing picks up this
        // configuration.
        prepareConfiguration(configuration)
        worker.execute {
            requireInputThread()
            if (dead || session != epoch) return@execute
            if (!resourcesReady) {
                // Runs once the initial engine is ready.
                initialConfiguration = {
                    if (!dead && session == epoch) {
                        engine?.let { publishDisplay(it.call("snapshot"), session, published = published) }
                    }
                }
                if (!initialPreparing) beginInitialEngine()
                return@execute
            }
            try {
                val span = ExecutionTrace.begin(ExecutionTrace.Stage.ENGINE_CONFIGURE)
                try {
                    // A changed lexicon stamp forces a reload before the prepared engine is
                    // adopted.
                    if (resources.stamp() != lexiconStamp) prepareEngineReload()
                    usePreparedEngine(session)
                    loadPersonal()
                    engine?.let { publishDisplay(configuration.apply(it), session, published = published) }
                } finally {
                    ExecutionTrace.end(span)
                }
            } catch (_: Exception) {
                presentation.postNotice(session, "词库加载失败，继续使用当前词库")
            }
        }
    }

    suspend fun rememberEmojiHistory(id: Long, before: List<String>) {
        ownerLane.call {
            val base = history.select(id, false)
            // With no existing entry for this id, a null entry is recorded.
            recordHistory(base?.copy(emojis = before), id)
        }
    }

    suspend fun rememberSymbolHistory(id: Long, before: List<String>) {
        ownerLane.call {
            val base = history.select(id, false)
            recordHistory(base?.copy(symbols = before), id)
        }
    }

    fun close() {
        // These are closed directly rather than on the worker, so preparations in progress are
        // stopped without waiting behind queued tasks.
        initialPreparation?.close()
        reloadPreparation?.close()
        modelPreparation?.close()
        worker.execute {
            requireInputThread()
            // The attempt and generation counters are bumped, so work started before close can
            // tell it is no longer current.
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
            // Forked predictions are adopted only when the engine that forked them is still
            // current and the query is still current. The personal stamp must also match both the
            // cached value and the resources' value.
            if (error == null && work.owner === engine && predictionCurrent(query) &&
                personalStamp == work.stamp &&
                resources.personalStamp() == work.stamp
            ) {
                val adoption = work.owner.adoptPredictions(work.fork, query.revision, query.context)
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
            // Runs even after an error or a stale result, so one failed query never blocks the
            // queue.
            predictionRunning = false
            startPrediction()
        }
    }
}
