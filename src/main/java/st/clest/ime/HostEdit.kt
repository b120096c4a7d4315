/*
 * Holds an edit's prior anchor, which may be null, its removed text and its outcome.
 */
package st.clest.ime

data class HostEdit(
    val before: EditorAnchor?,
    val removed: String,
    val result: EditOutcome,
)
