package st.clest.ime

import android.graphics.Paint
import org.json.JSONObject

/**
 * Lays out the composition line left to right in px: the chosen items of snapshot.selected, each
 * before the raw index it sits at, and the syllables of raw still being edited. Syllables come from
 * snapshot.segments ([{"start","end"}]); without them the raw letters between chosen items form
 * one unit. Unselected text carries the tone marks ¹²³⁴⁵ of snapshot.units.
 */
class CompositionLine(private val density: Float = 1f) {
    /**
     * start and end are raw indices (a chosen item has start = end = its at); selectedIndex is the
     * item's index in snapshot.selected, or -1 for pinyin still being edited.
     */
    data class Unit(val start: Int, val end: Int, val left: Float, val right: Float, val text: String, val selectedIndex: Int)

    var units: List<Unit> = emptyList(); private set
    var extent = 0f; private set

    /**
     * The paint must already carry the text size and typeface the line is drawn with. Chosen
     * items are padded 7dp on each side and syllables 5dp, matching the insets they are drawn at.
     */
    fun arrange(snapshot: JSONObject, paint: Paint) {
        val raw = snapshot.optString("raw")
        val tones = snapshot.optJSONArray("units")
        val selected = snapshot.optJSONArray("selected")
        val chosen = (0 until (selected?.length() ?: 0)).map { it to selected!!.getJSONObject(it) }
            .sortedBy { it.second.optInt("at").coerceIn(0, raw.length) }
        val cuts = chosen.map { it.second.optInt("at").coerceIn(0, raw.length) }.toSortedSet()
        val segments = snapshot.optJSONArray("segments")
        val spans = if (segments != null && segments.length() > 0) {
            (0 until segments.length()).map { segments.getJSONObject(it).let { s -> s.optInt("start") to s.optInt("end") } }
        } else {
            listOf(0 to raw.length)
        }.flatMap { (start, end) ->
            // A chosen item inside a syllable splits it, so the item can be drawn where it sits.
            val bounds = listOf(start) + cuts.filter { it in start + 1 until end } + listOf(end)
            bounds.zipWithNext()
        }.filter { (start, end) -> start in 0 until end && end <= raw.length }
        val result = mutableListOf<Unit>()
        var x = 0f
        var next = 0
        fun place(start: Int, end: Int, text: String, index: Int) {
            val inset = (if (index >= 0) 7f else 5f) * density
            val width = paint.measureText(text) + inset * 2f
            result += Unit(start, end, x, x + width, text, index)
            x += width
        }
        fun chosenUpTo(position: Int) {
            while (next < chosen.size && chosen[next].second.optInt("at").coerceIn(0, raw.length) <= position) {
                val (index, item) = chosen[next++]
                val at = item.optInt("at").coerceIn(0, raw.length)
                place(at, at, item.optString("text"), index)
            }
        }
        for ((start, end) in spans) {
            chosenUpTo(start)
            val text = buildString {
                for (index in start until end) {
                    append(raw[index])
                    val tone = tones?.optJSONObject(index)?.optInt("tone", 0) ?: 0
                    if (tone in 1..5) append(arrayOf("", "¹", "²", "³", "⁴", "⁵")[tone])
                }
            }
            place(start, end, text, -1)
        }
        chosenUpTo(raw.length)
        units = result
        extent = x
    }
}
