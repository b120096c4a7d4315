/*
 * Previews what deleting count characters would remove from the composition in the engine state
 * JSON, walking selected segments back from the cursor to collect removed lexicon text and
 * per-segment source ranges; the preview is usable only while its revision matches the state.
 */
package st.clest.ime

import org.json.JSONObject

internal object CompositionDeletion {
    fun available(state: JSONObject): Int = compositionDeletionAvailable(state)

    fun preview(state: JSONObject, count: Int, revision: Long): KeyboardView.DeletePreview {
        val cursor = state.optInt("cursor").coerceIn(0, state.optString("raw").length)
        var remaining = count.coerceIn(0, available(state))
        var raw = cursor
        var lexicon = ""
        val source = mutableMapOf<Int, IntRange>()
        val selected = state.optJSONArray("selected")
        // Walk selected segments from the last one back, first consuming raw input, then committed text
        for (index in (selected?.length() ?: 0) - 1 downTo 0) {
            val item = selected!!.getJSONObject(index)
            val start = item.optInt("at")
            val endRaw = start
            // Segments starting past the cursor, or at it while a selection exists, are skipped.
            if (
                endRaw > cursor ||
                endRaw == cursor && state.optJSONObject("selection") != null
            ) continue
            minOf(remaining, raw - endRaw).also {
                raw -= it
                remaining -= it
            }
            if (remaining == 0) break
            val boundaries = item.optJSONArray("boundaries") ?: continue
            val lexiconDelete = minOf(remaining, boundaries.length())
            val keep = boundaries.length() - lexiconDelete
            // Example: cursor 5, segment at 2, count 4 removes 3 raw characters, then 1 boundary;
            // with two boundaries, keep is 1 and keepEnd is the first boundary's text_end.
            val keepEnd = if (keep == 0) 0 else
                boundaries.getJSONObject(keep - 1).getInt("text_end")
            val text = item.getString("text")
            source[index] = keepEnd until text.length
            lexicon = text.substring(keepEnd) + lexicon
            remaining -= lexiconDelete
            if (remaining == 0) break
        }
        return KeyboardView.DeletePreview(
            selectedText = lexicon,
            compositionStart = raw - remaining,
            compositionEnd = cursor,
            available = revision == state.optLong("revision"),
            selectedRanges = source,
        )
    }
}
