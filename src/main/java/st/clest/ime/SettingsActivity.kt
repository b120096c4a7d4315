/*
 * Hosts the keyboard's settings sub-pages in one activity. It picks the page from saved state or
 * the launch intent, and render() rebuilds the whole view tree whenever the page or its data
 * changes. navigate() and back() move between pages, guarded by the dirty flag that text watchers
 * set and successful saves clear. The activity finishes rather than showing a home page of its
 * own. Prompt, emoji, symbol and service settings save on the UI thread, while adding or removing
 * personal words and importing files run on worker threads through an Engine and report back with
 * runOnUiThread.
 */
package st.clest.ime

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import org.json.JSONArray
import org.json.JSONObject

class SettingsActivity : Activity() {
    /**
     * Set at the start of onCreate, before any redirect or render, so every page builder and click
     * handler can read it.
     */
    private lateinit var ai: AiSettings
    /**
     * True once a watched field or the service switch changes after the last render or save.
     * navigate asks before leaving while it is set, and render clears it because the rebuilt
     * fields show stored values.
     */
    private var dirty = false
    /**
     * The scroll view wrapping the current page, taken from the screen's parent in render.
     * navigate uses it to drop focus and passes its window token to hide the soft keyboard; if the
     * parent is not a ScrollView both calls get null.
     */
    private var pageScroll: ScrollView? = null
    /**
     * Tracks whether backCallback is registered with the dispatcher, so render registers or
     * unregisters it only when the need changes and never twice.
     */
    private var registeredBack = false
    /**
     * Lazy so that the instance unregistered later is the same one that was registered; a fresh
     * instance would not match.
     */
    private val backCallback by lazy { OnBackInvokedCallback { back() } }
    /**
     * The current page key. onCreate sets it from saved state or the launch extra, and navigate
     * changes it just before rendering.
     */
    private var page = "home"

    /**
     * Chooses the parent page from the page the activity was launched on. Launched on shortcuts,
     * every other page returns to shortcuts; launched on emoji_data, about returns to emoji_data;
     * everything else goes home, which navigate turns into finish(). Example: started with
     * page=shortcuts and now on symbols, back goes to shortcuts; on shortcuts itself it goes home.
     */
    private fun back() {
        navigate(when {
            intent.getStringExtra("page") == "shortcuts" && page != "shortcuts" -> "shortcuts"
            intent.getStringExtra("page") == "emoji_data" && page == "about" -> "emoji_data"
            else -> "home"
        })
    }

    private fun dp(v: Int) = UiStyle.dp(this, v)
    private val colors get() = AppUi.colors(this)
    /**
     * Plugins open as a separate activity and leave this page and the dirty flag untouched.
     * Otherwise, unsaved edits stop the move behind a dialog. Choosing to discard clears dirty and
     * calls navigate again, so the same checks run without the prompt. Home has no page here and
     * finishes the activity.
     */
    private fun navigate(destination: String) {
        if (destination == "plugins") {
            startActivity(Intent(this, PluginActivity::class.java))
            return
        }
        if (dirty) {
            AlertDialog.Builder(this)
                .setTitle("还有未保存的修改")
                .setMessage("返回前可以继续编辑，或放弃这次修改。")
                .setPositiveButton("继续编辑") { dialog, which -> UiStyle.dialogTap(dialog, which) }
                .setNegativeButton("放弃修改") { dialog, which ->
                    UiStyle.dialogTap(dialog, which)
                    // Cleared first so that the repeated call passes the dirty check instead of
                    // reopening this dialog.
                    dirty = false
                    navigate(destination)
                }
                .show().also(UiStyle::dialogFeedback)
            return
        }
        if (destination == "home") return finish()
        // Focus is cleared and the soft keyboard hidden before the old fields are discarded, so no
        // keyboard stays up over the new page.
        pageScroll?.clearFocus()
        getSystemService(InputMethodManager::class.java)!!
            .hideSoftInputFromWindow(pageScroll?.windowToken, 0)
        page = destination
        render()
    }

