/*
 * Records an edit's result: verification flag, resulting anchor, reason, attempt flag.
 */
package st.clest.ime

data class EditOutcome(
    val verified: Boolean,
    val after: EditorAnchor?,
    val reason: String = "",
    val attempted: Boolean = false,
)
