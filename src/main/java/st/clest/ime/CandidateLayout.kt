/*
 * Measures candidate texts and places them either in one horizontal strip or, when expanded, in
 * wrapped rows, giving each candidate a bounds rectangle and a pre-built StaticLayout. arrange
 * reads each item's text and end fields, caches its last inputs and result, and records the strip
 * width or grid height in extent. In expanded mode, differences bolds the few code points where a
 * full-length candidate departs from the first full-length one.
 */
package st.clest.ime

import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.StyleSpan
import org.json.JSONObject
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class CandidateLayout(private val density: Float, typeface: Typeface) {
    data class Cell(val item: JSONObject, val bounds: RectF, val text: StaticLayout, val partial: Boolean)

    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { this.typeface = typeface }
    /**
     * The previous fields are the cache key for arrange; previousWidth and previousLength start at
     * -1 so that a first call normally lays out.
     */
    private var previous = emptyList<JSONObject>(); private var previousWidth = -1f; private var previousExpanded = false; private var previousLength = -1; var extent = 0f; private set; var cells: List<Cell> = emptyList(); private set

    fun arrange(items: List<JSONObject>, width: Float, expanded: Boolean, rawLength: Int): List<Cell> {
        // JSONObject equality is identity, so a list of the same objects reuses cells while
        // freshly parsed ones do not; toList copies so a later change to the caller's list cannot
        // alter the key.
        if (items == previous && width == previousWidth && expanded == previousExpanded && rawLength == previousLength) return cells
        previous = items.toList(); previousWidth = width; previousExpanded = expanded; previousLength = rawLength
        paint.textSize = (if (expanded) 18f else 19f) * density
        val padding = 12f * density; val gap = if (expanded) 4f * density else 0f
        val available = (width - if (expanded) 16f * density else 0f).coerceAtLeast(1f); val left = if (expanded) 8f * density else 0f
        var x = left; var y = 0f; var rowHeight = 0f; val result = mutableListOf<Cell>()
        // The reference is the first item that covers the whole raw input; an item without end
        // counts as covering it, and with no such item the reference is empty.
        val reference = items.firstOrNull { it.optInt("end", rawLength) == rawLength }?.optString("text").orEmpty()
        for (item in items) {
            val partial = item.optInt("end", rawLength) < rawLength; val value = item.optString("text")
            val preferred = ceil(Layout.getDesiredWidth(value, paint)) + padding * 2f
            // Expanded, a cell wider than half the row takes the whole row; for example, density 2
            // and width 400 give an available width of 368, so a preferred width of 200 spans,
            // while 150 stays at max(88, 150).
            val spanning = expanded && preferred > available / 2f
            val cellWidth = if (spanning) available else max(44f * density, preferred).let { if (expanded) min(it, available) else it }
            // A new row starts before a spanning cell or one that would overflow, unless the
            // current row is still empty.
            if (expanded && x > left && (spanning || x + cellWidth > left + available)) { y += rowHeight + gap; x = left; rowHeight = 0f }
            val innerWidth = ceil(cellWidth - padding * 2f).toInt().coerceAtLeast(1)
            val display = if (expanded && !partial) differences(reference, value) else value
            // display is either value or a SpannableString of it, so value.length is a valid end
            // for both.
            val text = StaticLayout.Builder.obtain(display, 0, value.length, paint, innerWidth).setIncludePad(false).setAlignment(Layout.Alignment.ALIGN_NORMAL).setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE).setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE).build()
            val height = if (expanded) max(48f * density, text.height + 20f * density) else 50f * density
            result += Cell(item, RectF(x, y, x + cellWidth, y + height), text, partial)
            rowHeight = max(rowHeight, height)
            x += cellWidth + gap
            if (spanning) { y += rowHeight + gap; x = left; rowHeight = 0f }
        }
        // Collapsed, extent is the strip width; expanded, it is the bottom of the last row.
        extent = if (expanded) y + rowHeight else x; cells = result; return cells
    }

    private fun differences(reference: String, value: String): CharSequence {
        val referenceCodes = reference.codePoints().toArray(); val valueCodes = value.codePoints().toArray()
        // Comparison is by position in code points so surrogate pairs stay whole; for example,
        // abcdef against abcxef bolds only the x, while no changes or more than three leave plain
        // text.
        if (referenceCodes.size < 6 || referenceCodes.size != valueCodes.size) return value
        val changed = valueCodes.indices.filter { index -> referenceCodes[index] != valueCodes[index] }
        if (changed.isEmpty() || changed.size > 3) return value
        return SpannableString(value).apply { for (index in changed) setSpan(StyleSpan(Typeface.BOLD), value.offsetByCodePoints(0, index), value.offsetByCodePoints(0, index + 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    }
}
