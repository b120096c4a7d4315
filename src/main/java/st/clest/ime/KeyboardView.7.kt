package st.clest.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import org.json.JSONObject

// This file shows part 7 of 14 of the KeyboardView class. It covers the drawing of the
// composition line with its selection and caret, the segmentation controls, two helpers
// of the character panel, and their helpers.
// Members declared in other parts that this part uses:
//   private fun d(v: Float): Float
//   private val palette: UiStyle.Palette
//   private val green: Int
//   private fun identify(target: Target): Target
//   val snapshot: JSONObject
//   private fun text(c: Canvas, t: String, x: Float, y: Float, size: Float, color: Int, center: Boolean), center has a default
//   fun add(canvas, name, label, left, top, right, bottom, data, ...), its last two parameters have defaults
//   private fun measureLabel(value: String, size: Float): Float
//   private fun fitLabel(value: String, available: Float, size: Float): String
//   private fun candidateItems(): List<JSONObject>
//   class DeletePreview
//   class Target
class KeyboardView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val regularFont: Typeface = UiStyle.regularFont(context)
    private var targets: MutableList<Target> = mutableListOf()
    private var origin: Target? = null
    private var gesture = KeyGesture()
    private var deletePreview: DeletePreview? = null
    private var compositionSelectionPreview: IntRange? = null
    private var cursorPreview: Int? = null
    private var scrollDragging = false
    private val compositionViewport = RectF()
    private var compositionOffset = 0f
    private val compositionLine = CompositionLine()
    private var revealSelectedBoundary = false
    private var revealComposition = true
    private var preview = ""

    // Adds the commit target for one cell of the character panel.
    private fun commitCharacter(c: Canvas, symbols: Boolean, entries: List<String>, index: Int, rect: RectF) {
        add(
            c, if (symbols) "symbol_commit" else "emoji_commit", entries[index],
            rect.left, rect.top, rect.right, rect.bottom, entries[index]
        )
    }

    // Cell i of the category grid of the character panel, five cells per row.
    private fun categoryRect(w: Float, i: Int): RectF =
        RectF(i % 5 * w / 5, d(i / 5 * 36 + 257f), (i % 5 + 1) * w / 5, d(i / 5 * 36 + 293f))

    /**
     * When both are set, the selected-boundary reveal clears revealComposition, so the cursor
     * reveal below is skipped for that frame.
     */
    private fun drawComposition(c: Canvas, box: RectF) {
        // Width of the raw keys of a unit up to the given position, tone marks included.
        fun offsetAt(unit: CompositionLine.Unit, raw: String, at: Int): Float {
            val visible = buildString {
                // Because the position is clamped to the unit, positions before the unit measure
                // zero and positions past it measure the whole unit.
                for (index in unit.start until at.coerceIn(unit.start, unit.end)) {
                    append(raw[index])
                    val tone = snapshot.optJSONArray("units")?.optJSONObject(index)?.optInt("tone") ?: 0
                    // Tone values 1 to 5 add a superscript digit after the key, so measured widths
                    // match the drawn text. Any other value adds nothing.
                    if (tone in 1..5) append(arrayOf("", "¹", "²", "³", "⁴", "⁵")[tone])
                }
            }
            return paint.measureText(visible)
        }
        compositionViewport.set(box)
        paint.textSize = d(15f)
        paint.typeface = regularFont
        compositionLine.arrange(snapshot, paint)
        val raw = snapshot.optString("raw")
        val selection = snapshot.optJSONObject("selection")
        val previewed = if (scrollDragging || gesture.dragged) {
            null
        } else {
            // A pressed candidate previews its own span only while nothing is being dragged.
            origin?.takeIf { it.name == "candidate" }?.let { _ -> candidateItems().firstOrNull { it.optString("id") == origin?.data } }
        }
        val activeDelete = deletePreview?.takeIf { origin?.name == "delete" && gesture.mode == "delete" && it.compositionStart >= 0 }
        val deletePresentation = activeDelete?.takeIf {
            // A delete gesture that cannot be shown sets both bounds to -1, so no unit gets a
            // segment highlight.
            it.available && it.compositionStart < it.compositionEnd && it.compositionEnd <= raw.length
        }
        // The order of precedence is the delete preview, then the drag-selection preview, then the
        // previewed candidate, then the snapshot selection.
        val segmentStart = if (activeDelete != null) deletePresentation?.compositionStart ?: -1
            else compositionSelectionPreview?.first
                ?: if (previewed != null) previewed.optInt("start") else selection?.optInt("start") ?: -1
        val segmentEnd = if (activeDelete != null) deletePresentation?.compositionEnd ?: -1
            else compositionSelectionPreview?.let { it.last + 1 }
                ?: if (previewed != null) previewed.optInt("end") else selection?.optInt("end") ?: -1
        val cursor = cursorPreview ?: snapshot.optInt("cursor", raw.length)
        // This is the largest scroll offset. A 500px line in a 300px box gives 200, and a line
        // narrower than the box gives 0.
        val extent = (compositionLine.extent - box.width()).coerceAtLeast(0f)
        fun boundaryReveal(unit: CompositionLine.Unit?) {
            val boundary = unit?.right ?: 0f
            // This puts the boundary at 60% of the box width. A right edge of 400 in a 300 box
            // gives an offset of 220.
            compositionOffset = (boundary - box.width() * 0.6f).coerceAtLeast(0f)
            revealSelectedBoundary = false
            revealComposition = false
        }
        if (revealSelectedBoundary) boundaryReveal(compositionLine.units.lastOrNull { it.selectedIndex >= 0 })
        if (revealComposition) {
            // A cursor exactly at a unit's start belongs to the unit before it. A cursor at 0
            // matches no unit and leaves the offset unchanged.
            val target = compositionLine.units.firstOrNull { cursor in it.start + 1..it.end }
            val right = target?.right ?: 0f
            if (right - compositionOffset > box.width() - d(8f)) compositionOffset = right - box.width() + d(8f)
            // The left-edge rule is applied after the right-edge rule, so it wins when a unit is
            // wider than the box.
            if (target != null && target.left < compositionOffset) compositionOffset = target.left
            revealComposition = false
        }
        compositionOffset = compositionOffset.coerceIn(0f, extent)
        c.save()
        c.clipRect(box)
        compositionLine.units.forEach { unit ->
            val rect = RectF(
                box.left + unit.left - compositionOffset, box.top,
                box.left + unit.right - compositionOffset, box.bottom
            )
            val visible = RectF(rect)
            // intersect trims visible to the on-screen part, so hit targets never extend past the
            // box. Units that are fully off-screen get no target.
            if (!visible.intersect(box)) return@forEach
            if (unit.selectedIndex >= 0) {
                paint.color = palette.highlight
                c.drawRoundRect(RectF(rect.left, rect.top + d(3f), rect.right, rect.bottom - d(3f)), d(5f), d(5f), paint)
                activeDelete?.takeIf { it.available }?.selectedRanges?.get(unit.selectedIndex)?.let { range ->
                    paint.color = if (palette == UiStyle.light) Color.rgb(255, 204, 188) else Color.rgb(116, 59, 44)
                    // The 7dp here matches the text inset used for selected units below. A range
                    // that touches either end of the unit uses the full rectangle edge.
                    val removalLeft = if (range.first == 0) rect.left
                        else rect.left + d(7f) + paint.measureText(unit.text.substring(0, range.first))
                    val removalRight = if (range.last + 1 == unit.text.length) rect.right
                        else rect.left + d(7f) + paint.measureText(unit.text.substring(0, range.last + 1))
                    c.drawRoundRect(RectF(removalLeft, rect.top + d(3f), removalRight, rect.bottom - d(3f)), d(5f), d(5f), paint)
                }
                text(c, unit.text, rect.left + d(7f), rect.centerY() + d(5f), 15f, green)
                targets.add(
                    identify(
                        Target(
                            "input_reopen", "重新选择 ${unit.text}", visible,
                            JSONObject().put("index", unit.selectedIndex)
                                .put("revision", snapshot.optLong("revision"))
                                .put("session", snapshot.optLong("session")).toString()
                        )
                    )
                )
                // Selected units get no segment target and no caret.
                return@forEach
            }
            // This is a half-open overlap test. Bounds of -1 never overlap a unit.
            val segmented = segmentStart < unit.end && segmentEnd > unit.start
            if (segmented) {
                paint.color = when {
                    activeDelete == null -> palette.highlight
                    palette == UiStyle.light -> Color.rgb(255, 204, 188)
                    else -> Color.rgb(116, 59, 44)
                }
                // The 5dp offset matches the text inset of unselected units.
                val selectedLeft = if (segmentStart <= unit.start) rect.left + d(1f)
                    else rect.left + d(5f) + offsetAt(unit, raw, segmentStart)
                val selectedRight = if (segmentEnd >= unit.end) rect.right - d(1f)
                    else rect.left + d(5f) + offsetAt(unit, raw, segmentEnd)
                c.drawRoundRect(
                    RectF(selectedLeft, rect.top + d(3f), selectedRight, rect.bottom - d(3f)),
                    d(5f), d(5f), paint
                )
            }
            text(
                c, unit.text, rect.left + d(5f), rect.centerY() + d(5f), 15f,
                if (segmented && activeDelete == null) green else palette.muted
            )
            val corrected = (unit.start until unit.end).any { index ->
                snapshot.optJSONArray("units")?.optJSONObject(index)?.optJSONObject("segmentation") != null
            }
            if (corrected) {
                paint.color = green
                c.drawRect(rect.left + d(5f), rect.bottom - d(5f), rect.right - d(5f), rect.bottom - d(3.5f), paint)
            }
            targets.add(
                identify(
                    Target(
                        "input_segment", "修改拼音 ${unit.text}", visible,
                        JSONObject().put("start", unit.start).put("end", unit.end)
                            .put("revision", snapshot.optLong("revision"))
                            .put("session", snapshot.optLong("session")).toString()
                    )
                )
            )
            // The caret is drawn only without a selection and never at the end of the raw text.
            if (selection == null && cursor in unit.start + 1..unit.end && cursor < raw.length) {
                val caret = offsetAt(unit, raw, cursor)
                paint.color = green
                c.drawRect(rect.left + d(5f) + caret, rect.top + d(8f), rect.left + d(6f) + caret, rect.bottom - d(6f), paint)
            }
        }
        val lastUnit = compositionLine.units.lastOrNull()
        val anchor = lastUnit?.right ?: 0f
        val endFlow = RectF(box.left + anchor + d(3f) - compositionOffset, box.top, box.right, box.bottom)
        // The end target is added only when more than 8dp remain after the last unit and its 3dp
        // gap.
        if (endFlow.intersect(box) && endFlow.width() > d(8f)) {
            targets.add(
                identify(
                    Target(
                        "input_end", "继续输入", endFlow,
                        JSONObject().put("end", raw.length)
                            .put("revision", snapshot.optLong("revision"))
                            .put("session", snapshot.optLong("session")).toString()
                    )
                )
            )
        }
        // This pairs with save; return@forEach only leaves the lambda, so the clip is always
        // restored.
        c.restore()
    }

    /**
     * Each call builds a new object, so the "ends" added by one button never reach another.
     */
    private fun inputBinding(start: Int, end: Int): JSONObject =
        JSONObject().put("start", start).put("end", end).put("session", snapshot.optLong("session"))
            .put("revision", snapshot.optLong("revision"))

    private fun segmentationButton(c: Canvas, name: String, label: String, box: RectF, binding: JSONObject) {
        val target = identify(Target(name, label, RectF(box), binding.toString()))
        targets.add(target)
        paint.color = if (origin?.virtualId == target.virtualId) palette.highlight else palette.utility
        val button = RectF(box)
        // Only the drawn shape is inset, leaving gaps between buttons. The hit area keeps the full
        // box.
        button.inset(d(3f), d(4f))
        c.drawRoundRect(button, d(8f), d(8f), paint)
        text(c, fitLabel(label, box.width() - d(14f), 13f), box.centerX(), box.centerY() + d(4.5f), 13f, green, true)
    }

    private fun drawSegmentationControls(c: Canvas, top: Float) {
        val selection = snapshot.optJSONObject("selection") ?: return
        val info = snapshot.optJSONObject("segmentation")
        val options = info?.optJSONArray("options")
        val current = info?.optJSONArray("current_ends")?.toString()
        // The !! runs only when options is non-null, because otherwise the range is empty.
        val choices = (0 until (options?.length() ?: 0)).map { options!!.getJSONObject(it) }
        // Choices are compared with the current segmentation by the string form of their "ends"
        // arrays.
        val alternatives = choices.filter { it.getJSONArray("ends").toString() != current }
        val binding = inputBinding(selection.getInt("start"), selection.getInt("end"))
        val w = width.toFloat()
        val right = w - d(72f)
        val manual = info != null && info.optBoolean("manual")
        // Manual segmentation reserves 78dp for the restore button.
        val splitRight = right - if (manual) d(78f) else 0f
        if (choices.size > 1) {
            val next = alternatives.firstOrNull()
            var label = next?.let { "改为 ${it.getString("label")}" } ?: ""
            // A single alternative that fits is applied directly; otherwise the button opens the menu.
            val direct = choices.size <= 2 && next != null && measureLabel(label, 13f) <= splitRight - d(22f)
            if (direct) binding.put("ends", next!!.getJSONArray("ends"))
            val name = if (direct) "input_segmentation" else "input_segmentation_menu"
            if (!direct) {
                // Narrow boxes use the shorter title. Three choices with "more" set read "调整分词 ·
                // 3+".
                val title = if (splitRight < d(115f)) "分词" else "调整分词"
                label = "$title · ${choices.size}${if (info?.optBoolean("more") == true) "+" else ""}"
            }
            segmentationButton(c, name, label, RectF(d(4f), top, splitRight, top + d(44f)), binding)
        } else {
            // With one choice or none, a hint is shown instead of a button.
            text(c, "左右拖选拼音", d(10f), top + d(27f), 13f, palette.muted)
        }
        if (manual) {
            segmentationButton(
                c, "input_segmentation", "恢复自动", RectF(splitRight, top, right, top + d(44f)),
                inputBinding(selection.getInt("start"), selection.getInt("end")).put("ends", JSONObject.NULL)
            )
        }
        segmentationButton(
            c, "input_end", "继续输入", RectF(right, top, w, top + d(44f)),
            inputBinding(0, snapshot.optString("raw").length)
        )
    }
}
