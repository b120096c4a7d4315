/*
 * Reads the learning entries from DoublePinyinSchemes.learning and turns each JSON object into a
 * Prompt, keeping array order and the order of each focus array.
 */
package st.clest.ime

import android.content.Context

object DoublePinyinLearning {
    data class Prompt(val text: String, val reading: String, val code: String, val focus: List<String>)
    const val PREFIX = "double_training."

    fun prompts(context: Context): List<Prompt> {
        val entries = DoublePinyinSchemes.learning(context)
        return buildList(entries.length()) {
            for (index in 0 until entries.length()) {
                val entry = entries.getJSONObject(index)
                // getString and getJSONArray throw when a field is missing, so one malformed entry
                // makes the whole call fail.
                add(
                    Prompt(
                        entry.getString("text"),
                        entry.getString("reading"),
                        entry.getString("code"),
                        entry.getJSONArray("focus").let { focusValues ->
                            List(focusValues.length()) { focusValues.getString(it) }
                        }
                    )
                )
            }
        }
    }
}
