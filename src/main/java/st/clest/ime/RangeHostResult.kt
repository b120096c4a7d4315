/*
 * Carries an AI write result with its source document, range and optional anchor.
 */
package st.clest.ime

data class RangeHostResult(
    val origin: AiDocument,
    val range: AiTextRange,
    val result: AiWriteResult,
    val anchor: EditorAnchor?,
)
