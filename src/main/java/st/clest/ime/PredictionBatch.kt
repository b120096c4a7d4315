/*
 * Holds predicted items together with the token, counters, anchor, context and personal stamp they
 * were produced for.
 */
package st.clest.ime

data class PredictionBatch(
    val token: Long,
    val epoch: Long,
    val session: Long,
    val revision: Long,
    val activation: Long,
    val anchor: EditorAnchor,
    val context: String,
    val items: List<String>,
    val personalStamp: String
)
