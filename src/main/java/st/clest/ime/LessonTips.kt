/*
 * Adds a collapsible group of tip rows to a container, and adds nothing for an empty list. A
 * toggle button shows or hides a column with one row per lesson. Each row shows whether
 * LearningProgress has the lesson as completed, and calls open with its id when tapped. Each tap
 * flips the local state, refreshes the label and visibility, then reports the new state through
 * changed.
 */
package st.clest.ime

import android.view.View
import android.widget.Button
import android.widget.LinearLayout

object LessonTips {
    fun add(
        box: LinearLayout,
        lessons: List<Lesson>,
        expanded: Boolean = false,
        changed: (Boolean) -> Unit = {},
        open: (String) -> Unit
    ) {
        if (lessons.isEmpty()) return
        val context = box.context
        val contents = AppUi.column(context)
        var shown = expanded
        // Declared ahead so that label() and the click handler can both refer to the button.
        lateinit var toggle: Button
        // Refreshes the toggle's text, icon and the list visibility for the current state
        fun label() {
            toggle.text = if (shown) "收起小技巧" else "再试一招 · ${lessons.size} 个小技巧"
            toggle.contentDescription = "${toggle.text}，${if (shown) "已展开" else "已收起"}"
            toggle.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                AppIcon(context, if (shown) "up" else "down", AppUi.colors(context).muted, 16),
                null
            )
            contents.visibility = if (shown) View.VISIBLE else View.GONE
        }
        toggle = AppUi.button(box, "") {
            shown = !shown
            label()
            changed(shown)
        }
        AppUi.styleButton(toggle, false, true)
        lessons.forEach { lesson ->
            AppUi.row(
                contents,
                lesson.title,
                if (LearningProgress.status(context, lesson.id) == "completed") "已完成 · 再练一次" else lesson.brief,
                if (LearningProgress.status(context, lesson.id) == "completed") "check" else lesson.icon
            ) { open(lesson.id) }
        }
        box.addView(contents, LinearLayout.LayoutParams(-1, -2))
        // Applies the starting expanded state once both the button and the list exist.
        label()
    }
}
