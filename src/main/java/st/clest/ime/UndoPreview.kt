/*
 * Builds short descriptions of what an undo will change by comparing texts grapheme by grapheme.
 * change trims the common prefix and suffix and formats the differing middles through bounded.
 * composition and selected read input-state JSON, rebuild the current and undo texts with tones
 * written as superscripts, and pass them to change.
 */
package st.clest.ime

import android.icu.text.BreakIterator
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

data class UndoPreview(val removed: String, val restored: String) {
    /**
     * An empty side means a pure insertion or deletion, so only the other side is shown.
     */
    val description get() = when {
        removed.isEmpty() -> "恢复「$restored」"
        restored.isEmpty() -> "移除「$removed」"
        else -> "「$removed」 → 「$restored」"
    }

    companion object {
        private fun graphemes(text: String): List<String> {
            val iterator = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(text) }
            val result = mutableListOf<String>()
            var start = 0
            var end = iterator.next()
            while (end != BreakIterator.DONE) { result += text.substring(start, end); start = end; end = iterator.next() }
            return result
        }

        /**
         * Keeps up to 24 graphemes, otherwise the first and last 12 joined by an ellipsis; spaces
         * left after HintText.visible become the visible U+2420 symbol.
         */
        private fun bounded(parts: List<String>): String {
            val text = if (parts.size <= 24) parts.joinToString("")
            else "${parts.take(12).joinToString("")}…${parts.takeLast(12).joinToString("")}"
            return HintText.visible(text).replace(" ", "\u2420")
        }

        fun change(current: String, target: String): UndoPreview? {
            val a = graphemes(current); val b = graphemes(target)
            // For "abcd" to "axd" the prefix is 1 and the suffix 1, so "bc" is removed and "x"
            // restored; suffix matching stops before it reaches the prefix, and equal texts give
            // null.
            var prefix = 0; while (prefix < minOf(a.size, b.size) && a[prefix] == b[prefix]) prefix++
            var suffix = 0; while (suffix < minOf(a.size, b.size) - prefix && a[a.lastIndex - suffix] == b[b.lastIndex - suffix]) suffix++
            if (prefix == a.size && prefix == b.size) return null
            return UndoPreview(bounded(a.subList(prefix, a.size - suffix)), bounded(b.subList(prefix, b.size - suffix)))
        }

        private fun input(units: JSONArray?): String {
            return buildString {
                repeat(units?.length() ?: 0) {
                    val unit = units!!.getJSONObject(it)
                    // Tones 1 to 5 add a superscript digit, so letter "ma" with tone 3 becomes
                    // "ma³"; any other tone adds nothing.
                    append(unit.optString("letter")); append(unit.optInt("tone").takeIf { tone -> tone in 1..5 }?.let { tone -> arrayOf("", "¹", "²", "³", "⁴", "⁵")[tone] }.orEmpty())
                }
            }
        }

        private fun compositionText(state: JSONObject): String {
            val raw = state.optString("raw"); val units = state.optJSONArray("units"); val selected = state.optJSONArray("selected")
            // Selections are grouped by their "at" index and written before the raw character
            // there; index raw.length lets them land at the end, so raw "ab" with "X" at 1 gives
            // "aXb".
            val inserted = (0 until (selected?.length() ?: 0)).map { selected!!.getJSONObject(it) }.groupBy { it.optInt("at") }
            return buildString {
                for (index in 0..raw.length) {
                    inserted[index]?.forEach { append(it.optString("text")) }
                    if (index < raw.length) { append(raw[index]); append(units?.optJSONObject(index)?.optInt("tone")?.takeIf { it in 1..5 }?.let { arrayOf("", "¹", "²", "³", "⁴", "⁵")[it] }.orEmpty()) }
                }
            }
        }

        fun composition(state: JSONObject): UndoPreview? {
            val target = state.optJSONObject("undo_composition")?.let(::compositionText) ?: return null
            // If the texts match but the undo target is not empty, the whole target is shown as
            // restored.
            return change(compositionText(state), target) ?: target.takeIf(String::isNotEmpty)?.let { UndoPreview("", bounded(graphemes(it))) }
        }

        fun selected(state: JSONObject): UndoPreview? {
            val selected = state.optJSONArray("selected") ?: return null
            // Previews undoing the last selection, whose committed text turns back into its
            // spelled input.
            val last = selected.optJSONObject(selected.length() - 1) ?: return null; val committed = last.optString("text")
            return change(committed, input(last.optJSONArray("units")))
        }
    }
}
