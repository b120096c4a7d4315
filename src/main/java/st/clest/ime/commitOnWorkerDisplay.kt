/*
 * Unpacks a commit host result into its original, outcome and sequence, and passes them with the
 * prediction context to the shared commit display.
 */
package st.clest.ime

internal suspend fun commitOnWorkerDisplay(
    result: CommitHostResult,
    prediction: EditIntent.Prediction?,
    partial: Boolean,
    candidate: String?,
    suffix: String,
    execution: InputExecution,
    id: Long,
    onVerified: suspend () -> Unit,
    started: Long,
    text: String
) {
    InputExecution.displayCommit(
        prediction,
        partial,
        candidate,
        suffix,
        execution,
        id,
        onVerified,
        started,
        text,
        result.original,
        result.outcome,
        result.sequence
    )
}
