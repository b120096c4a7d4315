/*
 * Tracks one touch on a key and turns the finger's offset from where it landed into a slide
 * command. The caller feeds offsets to update(dx, dy), which marks a drag once the offset passes
 * the slop and picks a mode once from the key kind and slide direction. It then maps distance in
 * that mode to a tone level, a selected flag or a step count. Timed repeats extend horizontal
 * commands through advanceHorizontal and acceptTimedHorizontal, and horizontalOffset carries those
 * extra steps into later update calls.
 */
package st.clest.ime

import kotlin.math.abs
import kotlin.math.roundToInt

// One touched key and the trace of its finger.
class KeyGesture(
    private val kind: String,
    private val english: Boolean,
    private val tapSlop: Float =
        if (kind in setOf("letter", "literal")) 24f else 16f,
    private val clipboardHistory: Boolean = true,
    private val phraseCount: Int = 0,
) {
    companion object {
        /**
         * Both axes must be within this distance for the finger to count as back at its start,
         * which is tighter than either tap slop.
         */
        const val RETURN_SLOP = 10f
    }

    var dragged = false
        private set
    var activated = false
        private set
    var mode = ""
        private set
    var tone = 0
        private set
    var selected = false
        private set
    var steps = 0
        private set
    /**
     * Starts true because a touch begins at its origin.
     */
    private var insideReturnArea = true
    var atOrigin = true
        private set
    /**
     * Steps added by advanceHorizontal, which update adds to its distance-based count instead of
     * overwriting them.
     */
    private var horizontalOffset = 0
    private var horizontalContinued = false

    val horizontal get() = mode in setOf("cursor", "delete", "ai_selection")
    val rangeSelection get() = mode in setOf("delete", "ai_selection")
    /**
     * True for a delete or AI selection that timed repeats extended and whose finger is back near
     * the start.
     */
    val cancelOnRelease get() = rangeSelection && horizontalContinued && insideReturnArea
    val canTap get() = !dragged
    val hasAction get() = when (mode) {
        "cursor", "delete", "ai_selection" -> steps != 0
        "tone", "delete_action", "symbol_pick", "layout", "emoji_pick", "phrase_pick" -> tone > 0
        "clipboard", "alternate", "expand", "ai_full", "undo", "uppercase" -> selected
        else -> false
    }

    // A timed repeat that changed the step count marks the horizontal command as continued.
    fun acceptTimedHorizontal(previousSteps: Int) {
        if (horizontal && steps != previousSteps) horizontalContinued = true
    }

    // Keyboard-owned edit/cursor commands advance along the finger's lateral axis.
    fun advanceHorizontal(delta: Int) {
        // At the origin nothing has been commanded yet, so repeats do nothing.
        if (!horizontal || atOrigin) return
        val oldSteps = steps
        steps = oldSteps + delta
        // Only the cursor may go negative; for example, delete at 1 step with delta -3 becomes 0,
        // not -2.
        if (mode != "cursor") steps = steps.coerceAtLeast(0)
        // The offset takes the change after clamping, so in that example it grows by -1.
        horizontalOffset += steps - oldSteps
    }

    // Each key kind owns its slide directions; movement within the slop still counts as a tap.
    fun update(dx: Float, dy: Float) {
        if (abs(dx) > tapSlop || abs(dy) > tapSlop) dragged = true
        // Upward movement is positive.
        val up = -dy
        // Until a letter's slide has done something, its mode is cleared on each update so a new
        // direction can be chosen.
        if (kind == "letter" && !activated) mode = ""
        // Pick a mode only while none is set; a letter that is not yet activated may pick again.
        if (mode.isEmpty()) mode = when {
            // A direction wins only when it is at least 1.2 times the other axis; with up 30 and
            // dx 20, 30 > 24 picks clipboard.
            kind == "paste_suggestion" && clipboardHistory && up >= 20f && up > abs(dx) * 1.2f -> "clipboard"
            kind in setOf("ai_edit", "ai_recent") && up >= 20f && up > abs(dx) * 1.2f -> "ai_full"
            kind in setOf("ai_edit", "ai_recent") && dx <= -14f && -dx > abs(dy) * 1.2f -> "ai_selection"
            kind == "emoji" && up >= 14f && up > abs(dx) * 1.2f -> "emoji_pick"
            // Phrase picking slides down, so it tests dy rather than up.
            kind == "phrases" && phraseCount > 0 && dy >= 14f && dy > abs(dx) * 1.2f -> "phrase_pick"
            kind == "mode" && up >= 14f && up > abs(dx) * 1.2f -> "layout"
            kind == "symbols" && up >= 14f && up > abs(dx) * 1.2f -> "symbol_pick"
            kind in setOf("letter", "input_segment") && !english && up >= 14f && up > abs(dx) * 1.2f -> "tone"
            kind == "letter" && english && up >= 20f && up > abs(dx) * 1.2f -> "uppercase"
            kind == "letter" && dy >= 20f && dy > abs(dx) * 1.2f -> "alternate"
            kind == "delete" && dx <= -14f && -dx > abs(dy) * 1.2f -> "delete"
            kind == "delete" && up >= 20f && up > abs(dx) * 1.2f -> "delete_action"
            kind == "delete" && dy >= 20f && dy > abs(dx) * 1.2f -> "undo"
            kind == "space" && abs(dx) >= 14f && abs(dx) > abs(dy) * 1.2f -> "cursor"
            kind in setOf("candidate", "candidate_strip", "expand") && dy >= 20f &&
                dy > abs(dx) * 1.2f -> "expand"
            else -> ""
        }
        when (mode) {
            "tone", "delete_action", "symbol_pick", "layout", "emoji_pick", "phrase_pick" -> {
                val limit = when (mode) {
                    "layout" -> InputMode.entries.size
                    "delete_action" -> 2
                    "tone" -> InputTones.max
                    "phrase_pick" -> phraseCount.coerceIn(0, 5)
                    else -> 5
                }
                val axis = if (mode == "phrase_pick") dy else up
                // Levels rise at each 20 px and fall only 4 px below the boundary; at axis 40 tone
                // is 2, at 37 it stays 2, and at 35 it drops to 1.
                while (tone < limit && axis >= (tone + 1) * 20f) tone++
                while (tone > 0 && axis < tone * 20f - 4f) tone--
            }
            "clipboard", "alternate", "expand", "ai_full", "undo", "uppercase" -> {
                val axis = if (mode in setOf("alternate", "undo", "expand")) dy else up
                // Selection arms at 20 px but stays armed down to 16 px, so the finger does not
                // flicker it on the boundary.
                val threshold = if (selected) 16f else 20f
                selected = axis >= threshold
            }
            "delete" -> steps = ((-dx / 14).roundToInt() + horizontalOffset).coerceAtLeast(0)
            "ai_selection" -> steps = ((-dx / 14).roundToInt() + horizontalOffset).coerceAtLeast(0)
            "cursor" -> steps = (dx / 14).roundToInt() + horizontalOffset
        }
        // A letter whose mode has done nothing yet keeps its tap status.
        if (mode.isNotEmpty() && (kind != "letter" || hasAction || activated)) dragged = true
        insideReturnArea = abs(dx) <= RETURN_SLOP && abs(dy) <= RETURN_SLOP
        // Once repeats have continued a horizontal command, the finger never counts as back at the
        // origin, so its steps are not cleared.
        atOrigin = insideReturnArea && !horizontalContinued
        // Returning to origin cancels the commanded action but keeps the chosen mode.
        if (dragged && atOrigin) {
            tone = 0
            selected = false
            steps = 0
            horizontalOffset = 0
        }
        // Latches, so a letter keeps its mode after its first action.
        if (hasAction) activated = true
    }
}
