/*
 * Shows the worker's acknowledgement only when the commit was verified and produced an
 * after-state, and runs the commit display once that display finishes.
 */
package st.clest.ime

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun commitOnWorkerAcknowledged(
    result: CommitHostResult,
    acknowledgement: Ref.ObjectRef<JSONObject?>,
    execution: InputExecution,
    id: Long,
    projected: Ref.BooleanRef,
    prediction: EditIntent.Prediction,
    partial: Boolean,
    candidate: String,
    suffix: String,
    onVerified: suspend () -> Unit,
    started: Long,
    text: String
) {
    // A null acknowledgement, an unverified outcome or a missing after-state skips the display and
    // leaves projected unchanged.
    acknowledgement.element?.takeIf { result.outcome.verified && result.outcome.after != null }
        ?.let { presented ->
            execution.presentation.display(
                presented, id,
                after = {
                    commitOnWorkerDisplay(
                        result,
                        prediction,
                        partial,
                        candidate,
                        suffix,
                        execution,
                        id,
                        onVerified,
                        started,
                        text
                    )
                })
            // Set once display is requested, so the caller knows the acknowledgement was
            // projected.
            projected.element = true
        }
}
