/*
 * Builds settings views for the user's prompt list. content shows each prompt as a tappable row
 * followed by a link to the market, and order shows each prompt with up and down buttons. Both
 * read names from a JSONArray of objects and report actions to callbacks by index, leaving all
 * data changes to the caller.
 */
package st.clest.ime

import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import org.json.JSONArray

object AiPromptPage {
    fun content(
        box: LinearLayout,
        prompts: JSONArray,
        edit: (Int) -> Unit,
        market: () -> Unit,
    ) {
        AppUi.space(box, 20)
        // An empty array shows a placeholder label instead of an empty group.
        if (prompts.length() == 0) AppUi.label(box, "还没有指令", 15f, true) else {
            AppUi.group(box).also { group ->
                for (index in 0 until prompts.length()) {
                    val name = prompts.getJSONObject(index).optString("name")
                    // The row hands its array index to edit, so indexes must match the array the
                    // caller changes.
                    AppUi.row(group, name) { edit(index) }
                    group.getChildAt(group.childCount - 1).contentDescription = "编辑$name"
                }
            }
        }
        AppUi.space(box, 12)
        AppUi.row(box, "指令市场", plugin = "ai", onClick = market)
    }

    fun order(box: LinearLayout, prompts: JSONArray, move: (Int, Int) -> Unit) {
        val context = box.context
        AppUi.label(box, "按此顺序显示在键盘中", 13f, true)
        AppUi.group(box).also { group ->
            for (index in 0 until prompts.length()) {
                val name = prompts.getJSONObject(index).optString("name")
                val row = LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(context, 16), dp(context, 8), dp(context, 8), dp(context, 8))
                    addView(AppUi.text(context, name, 15f), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                }
                // Each row gets an up button with distance -1 and a down button with +1; each
                // calls move with the current index and the target index.
                for ((distance, label) in listOf(-1 to "上移", 1 to "下移")) {
                    val button = Button(context).apply {
                        AppUi.styleButton(this, icon = true)
                        contentDescription = label + name
                        UiStyle.iconButton(this, if (distance < 0) "move_up" else "move_down")
                        // Disables any move that would leave the list: with three prompts, index 0
                        // cannot move up and index 2 cannot move down.
                        isEnabled = index + distance in 0 until prompts.length()
                        alpha = if (isEnabled) 1f else .35f
                        UiStyle.onClick(this) { move(index, index + distance) }
                    }
                    row.addView(button, LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)))
                }
                group.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
        }
    }

    private fun dp(context: Context, value: Int) = AppUi.dp(context, value)
}
