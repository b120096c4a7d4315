/*
 * Text shown for what the AI command will act on: scope label, character count, excerpt.
 */
package st.clest.ime

data class AiTargetPreview(
    val scope: String,
    val count: Int,
    val excerpt: String,
) {
    val label get() = aiScopeLabel(scope)
    val description get() = "$label · $count 字\n$excerpt"
}
