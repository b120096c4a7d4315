/*
 * Extends HostAccess with editing calls: reading anchors, checked edits against an expected
 * anchor, composition updates, editor actions, delete, range and action gestures, and range
 * matching. Most calls suspend and take a session number; bind, prepareRelative, trackEdit,
 * invalidate and close do not, while generation and awaitingEditReceipt expose state as read-only
 * properties.
 */
package st.clest.ime

/** Binds one host field. */
internal interface HostAdapter : HostAccess {
    val readable: Boolean

    suspend fun readAnchor(session: Long, detach: Boolean = false): EditorAnchor?

    suspend fun selectAll(session: Long): EditOutcome
    suspend fun performEditorAction(session: Long, action: Int)

    /**
     * Returns a nullable HostEdit paired with a Boolean; executed receives a HostEdit and queued
     * takes nothing, both defaulting to null, while deleteBefore defaults to an empty string
     * rather than null.
     */
    suspend fun executeEdit(
        permit: RelativePermit?,
        session: Long,
        expected: EditorAnchor?,
        text: String?,
        deleteBefore: String? = "",
        series: RelativeWrites? = null,
        draft: DraftVerification? = null,
        executed: ((HostEdit) -> Unit)? = null,
        queued: (() -> Unit)? = null,
    ): Pair<HostEdit?, Boolean>

    val awaitingEditReceipt: Boolean
    suspend fun beginRangeGesture(session: Long, selecting: Boolean, words: Boolean = false): BoundRangeGesture?

    suspend fun beginDeleteGesture(session: Long): BoundDeleteGesture?

    suspend fun beginActionGesture(
        session: Long,
        binding: ShortcutAction.Binding,
        copy: (String) -> Unit,
    ): BoundActionGesture?

    suspend fun updateComposition(
        session: Long,
        existing: HostComposition?,
        origin: EditorAnchor?,
        text: String,
        finish: Boolean,
    ): EditOutcome

    suspend fun commitUnverified(session: Long, text: String)

    /**
     * The nullable Boolean gives callers three outcomes, and maxText defaults to 16 * 1024 =
     * 16384.
     */
    suspend fun matchesRange(
        session: Long,
        anchor: EditorAnchor,
        start: Int,
        end: Int,
        expectedText: String,
        maxText: Int = 16 * 1024,
    ): Boolean?

    fun bind(field: String)

    fun prepareRelative(session: Long, settled: (EditorAnchor?) -> Unit): RelativeBinding?

    fun trackEdit(session: Long): AutoCloseable
    val generation: Long
    fun invalidate()
    fun close()
}
