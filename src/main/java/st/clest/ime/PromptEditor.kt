/*
 * Shows a bottom-sheet dialog that adds a prompt entry when index is null, or edits or deletes the
 * entry at index in a JSON array of prompts. It saves through settings.setPrompts and calls
 * changed only after a successful write. When the dialog opens, the list is captured as a JSON
 * string. Before every write, isCurrent compares the stored list with that snapshot, and each
 * write is built from a fresh copy of it, so a list changed elsewhere blocks the write instead of
 * being overwritten. The cancel button, the back key and, on API 33 and later, the back-invoked
 * callback all go through cancel.
 */
package st.clest.ime

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

object PromptEditor {
    fun show(
        activity: Activity,
        settings: AiSettings,
        prompts: JSONArray,
        index: Int?,
        changed: () -> Unit,
    ) {
        // The passed array is never changed here; this string is both the staleness baseline and
        // the base that every write is rebuilt from.
        val initialJson = prompts.toString()
        // getJSONObject throws if index has no entry or the entry is not an object; null index
        // means a new entry.
        val initial = index?.let { prompts.getJSONObject(it) }
        val dialog = Dialog(activity)
        val root = AppUi.column(activity)
        root.background = AppUi.surface(root.context, AppUi.colors(root.context).background, 22)
        root.clipToOutline = true

        val header = AppUi.header(activity, if (index == null) "自定义指令" else "编辑指令")
        root.addView(header, LinearLayout.LayoutParams(-1, -2))

        val content = AppUi.column(activity, 20).apply {
            setPadding(dp(activity, 20), dp(activity, 4), dp(activity, 20), dp(activity, 24))
        }
        AppUi.label(content, "指令名称", 13f, true)
        val name = EditText(activity).apply {
            hint = "例如：整理成待办"
            contentDescription = "指令名称"
            setSingleLine(true)
            // With view-state saving off, the field holds only what setText puts in it.
            isSaveEnabled = false
            imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING or EditorInfo.IME_ACTION_NEXT
        }
        AppUi.field(name)
        // optString gives "" for a missing key, and orEmpty covers a new entry with no initial
        // object.
        name.setText(initial?.optString("name").orEmpty())
        content.addView(name)
        AppUi.section(content, "指令内容")
        val prompt = EditText(activity).apply {
            hint = "例如：提取待办事项，按优先级列成清单"
            contentDescription = "指令内容"
            minLines = 7
            gravity = Gravity.TOP or Gravity.START
            isSaveEnabled = false
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        }
        AppUi.field(prompt)
        prompt.setText(initial?.optString("prompt").orEmpty())
        content.addView(prompt)
        AppUi.label(content, "处理范围在使用时选择，也可在按键动作中设置。", 12f, true)
        val footer = AppUi.footer(activity)
        // Hidden until a stale list or a failed write; the polite live region lets accessibility
        // services announce the message.
        val feedback = AppUi.label(footer, "", 13f).apply {
            visibility = View.GONE
            setTextColor(AppUi.colors(context).danger)
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        val scroll = ScrollView(activity).apply {
            isFillViewport = true
            addView(content)
        }
        // Zero height with weight 1 makes the scroll area fill the space left between the header
        // and the footer.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        AppUi.button(footer, "保存", true) {
            // Name is checked before prompt, and whitespace-only text counts as blank; focus moves
            // to the first field that fails.
            if (name.text.isNullOrBlank()) {
                name.error = "请填写名称"
                name.requestFocus()
                return@button
            }
            if (prompt.text.isNullOrBlank()) {
                prompt.error = "请填写指令内容"
                prompt.requestFocus()
                return@button
            }
            if (!isCurrent(settings, initialJson, feedback)) return@button
            val all = JSONArray(initialJson)
            // Copying the existing entry keeps its other keys, so {"name":"a","prompt":"b","x":1}
            // still has x after an edit.
            val value = initial?.let { JSONObject(it.toString()) } ?: JSONObject()
            value.put("name", name.text.toString().trim()).put("prompt", prompt.text.toString().trim())
            // A new entry is appended; an edit replaces the object at the same position.
            if (index == null) all.put(value) else all.put(index, value)
            // On failure the dialog stays open with a message, so the typed text is not lost.
            val saved = runCatching { settings.setPrompts(all) }
            if (saved.isSuccess) {
                dialog.dismiss()
                changed()
            }
            if (saved.exceptionOrNull() != null) {
                feedback.text = "保存失败，请重试"
                feedback.visibility = View.VISIBLE
            }
        }
        root.addView(footer, LinearLayout.LayoutParams(-1, -2))
        Button(activity).apply {
            text = "取消"
            AppUi.styleButton(this, quiet = true)
            UiStyle.onClick(this) { cancel(name, initial, prompt, dialog, activity) }
            header.addView(this, LinearLayout.LayoutParams(-2, -2))
        }
        // Only an existing entry can be deleted.
        if (index != null) {
            AppUi.button(footer, "删除") {
                val confirm = AlertDialog.Builder(activity)
                    .setTitle("删除「${initial?.optString("name")}」？")
                    .setNegativeButton("取消", UiStyle::dialogTap)
                    .setPositiveButton("删除") { _, _ ->
                        if (!isCurrent(settings, initialJson, feedback)) return@setPositiveButton
                        // remove shifts later entries down by one, so their indices change after
                        // the delete.
                        val all = JSONArray(initialJson).apply { remove(index) }
                        val deleted = runCatching { settings.setPrompts(all) }
                        if (deleted.isSuccess) {
                            dialog.dismiss()
                            changed()
                        }
                        if (deleted.exceptionOrNull() != null) {
                            feedback.text = "删除失败，请重试"
                            feedback.visibility = View.VISIBLE
                        }
                    }
                    .show()
                UiStyle.dialogFeedback(confirm)
            }.apply { AppUi.styleButton(this, quiet = true) }
                .setTextColor(AppUi.colors(activity).danger)
        }
        dialog.setContentView(root)
        dialog.setCancelable(true)
        // Touches outside are ignored, so unsaved text cannot be lost without going through
        // cancel.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnKeyListener { _, key, event ->
            if (key != KeyEvent.KEYCODE_BACK || event.action != KeyEvent.ACTION_UP) return@setOnKeyListener false
            cancel(name, initial, prompt, dialog, activity)
            true
        }
        dialog.window?.apply {
            // The transparent window background lets the root's own rounded surface show.
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            )
        }
        // Focus goes to the container rather than either field, so together with
        // SOFT_INPUT_STATE_HIDDEN the keyboard does not open on show.
        content.isFocusableInTouchMode = true
        content.requestFocus()
        dialog.show()
        // Sizing is applied after show; for example, a display 2400 px tall gives a window 2160 px
        // tall.
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            (activity.resources.displayMetrics.heightPixels * 0.9f).toInt(),
        )
        if (Build.VERSION.SDK_INT >= 33) {
            dialog.onBackInvokedDispatcher.registerOnBackInvokedCallback(0) {
                cancel(name, initial, prompt, dialog, activity)
            }
        }
    }

    private fun dp(context: Context, value: Int): Int =
        AppUi.dp(context, value)

    // Refuses to write when the stored prompt list no longer matches the one this editor was opened with.
    private fun isCurrent(settings: AiSettings, initialJson: String, feedback: TextView): Boolean {
        // Compares serialized text, so any change in content or order of the stored list counts as
        // a mismatch.
        if (settings.prompts().toString() == initialJson) return true
        feedback.text = "指令列表已变化，请返回后重新打开。当前修改尚未保存。"
        feedback.visibility = View.VISIBLE
        return false
    }

    private fun cancel(
        name: EditText,
        initial: JSONObject?,
        prompt: EditText,
        dialog: Dialog,
        activity: Activity,
    ) {
        // Raw text is compared, so adding only a trailing space still counts as a change and asks
        // for confirmation.
        if (name.text.toString() == initial?.optString("name").orEmpty() &&
            prompt.text.toString() == initial?.optString("prompt").orEmpty()
        ) {
            dialog.dismiss()
            return
        }
        val confirm = AlertDialog.Builder(activity)
            .setTitle("放弃这次修改？")
            .setNegativeButton("继续编辑", UiStyle::dialogTap)
            .setPositiveButton("放弃修改") { _, _ -> dialog.dismiss() }
            .show()
        UiStyle.dialogFeedback(confirm)
    }
}
