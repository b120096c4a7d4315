/*
 * Tracks a run of consecutively committed CJK text so it can serve as prediction context. accept
 * checks that the editor changed only by inserting the text at the origin caret, and clears the
 * run otherwise. When the insert starts where the last accepted state ended, with no selection and
 * under the same activation, the texts join.
 */
package st.clest.ime

import kotlin.math.min

class PredictionContext {
    private var segment: Segment? = null

    fun clear() {
        segment = null
    }

    fun accept(
        origin: EditorAnchor?,
        after: EditorAnchor,
        text: String,
        activation: Long,
    ): String {
        if (
            origin == null ||
            origin.epoch != after.epoch ||
            text.isEmpty() ||
            // only CJK ideographs (U+3400..U+9FFF) are accepted
            text.codePoints().anyMatch { it !in 0x3400..0x9fff } ||
            after.start != after.end ||
            after.selected.isNotEmpty() ||
            after.start != min(origin.start, origin.end) + text.length ||
            after.before != (origin.before + text).takeLast(EditorGuard.CONTEXT) ||
            after.after != origin.after
        ) {
            clear()
            return ""
        }

        val carried = segment
            ?.takeIf {
                it.activation == activation &&
                    it.after == origin &&
                    origin.start == origin.end
            }
            ?.text
            .orEmpty()
        val codes = (carried + text).codePoints().toArray()
        // Keeps only the last 64 code points: with 70 codes the offset is 6 and the count is 64.
        val segment = String(codes, (codes.size - 64).coerceAtLeast(0), minOf(64, codes.size))
        this.segment = Segment(
            after = after,
            activation = activation,
            text = segment
        )
        return segment
    }

    private data class Segment(
        val after: EditorAnchor,
        val activation: Long,
        val text: String
    )
}
