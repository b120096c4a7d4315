/*
 * Sets up and runs the input engine for an input method service. It owns a command worker, a
 * 200-entry undo history and the first-engine startup. beginInitialEngine initializes the bridge
 * and builds an Engine. On the main thread it then either hands the engine back through engineHost
 * when dead() is true, or installs it and marks resources ready. awaitInitialEngine reads the
 * flags, session and deferred that beginInitialEngine sets, so callers can wait for the same
 * startup attempt.
 */
package st.clest.ime

import android.inputmethodservice.InputMethodService
import android.os.Looper
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class InputExecution(
    private val ime: InputMethodService,
    private val engineHost: EngineHostState,
    private val interactionState: InteractionState,
    private val dead: () -> Boolean,
    private val sensitive: () -> Boolean,
    private val resolvePorts: ()->InputLegacyHost.Ports,
    private val onDaemonDetachedAfterPipes: (Engine) -> Unit,
    private val onBlocked: () -> Unit,
    private val dual: JniBridge,
) {
    private val dictionaryWork = DictionaryWork()
    private data class StoppedWrites(val session: Long, val through: Long)

    class Submission(val intent: EditIntent, val port: RelativeBinding?) {
    }
    /**
     * The worker counts as visible whenever dead() or sensitive() is true. The hidden callback
     * clears the composition and the named-slot delete lane flag, then redraws. Interrupts go to
     * interruptWorker, which ignores the session and interrupts whichever engine is current.
     */
    private val commands = CommandExecutor(
        name = "clestime-command",
        timeoutMs = EditContract.worker_timeout_ms,
        visible = { dead() || sensitive() },
        hidden = {
            ui.deleteActiveScope(epoch, false)
            resolvePorts().composition.clear()
            namedSlotDeleteKeyLane = false
            refreshInlineSpace()
            showSnapshot()
            notifyStateChanged()
        },
        step = { input, scope -> stepCommand(input, scope) },
        interrupt = ::interruptWorker,
    )
    private val history = CommandHistory<HostUndo>(200)
    /**
     * undo, worker and sequence are only aliases, so calls through any of them reach the same
     * history or executor.
     */
    private val undo = history
    private val worker = commands

    private val sequence = commands
    class Inserted(val snapshot: CandidateSnapshot,val text: String,
    )

    private val inserted = AtomicReference<Inserted?>(null)
    /**
     * check throws IllegalStateException when called from any thread other than the main looper's.
     */
    private fun requireInputThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "input thread" }
    }

    private fun nextId() = sequence.nextId()
    private var initialEngine = CompletableDeferred<Engine>()
    /**
     * Captured from epoch at construction and replaced on each startup attempt; awaitInitialEngine
     * compares callers' sessions against it.
     */
    private var initialEngineSession = epoch
    private var initialConfiguration: (() -> Unit)? = null
    @Volatile private var resourcesReady = false
    private var initialPreparing = false
    internal val inputResourcesReady get() = resourcesReady
    @Volatile private var engine: Engine? = null
    private var failedResources: StoppedWrites? = null

    /**
     * Acts only when the recorded failure belongs to the given session. Clearing the record
     * afterwards makes a second call for that session do nothing.
     */
    private fun abandonFailedResources(session: Long) {
        val failed = failedResources ?: return
        if (failed.session != session) return
        commands.abandonThrough(failed.through)
        failedResources = null
    }
    @Volatile private var undoCommittedWord: String? = null
    @Volatile private var timer: Job? = null

    /**
     * False while no engine is installed, not only when the engine reports an existing install.
     */
    val isFirstRun: Boolean
        get() = engine?.isFreshInstall == true

    /** The imported dictionary name recognized by the engine, if any. */
    val shippedDictName: String
        get() = engine?.shippedDictName ?: ""

    @Volatile private var lib: InputLibraryState? = null
private suspend fun beginInitialEngine() {
        // The check throws while an earlier attempt is still running; both catch blocks reset the
        // flag, so a failed attempt can be retried.
        check(!initialPreparing) { "首次资源已在准备" }
        val requestedEpoch = epoch
        initialEngine = CompletableDeferred()
        initialEngineSession = requestedEpoch
        initialPreparing = true
        resourcesReady = false
        withContext(Dispatchers.Main) {
            currentSession()
            if (dead()) {
                resolvePorts().composition.clear()
                refreshInlineSpace()
                ui.setBusy(BusyIndicator.None)
                showSnapshot()
            } else {
                showBusy(BusyIndicator.Startup(), requestedEpoch)
            }
        }
        try {
            dual.init()
            awaitCandidateInitialization(dual)
            val prepared = Engine(dual)
            savePersonal(prepared)
            prepared.refreshLibraryState()
            // The result is null when dead() turns true during preparation. Then the engine is
            // never installed and no pending configuration runs, yet the deferred still completes
            // with the prepared engine.
            val configuration =
                withContext(Dispatchers.Main) {
                    currentSession()
                    if (dead()) {
                        engineHost.detachKeep(prepared)
                        onDaemonDetachedAfterPipes(prepared)
                        return@withContext null
                    }
                    engine = prepared
                    refreshInputLibraryState(prepared)
                    resourcesReady = true
                    ui.setBusy(BusyIndicator.None)
                    notifyStateChanged()
                    showHealth()
                    showSnapshot()
                    initialConfiguration
                }
            configuration?.invoke()
            initialConfiguration = null
            initialPreparing = false
            initialEngine.complete(prepared)
        } catch (error: CancellationException) {
            initialPreparing = false
            initialEngine.cancel(error)
            throw error
        } catch (error: Exception) {
            initialPreparing = false
            initialEngine.completeExceptionally(error)
            throw error
        }
    }
    private fun interruptWorker(session: Long) {
        engine?.interrupt()
    }
    /**
     * If preparation began for session 3, a caller passing session 4 gets CancellationException at
     * once instead of waiting. Once resources are ready, a null engine throws instead.
     */
    private suspend fun awaitInitialEngine(session: Long): Engine {
        if (resourcesReady) return engine ?: throw IllegalStateException("编辑状态尚未就绪")
        if (!initialPreparing || initialEngineSession != session) throw CancellationException()
        return initialEngine.await()
    }
}
