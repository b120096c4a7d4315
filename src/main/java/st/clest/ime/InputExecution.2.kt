package st.clest.ime

import android.os.SystemClock
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicReference
import st.clest.interaction.DependencySignal
import st.clest.interaction.InteractionOwner
import st.clest.interaction.ReadEffect

/**
 * Runs edit commands for the current host session. Session facts are read live from
 * hostPort.state, and history changes are made only on the owner thread.
 */
internal class InputExecution(
    val worker: ScheduledThreadPoolExecutor,
    private val ownerLane: ReplyLane,
    internal val hostPort: InputHostPort,
    internal val presentation: InputPresentationPort,
    private val resources: InputResources,
    private val checkOwner: () -> Unit,
) {
    /**
     * These getters re-read host state on every access, so two reads in one method can disagree if
     * the host changes in between.
     */
    internal val epoch: Long get() = hostPort.state.epoch
    private val dead: Boolean get() = hostPort.state.dead
    private val sensitive: Boolean get() = hostPort.state.sensitive
    private val contextRevision: Long get() = hostPort.state.context
    private val hostComposition: CompositionProof get() = hostPort.state.composition

    /**
     * Each background kind has its own single thread, so its work runs one item at a time.
     */
    private val candidateWorker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ime.example-candidate")
    }
    @Volatile
    private var engine: Engine? = null

    @Volatile
    var resourcesReady = false
        private set

    @Volatile
    var personalStamp: String? = null
        private set

    @Volatile
    private var generation = 0L

    @Volatile
    private var stoppedWrites: StoppedWrites? = null

    private var relativeWrites: RelativeWrites? = null

    private var failedResources:
        StoppedWrites? = null

    private var candidateBarrier: CandidateBarrier? = null
    private var candidateTimeout: ScheduledFuture<*>? = null

    private val predictionWorker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ime.example-prediction")
    }

    private var pendingPrediction: PredictionQuery? = null
    private var predictionRunning = false

    private var pendingDecode: DecodeRequest? = null
    private var decoderRunning = false

    private var learningBusy = false
    private var learningActivity: Long? = null
    private var lexiconStamp = 0L
    private var pendingPersonal: PersonalRequest? = null
    private var preparedEngine: PreparedInputEngine? = null
    private var preparingEngine = false
    @Volatile
    private var initialPreparation: AutoCloseable? = null
    @Volatile
    private var modelPreparation: AutoCloseable? = null
    @Volatile
    private var reloadPreparation: AutoCloseable? = null
    @Volatile
    private var initialAttempt = 0L
    private val initialInputConfiguration = AtomicReference<InputConfiguration?>()
    private var initialPreparing = false
    private var initialSignal: DependencySignal? = null
    private var initialConfiguration: (() -> Unit)? = null

    /**
     * This is backed by an AtomicReference, so reads on other threads see the latest write.
     */
    private var learningWrite: LearningFeedback?
        get() = learningFeedback.get()
        set(value) { learningFeedback.set(value) }

    private val learningFeedback = AtomicReference<LearningFeedback?>()
    val hasLearningFeedback: Boolean get() = learningFeedback.get() != null

    fun invalidateLearning() {
        learningFeedback.set(null)
    }
    private val history = CommandHistory<HostUndo>()

    val activeCount: Int get() = commands.activeCount

    val outstandingCommands: Int get() = commands.outstanding()

    private val activeCommands: Int get() = commands.activeCount

    private val statisticsScope = ThreadLocal<CommandBinding?>()

    private fun <T> withStatistics(binding: CommandBinding?, block: () -> T): T {
        val previous = statisticsScope.get()
        statisticsScope.set(binding)
        // The previous binding is restored in finally, so a nested or throwing block never leaves
        // its binding on this thread.
        return try { if (binding == null) block() else binding.bind(block) } finally {
            statisticsScope.set(previous)
        }
    }

    private val candidateEffect = ReadEffect<DecodeWork, Unit>(
        schedule = candidateWorker,
        owner = worker,
        begin = { work ->
            val stage = work.request.stage
            val started = SystemClock.elapsedRealtimeNanos()
            try {
                work.fork.call("finish_decode", "revision" to work.request.revision)
            } finally {
                // Elapsed time is recorded in finally, so failed decodes are timed too.
                InteractionMetrics.elapsed(stage, started)
            }
        },
        done = { work, _, error -> completeCandidateDecode(work.request, work.fork, error) },
        cancel = { work -> work.fork.close() },
    )

    private val learningWorker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ime.example-learning")
    }

    // Learning work and its reply are traced under the operation that queued them.
    private val learningEffect = ReadEffect<LearningWork, Unit>(
        schedule = learningWorker,
        owner = worker,
        begin = { work ->
            val observation = work.observation
            val operation = ExecutionTrace.current()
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
        done = { work, _, error ->
            val observation = work.observation
            val operation = ExecutionTrace.current()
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
        cancel = { work -> work.fork.close() },
    )

    private val commandTrace = ExecutionTrace.Owner(ExecutionTrace.Role.INPUT)

    private fun requireInputThread() = checkOwner()

    internal val visible: Boolean get() = hostPort.state.visible

    private val predictionSequence: Long get() = presentation.predictionSequence

    /**
     * Only commands stamped with the current epoch are accepted, and none once the session is
     * dead.
     */
    private val commands = CommandExecutor(
        worker = worker,
        ownerLane = ownerLane,
        accepting = { id: Long -> id == epoch && !dead },
        observation = Submission::observation,
        observe = { command, block -> withStatistics(command.statistics, block) },
        execute = CommandRunner(this),
        commandTrace = commandTrace.observer { session, _, outcome ->
            val failureNote = when (outcome) {
                InteractionOwner.Outcome.FAILED -> "操作未完成，请检查当前输入"
                InteractionOwner.Outcome.DEPENDENCY_FAILED -> "候选计算未完成，可继续编辑或按回车原样上屏"
                else -> null
            }
            if (failureNote != null) presentation.postNotice(session, failureNote)
        },
        batch = { command ->
            when (val intent = command.intent) {
                is EditIntent.History -> command.port?.direct == true &&
                    relativeWrites?.let { it.pipeline && !it.stopped && !it.needsUiPreparation && it.awaitingFacts == 0 } == true &&
                    engine?.hasComposition() == false &&
                    simpleHistory(history.select(epoch, intent.forward))
                is EditIntent.Page -> true
                is EditIntent.Letter -> intent.teaching == null
                // Backspace and Literal share a branch. A literal also needs to be plain and to
                // have no pending learning write; Backspace skips both checks.
                EditIntent.Backspace,
                is EditIntent.Literal -> (intent == EditIntent.Backspace || (intent as? EditIntent.Literal)?.plain == true) &&
                    command.port != null && (intent == EditIntent.Backspace || learningWrite == null) &&
                    relativeWrites?.let { it.pipeline && !it.stopped } == true && engine?.hasComposition() == false
                else -> false
            }
        },
    )

    private val predictionEffect = ReadEffect<PredictionWork, Unit>(
        schedule = predictionWorker,
        owner = worker,
        begin = ::predictionStart,
        done = ::predictionDone,
        cancel = ::predictionStop,
    )

    /**
     * The command is traced under its kind; Finish, Commit, ResolveLiteral and Prediction all
     * count as FINISH. Acceptance is traced only after the executor returns the id.
     */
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

    fun invalidateHistory(id: Long) {
        // Epoch and liveness are checked when the posted task runs, so a request for a session
        // that has since changed is dropped.
        ownerLane.post {
            if (id == epoch && !dead) recordHistory(null, id)
        }
    }

    suspend fun setHistory(edit: HostUndo?, id: Long = epoch) {
        ownerLane.call { recordHistory(edit, id) }
    }

    private fun projectHistory() {
        requireInputThread()
        val view = history.view()
        // An unchanged version is not posted again.
        if (view.version == projectedHistoryVersion) return
        projectedHistoryVersion = view.version
        presentation.postHistory(view)
    }

    /**
     * -1 marks that no view has been posted yet.
     */
    private var projectedHistoryVersion = -1L

    private fun recordHistory(edit: HostUndo?, id: Long) {
        requireInputThread()
        // A stale or dead session throws here, unlike reviseHistory, which returns quietly.
        if (id != epoch || dead) throw CancellationException()
        history.record(id, edit)
        projectHistory()
    }

    private fun reviseHistory(revision: Long, id: Long, replacement: HostUndo? = null) {
        requireInputThread()
        if (id != epoch || dead) return
        val view = history.view()
        // Without a replacement, undo and redo survive only if they belong to this session and
        // this composition revision. Any others are passed to replace as null.
        if (replacement != null) history.record(id, replacement) else {
            val undo = view.undo?.takeIf { it.session == id && it.compositionRevision == revision }
            val redo = view.redo?.takeIf { it.session == id && it.compositionRevision == revision }
            history.replace(id, undo, redo)
        }
        projectHistory()
    }

    private fun clearCandidateBarrier() {
        // Passing false lets a timeout task that is already running finish without interruption.
        candidateTimeout?.cancel(false)
        candidateTimeout = null
        candidateBarrier = null
    }

}
