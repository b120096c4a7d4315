/*
 * Reports a host commit's original anchor, its edit outcome and a sequence number.
 */
package st.clest.ime

internal data class CommitHostResult(
    val original: EditorAnchor?,
    val outcome: EditOutcome,
    val sequence: Long,
)
