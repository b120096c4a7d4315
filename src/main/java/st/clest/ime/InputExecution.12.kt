package st.clest.ime

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import st.clest.interaction.InteractionOwner

class InputExecution(
    private val hostPort: InputHostPort,
    private val presentation: InputPresentationPort,
) {
    private var learningActivity: Long? = null

    companion object {
        private suspend fun displayCommit(
            prediction: EditIntent.Prediction?,
            sensitive: Boolean,
            proof: String?,
            text: String,
            ports: InputExecution,
            id: Long,
            failureKey: suspend () -> Unit,
            submittedAt: Long,
            imePackage: String?,
            expectedTarget: EditorAnchor?,
            edit: EditOutcome,
            startedAt: Long,
        ) {
            if (edit.verified && edit.after != null) {
                // An empty commit carrying a proof keeps the prediction context after success.
                // Failed edits always clear it.
                if (prediction == null && !sensitive && (proof == null || text.isNotEmpty())) {
                    ports.presentation.emit(id, InputUiEvent.ClearPredictionContext)
                }
                failureKey()
            } else {
                ports.presentation.emit(id, InputUiEvent.ClearPredictionContext)
                // Prediction edits that never reached the host fail without a notice.
                if (prediction == null || edit.attempted) ports.notice(id, edit.reason)
            }
            InteractionMetrics.elapsed("commit_publish", submittedAt)
            // A submittedAt of zero or less means there is no start time to report.
            if (submittedAt > 0L) {
                ports.presentation.emit(id, InputUiEvent.CommitStarted(submittedAt))
            }
            // A plain commit follows up with predictions only when it was an empty proof commit
            // started at the current prediction sequence.
            val matchesCommittedPrediction =
                if (prediction == null) {
                    proof != null && text.isEmpty() && startedAt == ports.predictionSequence
                } else {
                    prediction.selection == ports.predictionSequence
                }
            if (!sensitive && matchesCommittedPrediction && edit.verified && edit.after != null) {
                ports.presentation.predictAfterCommit(id, expectedTarget, checkNotNull(edit.after), imePackage)
            }
        }

        private fun acknowledge(
            ports: InputExecution,
            closed: Ref.BooleanRef,
            composingCommit: Boolean,
            ack: Ref.ObjectRef<JSONObject>,
            before: String?,
            finalTarget: Ref.ObjectRef<EditorAnchor>,
            id: Long,
            prediction: EditIntent.Prediction?,
            engine: Engine,
            c: JSONObject,
            storedRelativeTarget: Ref.ObjectRef<RelativeBinding>,
            relativeWrites: Ref.ObjectRef<RelativeWrites>,
            edit: EditOutcome,
        ) {
            ports.requireInputThread()
            // A commit is acknowledged only once.
            check(!closed.element)
            // Marking the commit closed right after the check makes any second acknowledgement of
            // the same commit throw instead of sending a duplicate ack.
            closed.element = true
            val committed = edit.after
            ExecutionTrace.mark(
                ExecutionTrace.Event.HOST_RESULT,
                verified = if (edit.verified) 1L else 0L,
                attempted = if (edit.attempted) 1L else 0L,
            )
            // A verified composing commit is acknowledged as deferred, so the engine does not
            // treat composing text as final yet.
            val acknowledgement =
                if (composingCommit && edit.verified) "ack_deferred" else "ack"
            val ackSpan = ExecutionTrace.begin(ExecutionTrace.Stage.COMMIT_ACK)
            val response =
                try {
                    val ackStarted = SystemClock.elapsedRealtimeNanos()
                    try {
                        // The nested finally blocks record the ack timing and close the trace span
                        // even when the engine call throws.
                        engine.call(
                            acknowledgement,
                            "token" to c.getLong("token"),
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
            // Undo history is built only for a verified, non-composing commit with known committed
            // text. Every other case records null.
            val prior =
                if (!composingCommit && edit.verified && committed != null) {
                    HostUndo(
                        committedText = committed,
                        text = before,
                        selected = finalTarget.element?.selected.orEmpty(),
                        revision = response.getLong("revision"),
                    )
                } else {
                    null
                }
            ports.recordHistory(prior, id)
            ExecutionTrace.mark(ExecutionTrace.Event.COMMIT_CONFIRMED)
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
                // A response without learning_activity keeps the previous value.
                if (response.has("learning_activity")) {
                    ports.learningActivity = response.getLong("learning_activity")
                }
                // A missing receipt reads as -1, which leaves no learning write.
                val receipt = response.optLong("learning_receipt", -1L)
                ports.setLearningWrite(
                    if (
                        receipt >= 0L &&
                        ports.personalStamp != null &&
                        id == ports.epoch &&
                        ports.visible &&
                        !ports.dead
                    ) {
                        LearningFeedback(
                            receipt = receipt,
                            session = response.getLong("session"),
                            personalRevision = response.getLong("personal_revision"),
                            personalStamp = ports.personalStamp!!,
                            text = c.getString("text"),
                            appTextSize = c.getString("text").length,
                            committedText = committed,
                            expiresAt =
                                android.os.SystemClock.elapsedRealtimeNanos() + 30_000_000_000L,
                        )
                    } else {
                        null
                    },
                )
                response.optString("learning_warning").takeIf { it.isNotEmpty() }?.let {
                    ports.presentation.postNotice(id, it)
                }
            } else if (!composingCommit) {
                ports.setLearningWrite(null)
            }
            val relativeMutation = storedRelativeTarget.element
            // Relative writes are retained only for a direct, still-current binding with no host
            // composition and a readable host that is not recording.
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
                relativeWrites.element = ports.retainRelative(id, relativeMutation)
            }
        }

        private fun queued(
            ports: InputExecution,
            retainedWrites: Ref.ObjectRef<RelativeWrites>,
            composingCommit: Boolean,
            owner: InteractionOwner.Receipt,
            storedRelativeTarget: Ref.ObjectRef<RelativeBinding>,
        ) {
            ports.requireInputThread()
            val writes = retainedWrites.element ?: return
            // The owner completes early only when retained writes run as a still-running pipeline
            // for a current binding. Otherwise it stays open.
            if (composingCommit || !owner.current()) return
            val mutation = storedRelativeTarget.element
            if (mutation == null || !mutation.current() || !writes.pipeline || writes.stopped) return
            owner.allowIndependent()
            owner.executionCompleted()
        }

        private fun assignTargets(
            finalTarget: Ref.ObjectRef<EditorAnchor>,
            storedRelativeTarget: Ref.ObjectRef<RelativeBinding>,
            target: EditorAnchor?,
            relative: RelativeBinding?,
        ) {
            finalTarget.element = target
            storedRelativeTarget.element = relative
        }
    }

    @Volatile
    private var personalStamp: String? = null
}
