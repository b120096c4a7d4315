package st.clest.ime

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import st.clest.interaction.InteractionOwner

class InputExecution(
    internal val hostPort: InputHostPort,
    internal val presentation: InputPresentationPort
) {
    @Volatile
    private var engine: Engine? = null

    // Takes a snapshot, prepares the composition or prediction, sends the commit to the host,
    // acknowledges the result, and publishes or clears the preview.
    private suspend fun commitOnWorker(
        e: Engine,
        id: Long,
        expectedRevision: Long,
        expected: EditorAnchor,
        candidate: String,
        suffix: String,
        onVerified: suspend () -> Unit,
        allowed: () -> Boolean,
        started: Long,
        reading: String,
        receipt: InteractionOwner.Receipt,
        port: RelativeBinding,
        prediction: EditIntent.Prediction?,
        publicationDependent: Boolean
    ) {
        // Returns before the snapshot, so a disallowed commit makes no engine calls and leaves no
        // ticket to reject.
        if (!allowed()) {
            return
        }
        val historyEdit = ExecutionTrace.begin(ExecutionTrace.Stage.COMMIT_SNAPSHOT)
        val historySnapshot = try {
            val snapshotStarted = SystemClock.elapsedRealtimeNanos()
            try {
                // The snapshot is kept so that a commit the host attempted but could not verify
                // can still be saved as a draft below.
                e.call("page", "revision" to expectedRevision, "offset" to 0, "limit" to 0)
            } finally {
                InteractionMetrics.elapsed("commit_snapshot", snapshotStarted)
            }
        } finally {
            ExecutionTrace.end(historyEdit)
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
        val partial = prepared.optBoolean("partial")
        // A partial commit must carry no suffix, because the suffix would be appended to text that
        // is not final.
        check(!partial || suffix.isEmpty())
        val inserted = prepared.getString("text") + suffix
        // These are Refs so the host callbacks can replace the anchor and binding; acknowledgement
        // and queuing then use the latest binding.
        val preparedPort = Ref.ObjectRef<RelativeBinding>()
        preparedPort.element = port
        val relativeWrites = Ref.ObjectRef<RelativeWrites>()
        try {
            val acknowledgement = Ref.ObjectRef<JSONObject>()
            val originalForHistory = Ref.ObjectRef<EditorAnchor>()
            originalForHistory.element = expected
            // Guards a single acknowledgement, whether it comes from the host callback or from the
            // fallback after the host returns.
            val ackAttempted = Ref.BooleanRef()
            val published = Ref.BooleanRef()
            val hostResult = try {
                val hostStart = SystemClock.elapsedRealtimeNanos()
                try {
                    val localCommit = prepared.optBoolean("local_only")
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
                            commitOnWorkerAcknowledge(ackAttempted, partial, acknowledgement, inserted, originalForHistory, id, prediction, e, prepared, preparedPort, relativeWrites, outcome)
                        },
                        { commitOnWorkerQueued(relativeWrites, publicationDependent, receipt, preparedPort) },
                        { outcome ->
                            published.element = true
                            // The acknowledge callback must run before this one, or checkNotNull
                            // throws.
                            publish(checkNotNull(acknowledgement.element), id, clearBeforeRender = partial && outcome.verified) {
                                if (outcome.verified) onVerified()
                            }
                        }
                    )
                } finally {
                    InteractionMetrics.elapsed("commit_host", hostStart)
                }
            } catch (error: Exception) {
                // Rejects the prepared ticket when the host commit fails before it was acknowledged.
                if (!ackAttempted.element && engine === e && epoch == id) {
                    // runCatching keeps a failed rejection from hiding the original error rethrown
                    // below.
                    runCatching { e.call("ack", "token" to prepared.getLong("token"), "success" to false, "learn" to false) }
                }
                throw error
            }
            val outcome = hostResult.outcome
            if (!ackAttempted.element) {
                commitOnWorkerAcknowledge(ackAttempted, partial, acknowledgement, inserted, originalForHistory, id, prediction, e, prepared, preparedPort, relativeWrites, outcome)
            }
            var result = checkNotNull(acknowledgement.element)
            // When an attempted write is not verified, the engine state and preview are cleared;
            // the units are kept as a draft unless the input is sensitive.
            if (outcome.attempted && !outcome.verified) {
                if (!sensitive) rememberDraft(historySnapshot.optJSONArray("all_units") ?: historySnapshot.getJSONArray("units"))
                result = e.event("clear")
                presentation.clearPreview(id)
            }
            val visible = partial && hostResult.outcome.verified
            InteractionMetrics.elapsed("commit_ready", started)
            // Already published from the host's write callback.
            if (!published.element) {
                publish(result, id, clearBeforeRender = visible) {
                    if (hostResult.outcome.verified) onVerified()
                }
            }
            if (result.optBoolean("decoding")) {
                requestCandidateDecode(e, id, result, started, visible, "commit_decode")
            }
        } finally {
            // Runs even when the commit throws, so relative writes that were queued are always
            // released.
            relativeWrites.element?.let(::releaseRelative)
        }
    }
}