    /**
     * System back on older platforms; on API 33 and later, render registers backCallback for
     * non-home pages instead. Any page other than home goes through back(), and home falls through
     * to the default handling.
     */
    @Deprecated("Android callback")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (page != "home") back() else super.onBackPressed()
    }

    /**
     * Re-renders on return when state may have changed outside this activity. On the emoji page
     * with the emoji plugin gone, render redirects to the plugin screen and finishes.
     */
    override fun onResume() {
        super.onResume()
        if (page == "emoji" && !FeaturePlugins.installed(this, "emoji")) {
            render()
        } else if (::ai.isInitialized && page == "home") {
            render()
        }
    }

    /**
     * Saving the page lets onCreate restore it before the launch extra is read; the restored value
     * skips the allowed-page check there.
     */
    override fun onSaveInstanceState(out: Bundle) {
        out.putString("page", page)
        super.onSaveInstanceState(out)
    }

    /**
     * Any edit marks the page dirty, including a later setText, so callers attach the watcher
     * after setting the field's initial text. Text set before the watcher exists does not count as
     * an edit.
     */
    private fun watch(field: EditText) {
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                dirty = true
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
    }

    /**
     * Vertical container with the padding used for dialog bodies and form stacks.
     */
    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(22), dp(20), dp(22), dp(24))
    }

    /**
     * Maps a size to a style. Exactly 18 becomes a section heading, anything below 18 becomes a
     * 13-point secondary label, and larger sizes keep their size as primary text. Example: the
     * default 16 and the 14 used for field titles both render at 13 as secondary; 24 stays 24 and
     * is not secondary.
     */
    private fun label(
        box: LinearLayout,
        text: String,
        size: Float = 16f,
    ) = if (size == 18f) {
        AppUi.section(box, text)
    } else {
        AppUi.label(box, text, if (size < 18f) 13f else size, size < 18f)
    }

    /**
     * Picks the style from the text's wording. Text starting with 保存 gets the primary button, and
     * text starting with 清空, 删除 or 移除 gets a destructive one. The rest become rows whose page key
     * depends on substrings. Example: 添加自定义指令 contains 指令, so its row uses ai; 词库与第三方组件许可 contains
     * 许可 and uses about; 导出个人词库 matches neither and uses data.
     */
    private fun button(
        box: LinearLayout,
        text: String,
        click: () -> Unit,
    ) {
        if (text.startsWith("保存")) {
            AppUi.button(box, text, true, click)
        } else if (text.startsWith("清空") || text.startsWith("删除") || text.startsWith("移除")) {
            AppUi.styleButton(AppUi.button(box, text, onClick = click), destructive = true)
        } else {
            val page = when {
                "指令" in text || "模板" in text -> "ai"
                "许可" in text -> "about"
                else -> "data"
            }
            AppUi.row(box, text, page = page, onClick = click)
        }
    }

    /**
     * Opens an add or edit dialog for one entry of prompts; a null index means a new entry
     * appended at the end. On success the whole array is saved through ai.setPrompts and the page
     * is re-rendered, so the caller's rows match the stored list.
     */
    private fun editPrompt(prompts: JSONArray, index: Int? = null) {
        val current = index?.let(prompts::getJSONObject)
        val fields = column()
        label(fields, "指令名称", 14f)
        val name = EditText(this).apply {
            hint = "例如：整理成待办"
            contentDescription = "指令名称"
            isSingleLine = true
            setText(current?.optString("name").orEmpty())
            AppUi.field(this)
        }
        fields.addView(name)
        label(fields, "处理方式", 14f)
        val prompt = EditText(this).apply {
            hint = "告诉 AI 如何处理选中的文字"
            contentDescription = "指令内容"
            minLines = 3
            maxLines = 6
            inputType =
                InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE
            setText(current?.optString("prompt").orEmpty())
            AppUi.field(this)
            gravity = Gravity.TOP or Gravity.START
        }
        fields.addView(prompt)
        // The positive button gets no listener at build time. Its click is handled through
        // UiStyle.onClick once the dialog is shown, and dismiss is called only after both fields
        // pass validation.
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (index == null) "添加指令" else "编辑指令")
            .setView(ScrollView(this).apply { addView(fields) })
            .setPositiveButton("保存", null)
            .setNegativeButton("取消") { dialog, which -> UiStyle.dialogTap(dialog, which) }
            .create()
        // getButton has a button to return only after the dialog is shown, which is why the
        // handler is attached in the show listener.
        dialog.setOnShowListener {
            UiStyle.onClick(dialog.getButton(AlertDialog.BUTTON_POSITIVE)!!) {
                if (name.text.isBlank()) {
                    name.error = "请填写名称"
                    return@onClick
                }
                if (prompt.text.isBlank()) {
                    prompt.error = "请填写处理方式"
                    return@onClick
                }
                // For an existing entry, this fills in the object already held in prompts, so keys
                // other than name and prompt survive the edit.
                val entry = current ?: JSONObject()
                entry.put("name", name.text.toString().trim())
                    .put("prompt", prompt.text.toString().trim())
                // put(index, entry) replaces the slot in place, while a new entry goes to the end
                // of the array.
                if (index == null) prompts.put(entry) else prompts.put(index, entry)
                ai.setPrompts(prompts)
                dialog.dismiss()
                render()
            }
        }
        dialog.show()
        UiStyle.dialogFeedback(dialog)
    }

    /**
     * Lists only catalog templates not already among the saved prompts, and shows a toast instead
     * if none remain. checked runs in parallel with available, holding one flag per listed
     * template.
     */
    private fun addTemplates() {
        val existing = ai.prompts()
        val available = AiPromptCatalog.templates
            .filterNot { AiPromptCatalog.contains(existing, it) }
        if (available.isEmpty()) return toast("全部模板都已加入")
        val checked = BooleanArray(available.size)
        val dialog = AlertDialog.Builder(this)
            .setTitle("灵感模板")
            .setMultiChoiceItems(
                available.map { "${it.name} · ${it.subtitle}" }.toTypedArray(),
                checked,
            ) { dialog, which, selected ->
                UiStyle.tapFeedback((dialog as AlertDialog).listView)
                checked[which] = selected
            }
            .setNegativeButton("取消") { dialog, which -> UiStyle.dialogTap(dialog, which) }
            .setPositiveButton("添加") { dialog, which ->
                UiStyle.dialogTap(dialog, which)
                // Prompts are read again on confirm and each checked template is checked against
                // them again, so a template saved in the meantime is not added twice.
                val prompts = ai.prompts()
                available.forEachIndexed { index, template ->
                    if (checked[index] && !AiPromptCatalog.contains(prompts, template)) {
                        prompts.put(template.json())
                    }
                }
                // Nothing is written or re-rendered when no box was ticked.
                if (checked.any { it }) {
                    ai.setPrompts(prompts)
                    render()
                }
            }
            .create()
        dialog.show()
        UiStyle.dialogFeedback(dialog)
    }

    /**
     * The page comes from the saved bundle first, then from the launch extra if it is one of the
     * listed keys, and otherwise falls back to home. Example: an extra of plugins or an unknown
     * key yields home, which hands over to MainActivity's settings tab and finishes. The AI pages
     * need the ai plugin and redirect to its plugin screen when it is missing.
     */
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        ai = AiSettings(this)
        page = b?.getString("page")
            ?: intent.getStringExtra("page")?.takeIf {
                it in setOf("ai", "prompts", "emoji", "symbols", "shortcuts", "emoji_data", "data", "about")
            } ?: "home"
        if (page == "home") {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .putExtra("tab", "settings"),
            )
            return finish()
        }
        if (page in setOf("ai", "prompts") && !FeaturePlugins.installed(this, "ai")) {
            startActivity(Intent(this, PluginActivity::class.java).putExtra("plugin", "ai"))
            return finish()
        }
        render()
    }

    /**
     * Rebuilds the whole screen for the current page. It checks the emoji plugin, resets dirty,
     * syncs the back callback, then creates a fresh screen and fills it from the page block that
     * matches. Handlers that change stored data call render again so the view reflects the change.
     */
    private fun render() {
        if (page == "emoji" && !FeaturePlugins.installed(this, "emoji")) {
            startActivity(Intent(this, PluginActivity::class.java).putExtra("plugin", "emoji"))
            return finish()
        }
        // The fields are about to be recreated from stored values, so nothing on screen is
        // unsaved.
        dirty = false
        // On API 33 and later, back goes through the dispatcher. The callback is held only while
        // the page is not home, and registeredBack keeps registration in step with that.
        if (Build.VERSION.SDK_INT >= 33) {
            val current = page != "home"
            if (current != registeredBack) {
                if (current) {
                    onBackInvokedDispatcher.registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        backCallback,
                    )
                } else {
                    onBackInvokedDispatcher.unregisterOnBackInvokedCallback(backCallback)
                }
                registeredBack = current
            }
        }
        // The footer is created for every page but passed to the screen only for emoji, symbols
        // and ai, the pages that put their save buttons in it.
        val footer = AppUi.footer(this)
        val box = AppUi.screen(
            this,
            when (page) {
                "ai" -> "AI 服务"
                "prompts" -> "AI 指令"
                "symbols" -> "快捷符号"
                "emoji" -> "快捷表情"
                "emoji_data" -> "表情数据"
                "shortcuts" -> "快捷输入"
                "data" -> "词库与个人数据"
                else -> "关于 cle.st"
            },
            onBack = ::back,
            footer = footer.takeIf { page in setOf("emoji", "symbols", "ai") },
        )
        // Kept for navigate, which needs a view from this window to hide the keyboard.
        pageScroll = box.parent as? ScrollView
        // The emoji row appears only when the emoji plugin is installed, so this page never links
        // to a page that render would redirect away from.
        if (page == "shortcuts") {
            AppUi.label(box, "上滑快捷输入", 24f)
            AppUi.label(box, "按住符号或表情键向上滑，选择常用项。", 14f, secondary = true)
            val group = AppUi.group(box)
            AppUi.row(group, "快捷符号", "中文与英文各五项", "symbols") {
                navigate("symbols")
            }
            if (FeaturePlugins.installed(this, "emoji")) {
                AppUi.row(
                    group,
                    "快捷表情",
                    EmojiSettings.load(this).joinToString("  "),
                    "emoji",
                ) { navigate("emoji") }
            }
        }
        // Shows counts from the loaded catalog and links to about; back() returns from about to
        // this page when the activity was launched on emoji_data.
        if (page == "emoji_data") {
            val catalog = EmojiCatalog.load(this)
            AppUi.label(box, "Unicode ${catalog.version}", 27f)
            AppUi.label(
                box,
                "${catalog.entries.size} 个表情 · ${catalog.categories.size} 个分类",
                16f,
            )
            EmojiPicker.preview(box)
            AppUi.label(
                box,
                "表情目录与彩色字体随安装包提供。目标应用的显示效果取决于它自己的字体支持。",
                14f,
                secondary = true,
            )
            AppUi.row(
                box,
                "数据来源与许可",
                "Unicode 与 Noto Emoji",
                "about",
            ) { navigate("about") }
        }
        // Each stored emoji gets a tier row whose field opens the picker; fields collects the
        // fields in tier order for the save button.
        if (page == "emoji") {
            label(box, "五个上滑快捷项", 24f)
            GesturePreviewView(this, EmojiSettings.load(this), true).also {
                box.addView(it, LinearLayout.LayoutParams(-1, dp(90)))
            }
            label(box, "从近到远五档，点击下方表情即可更换。")
            val labels = EmojiSettings.load(this)
            val fields = ArrayList<EditText>()
            labels.forEachIndexed { index, appearance ->
                val row = LinearLayout(this).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(16), dp(6), dp(8), dp(6))
                    background = AppUi.surface(this@SettingsActivity, colors.surface, 12)
                    addView(TextView(this@SettingsActivity).apply {
                        text = "第 ${index + 1} 档"
                        textSize = 16f
                        setTextColor(colors.ink)
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                }
                box.addView(
                    row,
                    LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(8) },
                )
                row.addView(
                    EditText(this).apply {
                        hint = "表情"
                        contentDescription = "第 ${index + 1} 档常用表情"
                        setText(appearance)
                        isSingleLine = true
                        AppUi.field(this)
                        // Not focusable, so only the picker changes the text. Its setText fires
                        // the watcher and marks the page dirty.
                        isFocusable = false
                        isFocusableInTouchMode = false
                        isCursorVisible = false
                        setOnClickListener {
                            EmojiPicker.show(this@SettingsActivity) { selected -> setText(selected) }
                        }
                        gravity = Gravity.CENTER
                        typeface = EmojiCatalog.load(this@SettingsActivity).typeface
                        textSize = 26f
                        // The id list has five entries, so this expects at most five stored emoji;
                        // a sixth index would throw.
                        id = listOf(
                            R.id.emoji_one, R.id.emoji_two, R.id.emoji_three,
                            R.id.emoji_four, R.id.emoji_five,
                        )[index]
                        watch(this)
                        fields.add(this)
                    },
                    LinearLayout.LayoutParams(dp(84), -2),
                )
            }
            button(footer, "保存常用表情") {
                // Values are trimmed before saving. If the save throws, its message is shown and
                // dirty stays set, so leaving still asks first.
                runCatching {
                    EmojiSettings.save(this, fields.map { it.text.toString().trim() })
                }.onSuccess {
                    dirty = false
                    toast("已保存，下次打开键盘生效")
                }.onFailure { toast(it.message ?: "请检查表情") }
            }
            // Clears only the recent-emoji list; the tier fields and dirty are untouched.
            button(box, "清空最近使用的表情") {
                EmojiSettings.restoreRecent(this, emptyList())
                toast("已清空最近使用")
            }
        }
        // The preview shows only the Chinese set. renderFields returns each mode's fields in tier
        // order, and save passes both lists untrimmed, unlike the emoji save.
        if (page == "symbols") {
            label(box, "五档常用符号", 24f)
            GesturePreviewView(this, SymbolSettings.load(this, english = false)).also {
                box.addView(it, LinearLayout.LayoutParams(-1, dp(90)))
            }
            label(box, "从近到远五档，每档 1 至 4 个符号。")
            val chinese = renderFields(box, english = false)
            val english = renderFields(box, english = true)
            // A failed save shows its message and leaves dirty set.
            button(footer, "保存上滑符号") {
                runCatching {
                    SymbolSettings.save(
                        this,
                        chinese.map { it.text.toString() },
                        english.map { it.text.toString() },
                    )
                }.onSuccess {
                    dirty = false
                    toast("已保存，下次打开键盘生效")
                }.onFailure { toast(it.message ?: "请检查符号") }
            }
            button(box, "清空最近使用的符号") {
                SymbolSettings.restoreRecent(this, emptyList())
                toast("已清空最近使用")
            }
        }
        // The key field always starts empty. Its hint says whether a key is already stored, and
        // leaving it blank on save keeps that key.
        if (page == "ai") {
            label(box, "连接你的 AI 服务", 24f)
            val enabled = Switch(this).apply {
                text = "候选增强（可选）"
                textSize = 17f
                setTextColor(colors.ink)
                setPadding(0, dp(16), 0, dp(16))
                isChecked = ai.enabled
                id = R.id.ai_enabled
                // Toggling the switch counts as an unsaved change, just like text edits.
                setOnCheckedChangeListener { _, _ -> dirty = true }
                setOnClickListener { UiStyle.tapFeedback(this) }
            }
            label(box, "选择指令后，所选文字会发送至此服务。结果先预览，再由你确认替换。")
            val endpoint = renderField(box, "服务地址", "https://host/v1", ai.endpoint, R.id.ai_endpoint)
            val model = renderField(box, "模型名称", "服务提供的模型名称", ai.model, R.id.ai_model)
            val secret = renderField(
                box,
                "API 密钥",
                if (ai.key.isNotEmpty()) "已保存密钥；留空保留" else "API 密钥",
                "",
                R.id.ai_secret,
                secret = true,
            )
            box.addView(enabled)
            label(
                box,
                "开启后会发送最多 64 项候选，以及光标前最多 256 个字符；密码和隐私输入不发送。",
                13f,
            )
            button(footer, "保存 AI 设置") {
                try {
                    // A blank endpoint is not validated, so it can be saved while the switch is
                    // off.
                    if (endpoint.text.isNotBlank()) {
                        ai.validateEndpoint(endpoint.text.toString())
                    }
                    // With the switch on, all three values must be present, the key either typed
                    // now or already stored. Example: switch on, endpoint and model filled, secret
                    // blank and a key already stored passes; with no stored key it fails with this
                    // message.
                    require(
                        !enabled.isChecked || (
                            endpoint.text.isNotBlank() &&
                                model.text.isNotBlank() &&
                                (secret.text.isNotBlank() || ai.key.isNotBlank())
                            )
                    ) { "请填写服务、模型和密钥" }
                    // Every check above runs before any assignment, so a rejected save changes no
                    // setting.
                    // This page is the user's own service; saving it makes that the one in use.
                    ai.service = AiSettings.CUSTOM
                    ai.endpoint = endpoint.text.toString()
                    ai.model = model.text.toString()
                    ai.enabled = enabled.isChecked
                    if (secret.text.isNotBlank()) ai.key = secret.text.toString()
                    // Clearing the field fires the watcher, so dirty must be reset after it;
                    // swapping these two lines would leave a saved page marked unsaved.
                    secret.setText("")
                    dirty = false
                    toast("已保存")
                } catch (e: Exception) {
                    toast(e.message ?: "设置无效")
                }
            }
            // Removes the stored key and turns the feature off, then re-renders so the switch and
            // the key hint show the new state.
            button(box, "删除密钥并关闭云端") {
                ai.key = ""
                ai.enabled = false
                render()
            }
        }
        // One row per saved prompt, each with move-up, delete and edit buttons. Every handler
        // captures its loop index and the same prompts array. Each change saves and re-renders, so
        // the indices always match the rebuilt rows.
        if (page == "prompts") {
            AppUi.label(box, "选择一种处理方式", 24f)
            AppUi.label(box, "在键盘中选指令，先预览结果，再确认替换。", 14f, secondary = true)
            val prompts = ai.prompts()
            for (index in 0 until prompts.length()) {
                val entry = prompts.getJSONObject(index)
                val row = LinearLayout(this).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(12), dp(8), dp(8), dp(8))
                    background = AppUi.surface(this@SettingsActivity, colors.surface, 12)
                    addView(
                        TextView(this@SettingsActivity).apply {
                            text = entry.optString("name")
                            textSize = 15f
                            includeFontPadding = false
                            setTextColor(colors.ink)
                        },
                        LinearLayout.LayoutParams(0, -2, 1f),
                    )
                    addView(Button(this@SettingsActivity).apply {
                        text = "↑"
                        contentDescription = "上移${entry.optString("name")}"
                        UiStyle.button(this)
                        UiStyle.iconButton(this, "move_up")
                        // The first row cannot move up; the check inside the click repeats that
                        // guard.
                        isEnabled = index > 0
                        layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
                        UiStyle.onClick(this) {
                            // Swaps this entry with the previous one. Example: moving index 2 puts
                            // the old index-1 entry at 2 and this entry at 1.
                            if (index > 0) {
                                val before = prompts.getJSONObject(index - 1)
                                prompts.put(index - 1, entry)
                                prompts.put(index, before)
                                ai.setPrompts(prompts)
                                render()
                            }
                        }
                    })
                    addView(Button(this@SettingsActivity).apply {
                        text = "删"
                        contentDescription = "删除${entry.optString("name")}"
                        UiStyle.button(this)
                        UiStyle.iconButton(this, "trash")
                        layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
                        UiStyle.onClick(this) {
                            // remove shifts later entries down by one, and render rebuilds the
                            // rows with the new indices.
                            prompts.remove(index)
                            ai.setPrompts(prompts)
                            render()
                        }
                    })
                    addView(Button(this@SettingsActivity).apply {
                        text = "编辑"
                        contentDescription = "编辑${entry.optString("name")}"
                        UiStyle.button(this)
                        UiStyle.iconButton(this, "edit_menu")
                        UiStyle.onClick(this) { editPrompt(prompts, index) }
                    }, LinearLayout.LayoutParams(dp(48), dp(48)))
                }
                box.addView(row, LinearLayout.LayoutParams(-1, -2).also {
                    it.topMargin = dp(8)
                })
            }
            button(box, "添加自定义指令") { editPrompt(prompts) }
            button(box, "从灵感模板添加") { addTemplates() }
        }
        if (page == "data") {
            label(box, "个人词语", 24f)
            button(box, "添加自定义词语与读音") {
                // Word and reading are read on the UI thread. Parsing and the store update then
                // run on a worker thread, which reports back through runOnUiThread.
                val fields = column()
                val word = EditText(this).apply { hint = "词语，如自定义人名" }
                val reading = EditText(this).apply {
                    hint = "本调拼音，如 zhang1 san1"
                    inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                }
                AppUi.field(word)
                fields.addView(word)
                AppUi.field(reading)
                fields.addView(reading)
                AlertDialog.Builder(this)
                    .setTitle("个人词库")
                    .setView(fields)
                    .setNegativeButton("取消") { dialog, which ->
                        UiStyle.dialogTap(dialog, which)
                    }
                    .setPositiveButton("添加") { dialog, which ->
                        UiStyle.dialogTap(dialog, which)
                        val wordText = word.text.toString()
                        val readingText = reading.text.toString()
                        Thread {
                            try {
                                val parsed = JSONArray()
                                // Splits the reading on whitespace. Each token must be lowercase
                                // letters or v followed by a tone digit from 1 to 5, and is stored
                                // as a syllable and a tone. Example: zhang1 san1 gives zhang with
                                // tone 1 and san with tone 1. A blank reading yields one empty
                                // token, which fails the check and shows the invalid toast.
                                readingText.trim().split(Regex("\\s+")).forEach { item ->
                                    require(item.matches(Regex("[a-zv]+[1-5]"))) {
                                        "拼音需为字母加 1–5 声调"
                                    }
                                    parsed.put(
                                        JSONObject()
                                            .put("syllable", item.dropLast(1))
                                            .put("tone", item.last().digitToInt()),
                                    )
                                }
                                updatePersonal(
                                    "add_word",
                                    "text" to wordText,
                                    "reading" to parsed,
                                )
                                runOnUiThread {
                                    toast("已添加，下次打开键盘生效")
                                    render()
                                }
                            } catch (_: Exception) {
                                runOnUiThread { toast("词语或读音无效") }
                            }
                        }.start()
                    }
                    .show().also(UiStyle::dialogFeedback)
            }
            // A failed read leaves custom null, so the list below shows no rows instead of failing
            // the page.
            val custom = runCatching {
                PersonalStore(this).read().data.optJSONArray("custom")
            }.getOrNull()
            for (index in 0 until (custom?.length() ?: 0)) {
                val word = custom?.getJSONObject(index)?.getString("text") ?: continue
                // Each custom word gets its own remove button. Removal runs through updatePersonal
                // on a worker thread and re-renders on success.
                button(box, "移除自定义词：$word") {
                    Thread {
                        try {
                            updatePersonal("remove_word", "text" to word)
                            runOnUiThread { render() }
                        } catch (_: Exception) {
                            runOnUiThread { toast("操作失败") }
                        }
                    }.start()
                }
            }
            label(box, "备份与恢复", 18f)
            // Request codes 1, 2 and 3 select the export, personal import and resource import
            // branches in onActivityResult.
            button(box, "导出个人词库") {
                val export = Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .setType("application/json")
                    .putExtra(Intent.EXTRA_TITLE, "clest-personal.json")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                @Suppress("DEPRECATION")
                startActivityForResult(export, 1)
            }
            button(box, "导入个人词库") {
                @Suppress("DEPRECATION")
                startActivityForResult(
                    Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .setType("application/json")
                        .addCategory(Intent.CATEGORY_OPENABLE),
                    2,
                )
            }
            button(box, "清空个人词库") {
                AlertDialog.Builder(this)
                    .setMessage("清空学习记录和固定偏好？此操作不可撤销。")
                    .setPositiveButton("清空") { dialog, which ->
                        UiStyle.dialogTap(dialog, which)
                        // Writes a fresh empty structure directly, without the engine; a write
                        // failure shows a toast instead of crashing.
                        runCatching {
                            PersonalStore(this).write(
                                JSONObject(
                                    """{"version":2,"words":{},"adjacent":{},"preferences":{}}""",
                                ),
                            )
                        }.onSuccess { toast("已清空，下次打开键盘生效") }
                            .onFailure { toast("个人词库无法读取，原文件已保留") }
                    }
                    .setNegativeButton("取消") { dialog, which ->
                        UiStyle.dialogTap(dialog, which)
                    }
                    .show().also(UiStyle::dialogFeedback)
            }
            label(box, "基础资源", 18f)
            button(box, "导入词库文件") {
                @Suppress("DEPRECATION")
                startActivityForResult(
                    Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .setType("application/zip")
                        .addCategory(Intent.CATEGORY_OPENABLE),
                    3,
                )
            }
        }
        if (page == "about") {
            AppUi.card(box, 24, focusable = true).apply {
                addView(
                    AppUi.icon(this@SettingsActivity, "typing", 48),
                    LinearLayout.LayoutParams(-1, dp(80)),
                )
                AppUi.label(this, "cle.st", 32f).gravity = Gravity.CENTER
            }
            button(box, "词库与第三方组件许可") {
                // Builds one text from every file under the lexicon licenses folder, followed by
                // the notices file and the emoji license files. These assets are read on the UI
                // thread when the button is tapped.
                val text = buildString {
                    assets.list("lexicon-licenses")?.forEach { name ->
                        append("\n\n")
                        append(name)
                        append("\n\n")
                        append(assets.open("lexicon-licenses/$name").bufferedReader().use { it.readText() })
                    }
                    append("\n\n第三方代码许可\n\n")
                    append(assets.open("THIRD_PARTY_NOTICES.txt").bufferedReader().use { it.readText() })
                    append("\n\nUnicode 18.0 表情数据与 Noto Emoji 彩色字体\n")
                    for (name in listOf("UNICODE-LICENSE.txt", "OFL.txt")) {
                        append("\n\n")
                        append(name)
                        append("\n\n")
                        append(assets.open("emoji/$name").bufferedReader().use { it.readText() })
                    }
                }
                AlertDialog.Builder(this)
                    .setTitle("署名与许可")
                    .setView(ScrollView(this).apply {
                        addView(
                            TextView(this@SettingsActivity).apply {
                                setText(text)
                                setPadding(24, 24, 24, 24)
                                setTextIsSelectable(true)
                            },
                        )
                    })
                    .setPositiveButton("关闭") { dialog, which -> UiStyle.dialogTap(dialog, which) }
                    .show().also(UiStyle::dialogFeedback)
            }
            // The version name comes from the installed package info.
            label(box, "版本 " + packageManager.getPackageInfo(packageName, 0).versionName)
        }
    }

    /**
     * Adds a section for one mode and one row per stored symbol tier. It returns the fields in
     * tier order, so save receives lists aligned with the stored tiers. The watcher is attached
     * after setText, so the loaded values do not mark the page dirty.
     */
    private fun renderFields(box: LinearLayout, english: Boolean): List<EditText> {
        label(box, if (english) "英文模式" else "中文模式", 18f)
        val values = SymbolSettings.load(this, english)
        return values.mapIndexed { index, value ->
            val row = LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(5), dp(8), dp(5))
                background = AppUi.surface(this@SettingsActivity, colors.surface, 12)
                addView(TextView(this@SettingsActivity).apply {
                    text = "第 ${index + 1} 档"
                    textSize = 16f
                    setTextColor(colors.ink)
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }
            val field = EditText(this).apply {
                val mode = if (english) "英文" else "中文"
                contentDescription = "${mode}第 ${index + 1} 档固定符号"
                setText(value)
                isSingleLine = true
                AppUi.field(this)
                gravity = Gravity.CENTER
                textSize = 22f
                watch(this)
            }
            row.addView(field, LinearLayout.LayoutParams(dp(108), -2))
            box.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            field
        }
    }

    /**
     * Labels a single-line field, adds it to box and returns it. A secret field uses password
     * input and is excluded from saved view state, so its text is not restored when the activity
     * is recreated. Other fields, including the model name, use URI input. watch follows setText,
     * so the initial value does not count as an edit.
     */
    private fun renderField(
        box: LinearLayout,
        title: String,
        hint: String,
        value: String,
        id: Int,
        secret: Boolean = false,
    ): EditText {
        label(box, title, 14f)
        return EditText(this).apply {
            this.hint = hint
            isSingleLine = true
            this.id = id
            isSaveEnabled = !secret
            setText(value)
            inputType = InputType.TYPE_CLASS_TEXT or
                if (secret) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_VARIATION_URI
            AppUi.field(this)
            watch(this)
            box.addView(this)
        }
    }

    /**
     * Ignores cancelled picks and results without a URI, then branches on the request code set by
     * the data page buttons. The outer runCatching covers only work on this thread: export runs
     * here, while both imports catch and report their own failures on worker threads.
     */
    @Deprecated("Android callback")
    @Suppress("DEPRECATION")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        if (result != RESULT_OK || data == null) return
        val locator = data.data ?: return
        runCatching {
            when (request) {
                1 -> {
                    // Exports the store's current data as JSON text; the toast is shown after the
                    // writer closes.
                    contentResolver.openOutputStream(locator)?.bufferedWriter()?.use {
                        it.write(PersonalStore(this).read().data.toString())
                    }
                    toast("已导出")
                }
                // Reads the file, parses it as JSON and runs it through the engine's import before
                // writing it to the store, so the store is written only if the engine call
                // returns. If the stream cannot be opened, the thread ends without a toast.
                2 -> Thread {
                    runCatching {
                        val value = contentResolver.openInputStream(locator)
                            ?.use { ResourceStore.readLimited(it, 8388608) }
                            ?.toString(Charsets.UTF_8)
                            ?: return@Thread
                        val json = JSONObject(value)
                        Engine(ResourceStore.load(this)).use { engine ->
                            engine.call("import", "data" to json)
                        }
                        PersonalStore(this).write(json)
                    }.onSuccess {
                        runOnUiThread { toast("已导入，下次打开键盘生效") }
                    }.onFailure {
                        runOnUiThread { toast("词库格式不支持") }
                    }
                }.start()
                // Shows a toast at once, then installs the zip on a worker thread; success and
                // failure each end in their own toast.
                3 -> {
                    toast("正在导入词库…")
                    Thread {
                        runCatching {
                            val input = contentResolver.openInputStream(locator)
                                ?: error("无法打开文件")
                            ResourceStore.install(this, input)
                        }.onSuccess {
                            runOnUiThread { toast("词库已更新，下次打开键盘生效") }
                        }.onFailure {
                            runOnUiThread { toast("无法导入此文件，原词库未改变") }
                        }
                    }.start()
                }
            }
        }.onFailure { toast("个人数据操作失败，请检查文件格式") }
    }

    /**
     * Applies one event to the personal data. It loads an engine, imports the stored data, sends
     * the event with its extras, exports the result and writes it back together with the stamp
     * read at the start. use closes the engine even when a step throws, and callers run this on a
     * worker thread and catch its exceptions.
     */
    private fun updatePersonal(type: String, vararg extra: Pair<String, Any?>) {
        Engine(ResourceStore.load(this)).use { engine ->
            val store = PersonalStore(this)
            val current = store.read()
            engine.call("import", "data" to current.data)
            engine.event(type, *extra)
            store.write(engine.call("export"), current.stamp)
        }
    }

    /**
     * Every message in this activity uses the long duration.
     */
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
}
