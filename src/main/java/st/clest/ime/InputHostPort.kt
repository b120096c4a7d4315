/*
 * The interface through which InputExecution reaches the host editor: live session state, whether
 * the document is readable or being recorded, and suspend operations for composition updates,
 * commits, relative or conditional edits, range and selection deletes, undo restore and anchor
 * reads. Results carry verified, attempted, reason and after, which callers use to record undo or
 * post notices.
 */
package st.clest.ime

internal interface InputHostPort {
    val state: InputSessionState
    val readable: Boolean
    val recording: Boolean

    suspend fun updateComposition(
        epoch: Long,
        text: String,
        finish: Boolean,
        expected: EditorAnchor?,
    ): EditOutcome

    /**
     * InputExecution acknowledges the engine from accepted, or else from published or after the
     * call returns, and may free its receipt from queued.
     */
    suspend fun commit(
        request: CommitHostRequest,
        prepared: (EditorAnchor?, RelativeBinding?) -> Unit,
        accepted: (EditOutcome) -> Unit,
        queued: () -> Unit,
        published: suspend (CommitHostResult) -> Unit,
    ): CommitHostResult

    suspend fun relativeConditional(
        epoch: Long,
        expected: EditorAnchor,
        text: String,
        deleteBefore: String?,
        kind: InputEditKind,
        record: Boolean,
        source: String,
        accepted: ((EditOutcome) -> Unit)? = null,
        queued: (() -> Unit)? = null,
        published: suspend (EditOutcome) -> Unit,
    )

    suspend fun relative(
        epoch: Long,
        text: String?,
        series: RelativeWrites?,
        binding: RelativeBinding?,
        permit: RelativePermit?,
        record: Boolean,
        source: String?,
        allowed: () -> Boolean,
        accepted: (HostEdit) -> Unit,
        published: suspend (HostEdit) -> Unit,
    )

    /**
     * A null result makes InputExecution stop without further action.
     */
    suspend fun range(
        epoch: Long,
        target: HostRangeOperation,
        shortcut: ShortcutCondition? = null,
    ): RangeHostResult?

    suspend fun selection(
        epoch: Long,
        expected: AiDocument,
        text: String,
        learningProof: Boolean,
    ): SelectionHostResult?

    suspend fun restore(
        epoch: Long,
        edit: HostUndo,
    ): RestoreHostResult

    /**
     * Read before composition edits, so undo can return the editor to this position.
     */
    suspend fun readAnchor(epoch: Long): EditorAnchor?

    suspend fun editorAction(epoch: Long, action: Int)
}
