package st.clest.ime

import java.util.concurrent.ScheduledThreadPoolExecutor
import org.json.JSONObject
import st.clest.interaction.ReadEffect

internal class InputExecution(
    private val resources: InputResources
) {
    private lateinit var predictionEffect: ReadEffect<PredictionWork, Unit>

    internal lateinit var presentation: InputPresentationPort

    private lateinit var worker: ScheduledThreadPoolExecutor

    @Volatile private var engine: Engine? = null

    private var pendingPrediction: PredictionQuery? = null

    private var predictionRunning = false

    @Volatile private var personalStamp: String? = null

    /**
     * Epoch, token and activation must all still match, or the query is stale.
     */
    private fun predictionCurrent(query: PredictionQuery): Boolean =
        !dead && visible && !sensitive &&
            query.epoch == epoch && query.token == presentation.predictionSequence &&
            query.activation == presentation.predictionActivation

    fun queryPredictions(query: PredictionQuery) {
        worker.execute {
            requireInputThread()
            // Only the newest query is kept; a query still waiting when another arrives is
            // replaced, not run.
            pendingPrediction = query
            startPrediction()
        }
    }

    // Runs one prediction at a time, on a snapshot fork, for the latest query that still matches the editor.
    private fun startPrediction() {
        requireInputThread()
        // While a prediction runs, the query stays pending for a later call.
        if (predictionRunning) return
        val query = pendingPrediction ?: return
        // The query is taken before the checks, so a stale one is dropped rather than retried.
        pendingPrediction = null
        if (!predictionCurrent(query)) return
        val owner = engine ?: return
        val stamp = personalStamp ?: return
        // A personal stamp that changed since it was cached drops the query.
        if (resources.personalStamp() != stamp) return
        // The engine must still be on the query's session and revision, with no composition open.
        if (owner.readEditState().let { it.session != query.session || it.revision != query.revision || it.hasComposition }) return
        val fork = runCatching { owner.forkSnapshot() }.getOrNull() ?: return
        predictionRunning = true
        // A rejected submit leaves no task to own the fork, so the flag is cleared and the fork
        // closed here.
        if (!predictionEffect.submit(PredictionWork(query, owner, fork, stamp))) {
            predictionRunning = false
            fork.close()
        }
    }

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

    private data class LearningWork(
        val request: PersonalRequest,
        val fork: Engine,
        val observation: ExecutionTrace.Operation? = ExecutionTrace.current()
    )

    internal data class DecodeRequest(
        val owner: Engine,
        val epoch: Long,
        val revision: Long,
        val started: Long,
        val continueCandidates: Boolean,
        val stage: String
    )

    private class CandidatesUnavailable : InputDependencyUnavailable()

    private data class DecodeWork(
        val request: DecodeRequest,
        val fork: Engine
    )

    private data class CandidateBarrier(
        val owner: Engine,
        val epoch: Long,
        val revision: Long,
        val reply: (Result<JSONObject>) -> Unit
    )

    internal data class LearningProjection(
        val epoch: Long,
        val previous: Long,
        val updated: JSONObject,
        val after: EditorAnchor
    )
}
