package st.clest.ime

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import st.clest.interaction.DependencySignal

class InputExecution(
    private val ownerLane: ReplyLane,
    internal val presentation: InputPresentationPort,
    private val resources: InputResources,
    private val initialInputConfiguration: AtomicReference<InputConfiguration?>,
    private val history: CommandHistory<HostUndo>
) {
    private var initialSignal: DependencySignal? = null

    @Volatile
    private var engine: Engine? = null

    @Volatile
    private var resourcesReady = false
    private var preparingEngine = false

    @Volatile
    private var personalStamp: String? = null
    private var preparedEngine: PreparedInputEngine? = null
    private var lexiconStamp = 0L

    @Volatile
    private var reloadPreparation: AutoCloseable? = null

    @Volatile
    private var generation = 0L

    @Volatile
    private var modelPreparation: AutoCloseable? = null
    private var initialPreparing = false
    private var initialConfiguration: (() -> Unit)? = null

    @Volatile
    private var initialPreparation: AutoCloseable? = null

    @Volatile
    private var initialAttempt = 0L
    private var learningActivity: Long? = null

    private fun adoptEngine(ready: PreparedInputEngine) {
        val former = engine
        engine = ready.engine
        generation++
        resourcesReady = true
        ready.engine.call("enable_personal_versions")
        learningActivity?.let { ready.engine.call("learning_activity", "activity" to it) }
        personalStamp = ready.personalStamp
        lexiconStamp = ready.resourceStamp
        // The previous engine is closed only after the new one is installed, so `engine` never
        // refers to a closed instance.
        former?.close()
        // Any model built for the previous engine is abandoned, because preparePredictionModel
        // closes the pending preparation first.
        preparePredictionModel(ready.engine, ready.resourceStamp)
    }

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
                        // The resource is closed whether it was attached or discarded.
                        resource.close()
                    }
                }
                outcome.exceptionOrNull()?.let {
                    if (!dead && this.engine === engine) {
                        // A failure is reported only while the same engine is still current.
                        presentation.postNotice(epoch, "联想资源暂不可用，普通输入仍可使用")
                    }
                }
            }
    }

    private suspend fun awaitInitialEngine(session: Long): Engine {
        // Fast path: once resources are loaded, no wait is needed.
        if (resourcesReady) return checkNotNull(engine)
        val signal =
            initialSignal ?: throw IllegalStateException("资源准备尚未受理")
        val result =
            ownerLane.awaitReply<DependencySignal.Result>(ExecutionTrace.Dependency.ENGINE_READY) { reply ->
                signal.subscribe(
                    { !dead && epoch == session },
                    { reply.resumeWith(Result.success(it)) }
                )
            }
        // A change of session or shutdown during the wait counts as cancellation, not failure.
        if (dead || epoch != session || result == DependencySignal.Result.CANCELLED) {
            throw CancellationException()
        }
        if (result != DependencySignal.Result.READY) throw IllegalStateException("输入资源未就绪")
        return checkNotNull(engine)
    }

    private fun beginInitialEngine() {
        requireInputThread()
        if (dead || resourcesReady || initialPreparing) return
        // An editing engine is created at once so a snapshot can be shown before resources arrive;
        // the resources are loaded into this same engine later.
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
        // The signal is reused across restarts, so callers already waiting in awaitInitialEngine
        // keep waiting.
        val ready = initialSignal ?: ownerLane.dependencySignal(256).also { initialSignal = it }
        // Each attempt gets a new number, so a callback from an earlier attempt can recognise
        // itself as stale.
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
                    // A stale result's engine is closed so it is not leaked.
                    outcome.getOrNull()?.engine?.close()
                    return@prepare
                }
                // This is cleared before the restart check so that the call to beginInitialEngine
                // below is not rejected.
                initialPreparing = false
                initialPreparation = null
                val prepared = outcome.getOrNull()
                if (prepared == null) {
                    ready.fail()
                    initialSignal = null
                    initialEngineFailed(attempt)
                } else {
                    val target = initialInputConfiguration.get()
                    // A configuration mismatch counts only when a target is set; a change in
                    // either stamp always restarts preparation.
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
                        val ready2 = checkNotNull(engine)
                        // The prepared engine's resources are moved into the live engine, which
                        // keeps its state, and the prepared engine is then closed.
                        ready2.initializeResources(prepared.engine)
                        prepared.engine
                            .close()
                        ready2.call("enable_personal_versions")
                        resourcesReady = true
                        personalStamp = prepared.personalStamp
                        lexiconStamp =
                            prepared.resourceStamp
                        preparePredictionModel(ready2, prepared.resourceStamp)
                        val update = initialConfiguration
                        initialConfiguration = null
                        // A deferred configuration update publishes its own result, so the plain
                        // snapshot is published only when there is none.
                        if (update != null) update() else publishDisplay(engine!!.call("snapshot"), epoch)
                        presentation.resourceState(true, false, generation, attempt)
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

    private fun prepareEngineReload() {
        if (!resourcesReady) {
            beginInitialEngine()
            return
        }
        // Only one reload may be in flight or waiting to be adopted at a time.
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
                    // If the swap cannot happen yet, the engine stays in preparedEngine for a
                    // later call.
                    usePreparedEngine(epoch)
                }
                outcome.exceptionOrNull()?.let {
                    presentation.postNotice(epoch, "词库加载失败，继续使用当前词库")
                }
            }
    }

    private fun usePreparedEngine(expected: Long) {
        val prepared = preparedEngine ?: return
        // A lexicon that changed while the engine was being prepared makes it outdated, so
        // preparation starts over.
        if (prepared.resourceStamp != resources.stamp()) {
            prepared.engine.close()
            preparedEngine = null
            prepareEngineReload()
            return
        }
        // The prepared engine is kept until no composition is in progress.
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
        // The personal stamp is checked last, just before adoption, so a change made during
        // preparation is still caught.
        if (resources.personalStamp() != prepared.personalStamp) {
            prepared.engine.close()
            preparedEngine = null
            prepareEngineReload()
            return
        }
        adoptEngine(prepared)
        preparedEngine = null
        val value =
            (initialInputConfiguration.get() ?: resources.configuration())
                .apply(prepared.engine)
        publishDisplay(value, expected)
    }

    private fun savePersonal(e: Engine) {
        // The session is captured so the notice goes to the session that requested the save.
        val session = epoch
        val error = {
            presentation.postNotice(session, "个人词库未能保存，已有记录已保留")
        }
        try {
            val span = ExecutionTrace.begin(ExecutionTrace.Stage.PERSONAL_ACCEPT)
            personalStamp =
                try {
                    // A missing stamp throws here, and the error is reported through the same
                    // notice while the old stamp is kept.
                    resources.save(e, checkNotNull(personalStamp), error)
                } finally {
                    ExecutionTrace.end(span)
                }
        } catch (e1: Exception) {
            error()
        }
    }
}
