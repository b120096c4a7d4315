/*
 * Applies the captured double pinyin hints and marks the AI session ready for the captured epoch.
 */
package st.clest.ime

import org.json.JSONObject

internal class OnStartInputViewHints(
    private val hintGeneration: String,
    private val service: ClestImeService,
    private val hintScheme: JSONObject,
    private val learningKey: Boolean,
    private val currentEpoch: Long,
) {
    suspend operator fun invoke() {
        // If the plugin version has changed since the values were captured, both steps are skipped
        // together.
        if (hintGeneration == service.inputPluginVersion()) {
            service.applyDoublePinyinHints(hintScheme, learningKey)
            service.markAiSessionReady(currentEpoch)
        }
    }
}
