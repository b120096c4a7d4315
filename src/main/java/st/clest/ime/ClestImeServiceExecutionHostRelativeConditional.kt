/*
 * Forwards a conditional replacement against the expected anchor to replaceHost, using undoKind as
 * both undo and operation kind, with result and clearPending as its commit and cancel callbacks,
 * then publishes the outcome.
 */
package st.clest.ime

internal suspend fun ClestImeService.executionHostRelativeConditional(
    published: suspend (EditOutcome) -> Unit,
    epoch: Long,
    expected: EditorAnchor,
    text: String,
    deleteBefore: String,
    replacement: InputEditKind,
    record: Boolean,
    undoKind: String,
    result: (EditOutcome) -> Unit,
    clearPending: () -> Unit,
) {
    val outcome = replaceHost(
        epoch,
        expected,
        text,
        deleteBefore,
        replacement,
        record,
        undoKind = undoKind,
        operationKind = undoKind,
        commit = result,
        cancelled = clearPending,
    )
    published(outcome)
}
