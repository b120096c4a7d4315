/*
 * Bundles an edit's inserted and replaced text with optional history and document snapshots;
 * compositionRevision defaults to engineRevision, and session to the anchor's epoch, or -1 without
 * one.
 */
package st.clest.ime

data class HostUndo(
    val after: EditorAnchor?,
    val inserted: String,
    val replaced: String,
    val engineRevision: Long?,
    val emojiHistoryBefore: List<String>? = null,
    val symbolHistoryBefore: List<String>? = null,
    val compositionRevision: Long? = engineRevision,
    val localOnly: Boolean = false,
    val documentAfter: AiDocument? = null,
    val session: Long = after?.epoch ?: -1L,
    val personalInverse: Long? = null,
)
