/*
 * Tracks one tutorial lesson's progress by feeding every reported keyboard event into observe,
 * which may advance a private step counter and returns true only for the event that completes the
 * lesson. hint reads the same counter to show the instruction for the current stage, falling back
 * to lesson.task where no stage text is defined. No method resets step to 0, so each instance
 * serves a single run of its lesson.
 */
package st.clest.ime

/** Observes one accepted action per step, allowing a tutorial to require a short practice. */
class TipPractice(private val lesson: Lesson) {
    /**
     * Stays 0 for single-action lessons; tip_history and tip_pinyin go up to 2, and the other
     * staged lessons go up to 1.
     */
    private var step = 0

    /**
     * Recomputed on every read, so it follows step as soon as observe changes it.
     */
    val hint: String
        get() = when (lesson.id) {
            "tip_numbers" -> if (step == 0) "先上滑中／英键，打开数字键盘。" else "数字键盘已打开 · 输入 2026。"
            "tip_tone_edit" -> if (step == 0) lesson.task else "三声已补上 · 选择「你」。"
            "tip_partial" -> if (step == 0) lesson.task else "「你」已上屏 · 剩下 hao，接着选「好」。"
            "tip_ai_full" -> if (step == 0) lesson.task else "已选择全文 · 点「译为英文」，检查译文后替换。"
            "tip_ai_restore" -> if (step == 0) lesson.task else "已替换为译文 · 点键盘上的「恢复原文」。"
            "tip_delete_block" ->
                if (step == 0) lesson.task else "末段已删除 · 上滑删除键到第二档，删除全文。"
            "tip_history" ->
                when (step) {
                    0 -> lesson.task
                    1 -> "已删除 · 下滑删除键撤销。"
                    else -> "文字已找回 · 打开菜单，点「重做」。"
                }
            "tip_pinyin" ->
                when (step) {
                    0 -> lesson.task
                    1 -> "这一段已选中 · 输入 hao 替换，再选「你好」。"
                    else -> "其余拼音已保留 · 选「你好」上屏。"
                }
            else -> lesson.task
        }

    /**
     * start and end matter only for tip_cancel; an unknown lesson id never completes.
     */
    fun observe(event: String, value: String, start: Int, end: Int): Boolean {
        return when (lesson.id) {
            "tip_partial" -> {
                // For example, candidate_prefix "你" sets step 1, and a later candidate "你好"
                // returns true; the same candidate sent earlier returns false.
                if (event == "candidate_prefix" && value == "你") step = 1
                step == 1 && event == "candidate" && value == "你好"
            }
            "tip_pinyin" -> {
                // Runs at any step, so a new selection after a replacement drops step from 2 back
                // to 1.
                if (event == "composition_selected") step = 1
                if (step == 1 && event == "composition_replaced") step = 2
                step == 2 && event == "candidate" && value == "你好"
            }
            "tip_tone_edit" -> {
                if (event == "composition_tone") step = 1
                step == 1 && event == "tone_candidate" && value == "你"
            }
            "tip_uppercase" -> (event == "uppercase" && value == "A")
            "tip_emoji" -> event == "emoji_quick" && value == lesson.expected
            "tip_ai_full" -> {
                if (event == "ai_scope_full") step = 1
                // The replacement must be non-blank and differ from lesson.seed, so text left
                // unchanged does not count.
                step == 1 && event == "ai_replaced" && value.isNotBlank() && value != lesson.seed
            }
            "tip_ai_restore" -> {
                // The step == 0 guard keeps later replacements from affecting step once it is 1.
                if (step == 0 && event == "ai_replaced" && value.isNotBlank() && value != lesson.seed) step = 1
                step == 1 && event == "ai_restored" && value == lesson.seed
            }
            "tip_numbers" -> {
                if (event == "numbers") step = 1
                step == 1 && event == "number" && value == "2026"
            }
            "tip_symbols" -> (event == "symbol_quick" && value == lesson.expected)
            "tip_delete_block" -> {
                // Matches only when the deleted paragraph is exactly "保留这段。"; the completing
                // delete_full must then leave an empty value.
                if (step == 0 && event == "delete_paragraph" && value == "保留这段。") step = 1
                step == 1 && event == "delete_full" && value.isEmpty()
            }
            "tip_cancel" -> (event == "delete_cancelled" && value == lesson.seed && start == value.length && end == start)
            "tip_history" -> {
                // Order matters: delete "今天" (step 1), undo back to lesson.seed (step 2), then
                // redo restoring "今天" returns true.
                if (step == 0 && event == "delete_range" && value == "今天") {
                    step = 1
                } else if (step == 1 && event == "undo" && value == lesson.seed) {
                    step = 2
                }
                step == 2 && event == "redo" && value == "今天"
            }
            else -> false
        }
    }
}
