/*
 * Pairs an edit outcome and nullable document with a before anchor.
 */
package st.clest.ime

internal data class SelectionHostResult(
    val before: EditorAnchor?,
    val outcome: EditOutcome,
    val document: AiDocument?,
)
