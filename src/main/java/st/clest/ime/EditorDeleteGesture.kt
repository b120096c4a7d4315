/*
 * Drives a drag-to-delete gesture. Each preview reselects the range DeleteActions gives for an
 * action, or the origin selection when it gives none, and commit erases the last previewed range.
 * An epoch change or a failed selection invalidates the gesture for good.
 */
package st.clest.ime

import android.view.inputmethod.InputConnection

/** 拖动删除：取消会恢复原选择，提交使用预览后的精确范围。 */
class EditorDeleteGesture(
    val origin: AiDocument,
    private val connection: () -> InputConnection?,
    private val epoch: () -> Long,
) {
    var target: AiTextRange? = null
        private set
    private var current = origin
    private var valid = true
    fun preview(action: Int): Boolean {
        target = null
        // Once valid is false, every later preview and commit fails, even if the epoch matches
        // again.
        if (!valid || epoch() != origin.epoch) {
            valid = false
            return false
        }
        val next = DeleteActions.range(origin, action)
        val selected = AiEditorText.select(
            connection(),
            epoch(),
            current,
            next?.start ?: origin.start,
            next?.end ?: origin.end,
        )
        if (selected == null) {
            valid = false
            return false
        }
        // current follows the editor state after each selection, so the next select and the final
        // replace compare against it.
        current = selected
        target = next
        return true
    }
    fun cancel() = preview(0)
    fun commit(): AiWriteResult {
        val final = target
        if (!valid || final == null || epoch() != origin.epoch) {
            return AiWriteResult(false, false, null, "删除范围已失效")
        }
        // Cleared before writing, so a second commit fails instead of deleting twice.
        valid = false
        return AiEditorText.replace(connection(), epoch(), current, final, "")
    }
}
