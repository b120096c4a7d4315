/*
 * Bundles an edit outcome with a nullable document, emoji and symbols.
 */
package st.clest.ime

internal data class RestoreHostResult(
    val outcome: EditOutcome,
    val document: AiDocument?,
    val emoji: List<String>?,
    val symbols: List<String>?,
)
