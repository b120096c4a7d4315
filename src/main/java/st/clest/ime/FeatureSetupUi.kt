/*
 * Builds the setup panel for one feature inside the given layout, choosing the controls by the
 * feature id, then appends an enable button or a practice button depending on the feature's state.
 * Every setting change goes through the local perform helper: it applies the change at once,
 * flushes plugin state in the background, and then either calls the changed callback or shows the
 * error in a status label that stays hidden until then. The history spinners keep unsaved picks in
 * the caller's draft Bundle, so a re-render restores them. Pages that need more room open
 * SettingsActivity with a "page" extra.
 */
package st.clest.ime

import android.app.Activity
import android.content.Intent
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

object FeatureSetupUi {
    private fun openSettings(activity: Activity, page: String) {
        activity.startActivity(Intent(activity, SettingsActivity::class.java).putExtra("page", page))
    }

    fun render(activity: Activity, box: LinearLayout, id: String, draft: android.os.Bundle, changed: () -> Unit, practice: () -> Unit) {
        // The status label stays hidden until a failure occurs. The polite live region lets
        // accessibility services announce the error text when it appears.
        var status = AppUi.label(box, "", 13f, true).apply { visibility = android.view.View.GONE; accessibilityLiveRegion = android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE }
        // This flag is shared by every perform call in this panel. While a flush is pending,
        // further taps are ignored, so two flushes never overlap.
        var saving = false
        // Runs the change now, then flushes plugin state in the background and reports the outcome.
        fun perform(layout: LinearLayout, success: () -> Unit, action: () -> Unit) {
            if (saving) return
            // Because runCatching and onFailure are inline, this return leaves perform itself. A
            // failed action shows its message and never starts a flush.
            runCatching(action).onFailure { failure -> status.text = failure.message; status.visibility = android.view.View.VISIBLE; return }
            saving = true
            // The background work gets only the application context, not the activity.
            val context = activity.applicationContext
            BackgroundWork.run({ FeaturePlugins.flush(context) }, { flushed ->
                saving = false
                // The flag is cleared before this check, so a later tap can save again even if the
                // panel has gone away.
                if (activity.isFinishing || activity.isDestroyed || !layout.isAttachedToWindow) return@run
                if (flushed.isSuccess) success()
                // A failure with no message falls back to a fixed retry prompt.
                flushed.exceptionOrNull()?.let { failure -> status.text = failure.message ?: "设置未保存，请重试。"; status.visibility = android.view.View.VISIBLE }
            })
        }
        when (id) {
            "common" -> AppUi.label(box, "在短语库的常用页添加文字。下拉键盘上的短语库图标，可快速粘贴前五条常用内容。只保存你主动添加的内容。", 14f, true)
            "double_pinyin" -> {
                AppUi.row(box, "双拼方案", DoublePinyinSchemes.selected(activity).name, "double_pinyin") { activity.startActivity(Intent(activity, DoublePinyinActivity::class.java)) }
                val preview = AppUi.card(box, 16, true)
                AppUi.label(preview, "中国 · zhōng guó", 20f)
                val code = DoublePinyinCodeView(activity)
                val example = DoublePinyinSchemes.examples(activity).getString("中国")!!
                code.show(example)
                // This repeats the same example on the next main-thread pass, but only if the view
                // is then shown.
                code.post { if (code.isShown) code.show(example) }
                // The width is match parent (-1). The height is 54dp scaled by the font scale, for
                // example 1.3 gives 70dp after truncation.
                preview.addView(code, LinearLayout.LayoutParams(-1, AppUi.dp(activity, (54 * activity.resources.configuration.fontScale).toInt())))
                AppUi.label(box, "启用后，中文改用所选双拼方案。按住学习键可以查看键位。", 13f, true)
                AppUi.toggle(box, "允许全拼混输", "开启后，双拼和全拼都能输入", DoublePinyinSchemes.mixed(activity)) { value -> perform(box, changed) { DoublePinyinSchemes.setMixed(activity, value) } }
            }
            "emoji" -> AppUi.row(box, "表情键动作", "设置轻点、上滑和下滑动作", "emoji") { openSettings(activity, "emoji") }
            "ai" -> {
                AppUi.label(box, "选择指令后，文字会发送至你选择的服务。", 14f, true)
                AppUi.row(box, "AI 服务", if (AiSettings(activity).configured()) AiSettings(activity).serviceLabel() else "连接服务", "ai") { openSettings(activity, "ai") }
                AppUi.row(box, "AI 指令", "译为英文、润色与自定义处理", "common") { openSettings(activity, "prompts") }
            }
            "copied", "input" -> {
                AppUi.label(box, "记录加密保存在本机，不参与系统备份。随时可暂停或清空。", 14f, true)
                AppUi.label(box, if (id == "copied") "输入法运行且系统允许时保存复制的纯文本；敏感内容不记录。" else "保存通过 inputapp.example 输入的文字；密码和隐私输入不记录。", 13f, true)
                val limits = listOf(50, 100, 300, 500)
                val ages = listOf(1, 7, 30, 90)
                // The returned spinners are read only when a button is tapped, so the saved values
                // are whatever is selected at that moment.
                val limit = renderChoice(box, activity, draft, id, "保存数量", "limit", limits, FeaturePlugins.limit(activity, id), "条")
                val age = renderChoice(box, activity, draft, id, "保存期限", "days", ages, FeaturePlugins.days(activity, id), "天")
                AppUi.button(box, if (FeaturePlugins.recording(activity, id)) "保存记录设置" else "同意并开启记录", !FeaturePlugins.recording(activity, id)) {
                    val count = limits[limit.selectedItemPosition]; val days = ages[age.selectedItemPosition]
                    perform(box, changed) { FeaturePlugins.configureHistory(activity, id, true, count, days) }
                }
                AppUi.button(box, if (FeaturePlugins.recording(activity, id)) "暂停记录" else "暂不开启") { val count = limits[limit.selectedItemPosition]; val days = ages[age.selectedItemPosition]; perform(box, changed) { FeaturePlugins.configureHistory(activity, id, false, count, days) } }
            }
        }
        // An inactive feature gets only the enable button, and the practice button is skipped.
        if (!FeaturePlugins.active(activity, id)) {
            AppUi.button(box, if (id == "double_pinyin") "启用双拼" else "启用功能", true) { perform(box, changed) { FeaturePlugins.enable(activity, id, true) } }
            return
        }
        // Practice is offered only once the feature is ready. The label changes once its learning
        // status is "completed".
        if (FeaturePlugins.ready(activity, id)) AppUi.button(box, if (LearningProgress.status(activity, id) == "completed") "再试一次" else "试一下", true, practice)
    }

    private fun renderChoice(
        layout: LinearLayout,
        activity: Activity,
        draft: android.os.Bundle,
        id: String,
        title: String,
        key: String,
        values: List<Int>,
        fallback: Int,
        unit: String
    ): Spinner {
        AppUi.label(layout, title, 15f)
        val spinner = Spinner(activity).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, values.map { "$it $unit" })
            // Draft keys combine the id and the key, for example "copied.limit". A stored value
            // that is not in the list gives indexOf -1, which is raised to 0, so 200 selects 50.
            setSelection(values.indexOf(draft.getInt("$id.$key", fallback)).coerceAtLeast(0))
            contentDescription = title
            onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                // Each pick is written back to the draft at once, so it survives a rebuild even if
                // it is never saved.
                override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, rowId: Long) { draft.putInt("$id.$key", values[position]) }
                override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
            }
        }
        AppUi.choice(layout, spinner)
        return spinner
    }
}
