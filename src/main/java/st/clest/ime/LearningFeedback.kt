/*
 * Records a learned word that was just committed and, through `retained`, judges whether a later
 * editor change is a deletion of that word's trailing characters, returning how many of its
 * characters remain, or null.
 */
package st.clest.ime

data class LearningFeedback(
    val token: Long,
    val engineSession: Long,
    val personalVersion: Long,
    val stamp: String,
    val text: String,
    val remaining: Int,
    val after: EditorAnchor,
    val deadline: Long
) {
    fun retained(
        before: EditorAnchor, result: EditorAnchor, deleted: String, now: Long
    ): Int? {
        // Also requires a collapsed cursor exactly `deleted.length` before `after.start`, and the
        // deleted text must be the tail of the part still retained; with text "你好吗", remaining 3
        // and deleted "吗", take(3).takeLast(1) is "吗".
        if (now > deadline || deleted.isEmpty() || deleted.length > remaining ||
            before.epoch != after.epoch || result.epoch != after.epoch ||
            result.start != result.end || result.selected.isNotEmpty() ||
            result.start != after.start - deleted.length ||
            result.after != after.after ||
            text.take(remaining).takeLast(deleted.length) != deleted
        ) return null
        // Covers a `before` state where the deleted characters were selected and ended at the
        // recorded cursor, then removed.
        val directlyDeleted = before.end == after.end &&
            before.start == after.start - deleted.length &&
            before.selected == deleted && before.after == after.after &&
            before.before.endsWith(after.before.dropLast(deleted.length))
        if (before != after && !directlyDeleted) return null
        if (!result.before.endsWith(after.before.dropLast(deleted.length))) return null
        // For example, remaining 3 with one character deleted leaves 2.
        return remaining - deleted.length
    }
}
