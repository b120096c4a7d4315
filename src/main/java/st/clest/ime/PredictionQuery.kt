/*
 * Inputs for one prediction request: a token, state counters, the editor anchor and the context
 * text.
 */
package st.clest.ime

data class PredictionQuery(
    val token: Long,
    val epoch: Long,
    val session: Long,
    val revision: Long,
    val activation: Long,
    val anchor: EditorAnchor,
    val context: String
)
