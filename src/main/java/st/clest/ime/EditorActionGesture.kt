/*
 * Drives one shortcut edit over an AiDocument. preview selects the target range, cancel restores
 * the original selection, and commit applies select, copy, cut or delete. current holds the latest
 * snapshot returned by AiEditorText. active turns false after any failure, cancel or commit, so
 * each gesture acts at most once.
 */
package st.clest.ime

import android.view.inputmethod.InputConnection

/** Editor action that previews its target as a selection and applies it on commit. */
class EditorActionGesture(
    val origin: AiDocument,
    val binding: ShortcutAction.Binding,
    private val connection: () -> InputConnection?,
    private val epoch: () -> Long,
) {
    /**
     * Set only by a successful preview, and commit requires it.
     */
    var target: AiTextRange? = null
        private set

    private var current = origin
    private var active = true

    private fun range(): AiTextRange? {
        val paragraph = {
            if (binding.id == "delete" || binding.id == "cut") {
                DeleteActions.range(origin, 1)
            } else {
                origin.paragraph()
            }
        }
        return when (binding.scope) {
            "full" -> origin.whole()
            "selection" -> origin.selection()
            "paragraph" -> paragraph()
            else -> origin.selection() ?: paragraph()
        }
    }

    fun preview(): Boolean {
        // A different epoch means the document changed after origin was captured.
        if (!active || epoch() != origin.epoch) return false
        val next = range() ?: return false
        val selected = AiEditorText.select(connection(), epoch(), current, next.start, next.end)
        if (selected == null) {
            active = false
            return false
        }
        current = selected
        target = next
        return true
    }

    fun cancel(): Boolean {
        if (!active) return false
        active = false
        return AiEditorText.select(connection(), epoch(), current, origin.start, origin.end) != null
    }

    fun commit(copy: (String) -> Unit): AiWriteResult {
        val next = target
        // refresh checks that current still matches the editor before anything is written.
        if (!active || next == null || AiEditorText.refresh(connection(), epoch(), current) == null) {
            active = false
            return AiWriteResult(false, false, null, "文字或选区已变化，请重新操作")
        }
        active = false
        when (binding.id) {
            "select" -> return AiWriteResult(true, false, current, "")
            "copy" -> {
                // The original selection is restored first; if that fails, nothing is copied.
                val restored = AiEditorText.select(connection(), epoch(), current, origin.start, origin.end)
                    ?: return AiWriteResult(false, false, null, "无法恢复原选区，复制已取消")
                copy(next.source)
                return AiWriteResult(true, false, restored, "")
            }
            "cut", "delete" -> {
                // Cut copies before deleting; delete only replaces the range with empty text.
                if (binding.id == "cut") copy(next.source)
                return AiEditorText.replace(connection(), epoch(), current, next, "")
            }
            else -> return AiWriteResult(false, false, null, "编辑动作不可用")
        }
    }
}
